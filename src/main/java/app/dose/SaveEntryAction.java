package app.dose;

import app.data.DataPoint;
import app.data.DataPointDao;
import app.data.DataSetStruct;
import nu.obtalix.RadonSniffer.room.AppDatabase;

/**
 * Background task that saves one graph point using the values captured when it was built.
 */
public final class SaveEntryAction extends i.k.b.e_2 implements i.k.a.a {
    public final GraphRecorder owner;
    public final double smartRate;
    public final double dumbRate;
    public final double factorK;
    public final double factorJ;
    public final int timeDelta;

    @Override
    public Object a() {
        GraphRecorder recorder = owner;
        // The record index and data set are read when the task runs, not when it was created.
        int recordCount = recorder.recordCount;
        DataSetStruct dataSet = recorder.dataSet;

        if (dataSet == null) {
            i.k.b.d.j("dataSet");
            throw null;
        }

        int dataSetId = dataSet.id;
        double smartValue = smartRate;
        double dumbValue = dumbRate;
        double factorK = this.factorK;
        double factorJ = this.factorJ;
        int timeDelta = this.timeDelta;

        DataPoint point = new DataPoint(recordCount, dataSetId, smartValue, dumbValue, factorK, factorJ, timeDelta);

        g.s.g_2 database = GraphRecorder.database;

        if (database == null) {
            i.k.b.d.j("db");
            throw null;
        }

        DataPointDao pointDao = (DataPointDao) ((AppDatabase) database).dataPointDao();

        // Insert is run inside a transaction that is always closed in finally.
        pointDao.database.b();
        pointDao.database.c();
        try {
            pointDao.insertionAdapter.f(point);
            pointDao.database.j();
        } finally {
            pointDao.database.f();
        }

        // The next index goes up only after a successful insert, but nothing here locks between
        // reading it and incrementing it.
        owner.recordCount++;

        return i.f_2.a;
    }

    public SaveEntryAction(GraphRecorder owner, double smartRate, double dumbRate, double factorK, double factorJ, int timeDelta) {
        super(0);
        this.owner = owner;
        this.smartRate = smartRate;
        this.dumbRate = dumbRate;
        this.factorK = factorK;
        this.factorJ = factorJ;
        this.timeDelta = timeDelta;
    }
}
