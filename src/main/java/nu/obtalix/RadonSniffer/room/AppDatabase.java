package nu.obtalix.RadonSniffer.room;

import androidx.room.RoomDatabase;

import app.data.DataSetDao;
import app.data.PointDao;

/**
 * The graph database: recorded data sets and their points. Room builds it as AppDatabase_Impl.
 */
public abstract class AppDatabase extends RoomDatabase {
    public abstract DataSetDao dataSetDao();

    /**
     * dataSetStructDao and pointDao are second names; AppDatabase_Impl returns the same objects
     * through both.
     */
    public abstract DataSetDao dataSetStructDao();

    public abstract PointDao dataPointDao();

    public abstract PointDao pointDao();
}
