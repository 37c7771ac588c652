/*
 * Implements AppDatabase over SQLite with two tables: DataSetStruct for recorded data sets and
 * DataPoint for their points. createOpenHelper supplies a schema-version-1 delegate that creates,
 * drops and opens the tables, and the invalidation tracker watches both tables. clearAllTables
 * empties both tables. Each DAO is built once, on first request, and then shared, and each pair of
 * accessor names returns the same object.
 */
package nu.obtalix.RadonSniffer.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

import app.data.DataPointDao;
import app.data.DataSetDao;
import app.data.DataSetStructDao;
import app.data.PointDao;

/**
 * AppDatabase as Room generates it for the DataSetStruct and DataPoint tables.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Each DAO is written once under the database lock; volatile makes another thread see a fully
     * built DAO after the unlocked null check.
     */
    private volatile DataSetStructDao _dataSetStructDao;
    private volatile DataPointDao _dataPointDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 1 is the schema version that RoomOpenHelper compares with the version stored in the file
        // when it opens.
        final RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DataSetStruct` (`ID` INTEGER NOT NULL, `initialTime` INTEGER NOT NULL, `deviceUsed` TEXT, `dataSetName` TEXT, `pointFrequency` INTEGER NOT NULL, `valuesCount` INTEGER NOT NULL, PRIMARY KEY(`ID`))");
                // DSID holds the ID of the owning data set; no foreign key links the two tables.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DataPoint` (`DPID` INTEGER NOT NULL, `DSID` INTEGER NOT NULL, `dumbValue` REAL NOT NULL, `smartValue` REAL NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `timeOffset` INTEGER NOT NULL, PRIMARY KEY(`DPID`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `DataSetStruct`");
                _db.execSQL("DROP TABLE IF EXISTS `DataPoint`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Keeping the open handle and starting the tracker here lets change notifications
                // work from the first query on.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }
        };
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(new RoomOpenHelper(configuration, delegate, "graph-database-1"))
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps mean that no shadow tables or views are tracked, only the two named
        // tables.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "DataSetStruct", "DataPoint");
    }

    @Override
    public void clearAllTables() {
        // Deleting is blocking disk work, so a call from the main thread throws here.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `DataSetStruct`");
            _db.execSQL("DELETE FROM `DataPoint`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The full WAL checkpoint moves the deletions into the main file before VACUUM shrinks
            // it. SQLite refuses VACUUM inside a transaction, hence the check.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public DataSetDao dataSetDao() {
        if (_dataSetStructDao == null) {
            synchronized (this) {
                if (_dataSetStructDao == null) {
                    _dataSetStructDao = new DataSetStructDao(this);
                }
            }
        }
        return _dataSetStructDao;
    }

    @Override
    public DataSetDao dataSetStructDao() {
        return dataSetDao();
    }

    @Override
    public PointDao dataPointDao() {
        if (_dataPointDao == null) {
            synchronized (this) {
                if (_dataPointDao == null) {
                    _dataPointDao = new DataPointDao(this);
                }
            }
        }
        return _dataPointDao;
    }

    @Override
    public PointDao pointDao() {
        return dataPointDao();
    }
}
