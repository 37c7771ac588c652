/*
 * Writes one graph point as a Kotlin no-argument function so it can run on a background thread. It
 * captures the rates, position and time offset when built, but reads the recorder's recordCount
 * and current data set only when invoked, then inserts the point in a transaction and advances
 * recordCount for the next point.
 */
package app.dose;

import app.data.DataPoint;
import app.data.DataPointDao;
import app.data.DataSetStruct;
import nu.obtalix.RadonSniffer.room.AppDatabase;

import androidx.room.RoomDatabase;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SaveEntryAction extends Lambda<Unit> implements Function0<Unit> {
    public final GraphRecorder owner;
    public final double smartRate;
    public final double dumbRate;
    public final double latitude;
    public final double longitude;
    public final int timeDelta;

    @Override
    public Unit invoke() {
        GraphRecorder recorder = owner;
        // The point id is recordCount, which is only incremented after the insert; if the insert
        // throws, the exception leaves invoke and the count is unchanged.
        int recordCount = recorder.recordCount;
        DataSetStruct dataSet = recorder.dataSet;

        int dataSetId = dataSet.id;

        DataPoint point = new DataPoint(recordCount, dataSetId, smartRate, dumbRate, latitude, longitude, timeDelta);

        RoomDatabase database = GraphRecorder.database;

        DataPointDao pointDao = (DataPointDao) ((AppDatabase) database).dataPointDao();

        pointDao.__db.assertNotSuspendingTransaction();
        pointDao.__db.beginTransaction();
        try {
            pointDao.__insertionAdapterOfDataPoint.insert(point);
            pointDao.__db.setTransactionSuccessful();
        } finally {
            pointDao.__db.endTransaction();
        }

        owner.recordCount++;

        return Unit.INSTANCE;
    }

    public SaveEntryAction(GraphRecorder owner, double smartRate, double dumbRate, double latitude, double longitude, int timeDelta) {
        // Arity 0 matches Function0, the no-argument function type this class implements.
        super(0);
        this.owner = owner;
        this.smartRate = smartRate;
        this.dumbRate = dumbRate;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeDelta = timeDelta;
    }
}
