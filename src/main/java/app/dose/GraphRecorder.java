package app.dose;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import app.export.DetectorSettings;
import app.data.DataPoint;
import app.data.DataPointDao;
import app.data.DataSetStruct;
import app.globals.EICGlobals;
import nu.obtalix.RadonSniffer.MyApp;
import nu.obtalix.RadonSniffer.room.AppDatabase;

/**
 * Opens the graph database once per instance into a static field, so a later instance replaces the
 * shared handle.
 */
public final class GraphRecorder {
    public static g.s.g_2 database;
    public DataSetStruct dataSet;
    public EICGlobals globals;
    public int graphPoints;
    public double dumbTotal;
    public int dumbCount;

    public DetectorSettings settings;
    public int recordCount;

    public double smartTotal;



    public GraphRecorder() {
        this.graphPoints = 1;

        EICGlobals G = EICGlobals.INSTANCE;

        i.k.b.d.b(G, "EICGlobals.INSTANCE");
        this.globals = G;

        DetectorSettings DS = DetectorSettings.INSTANCE;
        i.k.b.d.b(DS, "DetectorSettings.INSTANCE");
        this.settings = DS;

        Context applicationContext = MyApp.appContext;
        g.s.g_2.b builder = new g.s.g_2.b();


        if (applicationContext == null) {
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        } else {
            // Open the graph database with main-thread queries allowed
            Executor executor = g.c.a.a.a.b;

            g.u.a.f.d openHelperFactory = new g.u.a.f.d();
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService("activity");
            // Mode 3 is chosen, enabling WAL further down, unless the device reports low RAM.
            int journalMode = activityManager != null && !activityManager.isLowRamDevice() ? 3 : 2;
            g.s.a configuration = new g.s.a(applicationContext, "graph-database", openHelperFactory, builder, null, true, journalMode, executor, executor, false, true, false, null, null, null);
            Class<AppDatabase> klass = AppDatabase.class;
            String suffix = "_Impl";
            String fullPackage = klass.getPackage().getName();

            String canonicalName = klass.getCanonicalName();
            // The generated implementation class name is the nested class name with dots replaced
            // by underscores plus _Impl, in the same package.
            String name = !fullPackage.isEmpty() ? canonicalName.substring(fullPackage.length() + 1) : canonicalName;
            String implName = name.replace('.', '_') + suffix;

            Object instance;
            try {
                String fullClassName = fullPackage.isEmpty() ? implName : fullPackage + '.' + implName;
                instance = Class.forName(fullClassName).newInstance();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("cannot find implementation for " + klass.getCanonicalName() + ". " + implName + " does not exist");
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot access the constructor" + klass.getCanonicalName());
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to create an instance of " + klass.getCanonicalName());

            }

            g.s.g_2 room = (g.s.g_2) instance;

            g.u.a.c_2 openHelper = room.e(configuration);
            room.c = openHelper;
            if (openHelper instanceof g.s.j_2) {
                ((g.s.j_2) openHelper).f = configuration;
            }

            boolean wal;
            if (journalMode == 3) {
                wal = true;
            } else {
                wal = false;
            }

            openHelper.a(wal);
            room.g_3 = null;
            room.b = executor;
            new ArrayDeque();
            room.e = true;
            room.f = wal;

            i.k.b.d.b(room, "Room.databaseBuilder(MyA…inThreadQueries().build()");
            GraphRecorder.database = room;

            // Point numbering continues one past the latest stored point, or starts at 0 when the
            // table is empty.
            int latest = 0;

            try {
                DataPointDao graphDao = (DataPointDao) ((AppDatabase) room).dataPointDao();
                DataPoint latestPoint = (DataPoint) graphDao.getLatestPoint().get(0);
                latest = latestPoint.pointId + 1;
            } catch (IndexOutOfBoundsException ignored) {
            }

            recordCount = latest;
            // graphPoints is 1 until this line, so a failure earlier in the constructor leaves one
            // period per point.
            this.graphPoints = this.settings.graphPointDuration;
        }
    }
}
