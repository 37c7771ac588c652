package host;

import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.RadonSniffer.MainActivity;
import nu.obtalix.RadonSniffer.R;

/**
 * Launcher (test scope): runs the app through AppHost and prints what the main screen shows, the
 * toolbar title, the drawer's items and the detector scan list. Run it with
 * {@code mvn -q test -Dtest=RunApp}; RUN_APP_SECONDS (default 5) sets how long the app runs first.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        AppHost host = AppHost.start();
        host.run(1000L * Integer.parseInt(System.getProperty("RUN_APP_SECONDS", System.getenv().getOrDefault("RUN_APP_SECONDS", "5"))));
        MainActivity activity = host.activity;

        System.out.println("Toolbar: " + MainActivity.toolbar.getTitle());
        System.out.println("Drawer:");
        Menu menu = ((NavigationView) activity.findViewById(R.id.drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
        System.out.println("Detector scan list:");
        ListView list = activity.findViewById(R.id.listDevice);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            System.out.println("  (no detectors found)");
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.deviceName)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.deviceAddress)).getText());
        }
        View scan = activity.findViewById(R.id.frame);
        for (View button : scan.getFocusables(View.FOCUS_FORWARD)) {
            if (button instanceof Button) {
                System.out.println("  [" + ((Button) button).getText() + "]");
            }
        }
    }
}
