package nu.obtalix.RadonSniffer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import app.globals.AppGlobals;

import com.jakewharton.threetenabp.AndroidThreeTen;

public class MyApp extends Application {
    public static Context appContext;

    public static MyApp instance;

    /**
     * Set here, before any component is built: DetectorSettings reads MyApp.instance when its class
     * loads, and Robolectric builds the manifest's receivers (WidgetProvider) before onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MyApp.instance = this;
        appContext = this;
    }

    @Override
    public void onCreate() {
        Log.d("MyApp", "Application started for first time.");


        super.onCreate();

        //Install the time zone rules from the bundled asset only once
        AndroidThreeTen.init(this);

        // Touching INSTANCE forces the global location holder to be created before any service
        // writes to it.
        AppGlobals globals = AppGlobals.INSTANCE; //Make sure the global location data is initialized

    }

    @Override
    public void onTerminate() {
        Log.d("MyApp", "Application has been terminated!");
        super.onTerminate();
    }

}
