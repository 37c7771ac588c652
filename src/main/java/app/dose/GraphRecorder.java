/*
 * Holds the live-graph state that DoseCollector's period handling updates: the shared Room
 * database, the current data set, running totals and the next point id. Construction opens the
 * database, replacing the static handle, and sets recordCount one past the latest stored point id,
 * or 0 when none exist.
 */
package app.dose;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.export.DetectorSettings;
import app.data.DataPoint;
import app.data.DataPointDao;
import app.data.DataSetStruct;
import app.globals.AppGlobals;
import nu.obtalix.RadonSniffer.MyApp;
import nu.obtalix.RadonSniffer.room.AppDatabase;

public final class GraphRecorder {
    public static RoomDatabase database;
    public DataSetStruct dataSet;
    public AppGlobals globals;
    public int graphPoints;
    public double dumbTotal;
    public int dumbCount;

    public DetectorSettings settings;
    public int recordCount;

    public double smartTotal;



    public GraphRecorder() {
        this.graphPoints = 1;

        this.globals = AppGlobals.INSTANCE;

        this.settings = DetectorSettings.INSTANCE;

        // Open the graph database with main-thread queries allowed
        RoomDatabase room = Room.databaseBuilder(MyApp.appContext, AppDatabase.class, "graph-database").allowMainThreadQueries().build();
        GraphRecorder.database = room;

        int latest = 0;

        try {
            DataPointDao graphDao = (DataPointDao) ((AppDatabase) room).dataPointDao();
            // get(0) on an empty result throws IndexOutOfBoundsException, which is caught so
            // recordCount stays 0.
            DataPoint latestPoint = graphDao.getLatestPoint().get(0);
            latest = latestPoint.pointId + 1;
        } catch (IndexOutOfBoundsException ignored) {
        }

        recordCount = latest;
        // graphPoints is 1 until here, then takes the configured value that dumbCount must reach
        // before points are saved.
        this.graphPoints = this.settings.graphPointDuration;
    }
}
