package nu.obtalix.RadonSniffer;

import android.util.Log;
import android.view.WindowManager;

/**
 * Keeps the screen of the activity switched on
 * */
public class MainActivity$KeepScreenOnTask implements Runnable {

    /**
     * Held for the lifetime of the task, so the activity stays reachable while the task is queued.
     */
    public final MainActivity activity;

    public MainActivity$KeepScreenOnTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Must run on the UI thread, since it changes window flags of the activity.
     */
    public void run() { //Disable screen timeout
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("MainActivity", "Test: Screen timeout disabled");
    }
}
