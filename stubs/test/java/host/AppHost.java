package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import nu.obtalix.RadonSniffer.MainActivity;
import nu.obtalix.RadonSniffer.MyApp;

/**
 * Stand-in for the Android system around the app under Robolectric (test scope, not app code).
 * Robolectric creates MyApp but only records startService and bindService; this class plays the
 * system's part: it starts MainActivity, hands each recorded service start to the real service
 * (one instance per service class, created on its first start or bind), gives each bound service's
 * own binder to its connection, and runs the main looper for a given time. The device it offers has
 * Bluetooth switched on and, unless a test starts without them, the runtime permissions granted.
 */
public final class AppHost {
    /** The runtime permissions the start asks for (location) and the detector scan needs. */
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};
    private static final long STEP_MS = 10;

    public final MyApp app;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private final ShadowApplication shadowApp;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> created = new HashSet<>();
    private final Set<Class<?>> bindable = new HashSet<>();
    private int bindsSeen = 0;
    private int startId = 0;

    /** Starts the app with the permissions granted. */
    public static AppHost start() {
        return new AppHost(true);
    }

    /** Starts the app on a device where the user has granted nothing yet. */
    public static AppHost startWithoutPermissions() {
        return new AppHost(false);
    }

    private AppHost(boolean grantPermissions) {
        app = (MyApp) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        if (grantPermissions) {
            shadowApp.grantPermissions(PERMISSIONS);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        offerBinders();
        controller = Robolectric.buildActivity(MainActivity.class);
        controller.create().start().postCreate(null).resume();
        deliverServices();
        controller.visible();
        activity = controller.get();
        deliverServices();
    }

    /** The running instance of a service class, or null while it has not been started or bound. */
    public <T extends Service> T service(Class<T> cls) {
        return created.contains(cls) ? cls.cast(services.get(cls).get()) : null;
    }

    /** Runs the main looper for the given time, in step with the real clock that the app's threads use. */
    public void run(long millis) {
        for (long done = 0; done < millis; done += STEP_MS) {
            long step = Math.min(STEP_MS, millis - done);
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            deliverServices();
        }
    }

    /** Runs as run does until the condition holds or the time is up; whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long done = 0; !condition.getAsBoolean(); done += STEP_MS) {
            if (done >= maxMillis) {
                return false;
            }
            run(STEP_MS);
        }
        return true;
    }

    /**
     * Destroys each service stopped since the last call (a bound one lives on while it is bound, as
     * on a device), then hands the service starts recorded since then to the real services. Robolectric
     * records each bindService as a started service as well: per new connection, the latest
     * record of a bindable service is that bind, which creates the service and starts nothing.
     */
    public void deliverServices() {
        for (Intent intent = shadowApp.getNextStoppedService(); intent != null; intent = shadowApp.getNextStoppedService()) {
            Class<? extends Service> cls = serviceClass(intent);
            if (!bindable.contains(cls) && created.remove(cls)) {
                services.remove(cls).destroy();
            }
        }
        List<Intent> recorded = new ArrayList<>();
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            recorded.add(intent);
        }
        int bound = shadowApp.getBoundServiceConnections().size();
        int binds = Math.max(0, bound - bindsSeen);
        bindsSeen = bound;
        for (int i = recorded.size() - 1; i >= 0 && binds > 0; i--) {
            Class<? extends Service> cls = serviceClass(recorded.get(i));
            if (bindable.contains(cls)) {
                create(cls);
                recorded.remove(i);
                binds--;
            }
        }
        for (Intent intent : recorded) {
            create(serviceClass(intent)).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Robolectric answers a bind with the binder registered for its intent, so each service of the
     * manifest whose onBind gives one has it registered before the app starts.
     */
    private void offerBinders() {
        try {
            ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : infos) {
                Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
                Intent intent = new Intent(app, cls);
                IBinder binder = controllerFor(cls).get().onBind(intent);
                if (binder != null) {
                    bindable.add(cls);
                    shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ServiceController<? extends Service> controllerFor(Class<? extends Service> cls) {
        return services.computeIfAbsent(cls, c -> Robolectric.buildService(cls, new Intent(app, cls)));
    }

    private ServiceController<? extends Service> create(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = controllerFor(cls);
        if (created.add(cls)) {
            controller.create();
        }
        return controller;
    }

    /** The service class an intent names, by its component or, with only a package, by the manifest. */
    private Class<? extends Service> serviceClass(Intent intent) {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("No service for " + intent);
            }
            name = info.serviceInfo.name;
        }
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
