package nu.obtalix.RadonSniffer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import app.radon.core.export.AppGlobals;

import h.c.a.a;
import h.c.a.b;

import app.rules.h_2;

public class MyApp extends Application {
    public static Context appContext;

    public static MyApp instance;

    @Override
    public void onCreate() {
        Log.d("MyApp", "Application started for first time.");


        super.onCreate();

        //Install the time zone rules from the bundled asset only once
        if (!a.a.getAndSet(true)) {
            b initializer = new b(this, "org/threeten/bp/TZDB.dat");
            // Fails fast if the rules were already read before this initializer could be
            // registered.
            if (h_2.a.get()) {
                throw new IllegalStateException("Already initialized");
            }
            // Only the first initializer may be stored. A second one means another path set it
            // first.
            if (!h_2.b.compareAndSet(null, initializer)) {
                throw new IllegalStateException("Initializer was already set, possibly with a default during initialization");
            }
        }

        MyApp.instance = this;

        // Touching INSTANCE forces the global location holder to be created before any service
        // writes to it.
        AppGlobals globals = AppGlobals.INSTANCE; //Make sure the global location data is initialized
        appContext = this;

    }

    @Override
    public void onTerminate() {
        Log.d("MyApp", "Application has been terminated!");
        super.onTerminate();
    }

}
