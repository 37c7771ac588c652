package app.data;

import android.database.Cursor;

import g.h.b.f_2;
import g.s.g_2;
import g.s.i_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads and writes DataPoint rows in the DataPoint table, going through the database object it is
 * given.
 */
public final class DataPointDao implements PointDao {
    public final g_2 __db;
    public final g.s.c_2<DataPoint> __insertionAdapterOfDataPoint;
    public DataPointDao(g_2 __db) {
        super();
        this.__db = __db;
        this.__insertionAdapterOfDataPoint = new g.s.c_2<DataPoint>(__db) {
            @Override
            public String c() {
                // INSERT OR ABORT makes a duplicate DPID fail the statement instead of replacing
                // the row. The column order must match the bind indexes below.
                return "INSERT OR ABORT INTO `DataPoint` (`DPID`,`DSID`,`dumbValue`,`smartValue`,`latitude`,`longitude`,`timeOffset`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void e(g.u.a.f.f_2 stmt, DataPoint value) {
                // Bind indexes are 1-based and follow the column list in the INSERT text.
                // Reordering either side silently swaps values between columns.
                stmt.e.bindLong(1, value.pointId);
                stmt.e.bindLong(2, value.dataSetId);
                stmt.e.bindDouble(3, value.dumbValue);
                stmt.e.bindDouble(4, value.smartValue);
                stmt.e.bindDouble(5, value.latitude);
                stmt.e.bindDouble(6, value.longitude);
                stmt.e.bindLong(7, value.timeOffset);
            }
        };
        // This local flag is never read after the constructor returns.
        final AtomicBoolean _stmtCacheLock = new AtomicBoolean(false);
    }

    /**
     * Returns every point of one data set in the order the database yields them. No ORDER BY is
     * given, so that order is not guaranteed. An unknown id gives an empty list, not null.
     */
    public List<DataPoint> getPointsForDataSet(int dataSetId) {
        i_2 _statement = i_2.c("SELECT * FROM DataPoint WHERE DSID=?", 1);
        _statement.d(1, dataSetId);
        __db.b();
        // The cursor and the statement are both released in the finally block, including when a
        // column read throws.
        Cursor _cursor = g.s.m.b.a(__db, _statement, false, null);
        try {
            // Column indexes are resolved by name once, before the loop, so the query's column
            // order does not matter. They must be resolved again if the column names change.
            int _cursorIndexOfPointId = f_2.v(_cursor, "DPID");
            int _cursorIndexOfDataSetId = f_2.v(_cursor, "DSID");
            int _cursorIndexOfDumbValue = f_2.v(_cursor, "dumbValue");
            int _cursorIndexOfSmartValue = f_2.v(_cursor, "smartValue");
            int _cursorIndexOfLatitude = f_2.v(_cursor, "latitude");
            int _cursorIndexOfLongitude = f_2.v(_cursor, "longitude");
            int _cursorIndexOfTimeOffset = f_2.v(_cursor, "timeOffset");
            // The row count only presizes the list; the loop still decides how many items are
            // added.
            final List<DataPoint> _result = new ArrayList<DataPoint>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DataPoint _item;
                _item = new DataPoint();
                // DPID and DSID are read as int although the insert binds them as long. Values
                // above the int range would be truncated on read.
                _item.pointId = _cursor.getInt(_cursorIndexOfPointId);
                _item.dataSetId = _cursor.getInt(_cursorIndexOfDataSetId);
                _item.dumbValue = _cursor.getDouble(_cursorIndexOfDumbValue);
                _item.smartValue = _cursor.getDouble(_cursorIndexOfSmartValue);
                _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.timeOffset = _cursor.getInt(_cursorIndexOfTimeOffset);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.e();
        }
    }

    /**
     * Returns a list of at most one point, the one with the highest DPID across all data sets. An
     * empty table gives an empty list.
     */
    public List<DataPoint> getLatestPoint() {
        final i_2 _statement = i_2.c("SELECT * FROM DataPoint ORDER BY DPID DESC LIMIT 1;", 0);
        __db.b();
        final Cursor _cursor = g.s.m.b.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPointId = f_2.v(_cursor, "DPID");
            final int _cursorIndexOfDataSetId = f_2.v(_cursor, "DSID");
            final int _cursorIndexOfDumbValue = f_2.v(_cursor, "dumbValue");
            final int _cursorIndexOfSmartValue = f_2.v(_cursor, "smartValue");
            final int _cursorIndexOfLatitude = f_2.v(_cursor, "latitude");
            final int _cursorIndexOfLongitude = f_2.v(_cursor, "longitude");
            final int _cursorIndexOfTimeOffset = f_2.v(_cursor, "timeOffset");
            final List<DataPoint> _result = new ArrayList<DataPoint>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DataPoint _item;
                _item = new DataPoint();
                _item.pointId = _cursor.getInt(_cursorIndexOfPointId);
                _item.dataSetId = _cursor.getInt(_cursorIndexOfDataSetId);
                _item.dumbValue = _cursor.getDouble(_cursorIndexOfDumbValue);
                _item.smartValue = _cursor.getDouble(_cursorIndexOfSmartValue);
                _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.timeOffset = _cursor.getInt(_cursorIndexOfTimeOffset);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.e();
        }
    }

    /**
     * Returns the last count points of one data set in ascending DPID order. For example, with
     * DPIDs 1 to 10 and count 3, the inner query picks 10, 9 and 8, and the outer query returns 8,
     * 9, 10.
     */
    public List<DataPoint> getLastPoints(int dataSetId, int count) {
        // The inner DESC LIMIT picks the newest rows and the outer ASC restores chronological
        // order. Dropping either ORDER BY changes which rows come back or their order. In SQLite a
        // negative LIMIT means no limit.
        final i_2 _statement = i_2.c("SELECT * FROM (SELECT * FROM DataPoint WHERE DSID=? ORDER BY DPID DESC LIMIT ?) T1 ORDER BY DPID ASC", 2);
        _statement.d(1, dataSetId);
        _statement.d(2, count);
        __db.b();
        final Cursor _cursor = g.s.m.b.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPointId = f_2.v(_cursor, "DPID");
            final int _cursorIndexOfDataSetId = f_2.v(_cursor, "DSID");
            final int _cursorIndexOfDumbValue = f_2.v(_cursor, "dumbValue");
            final int _cursorIndexOfSmartValue = f_2.v(_cursor, "smartValue");
            final int _cursorIndexOfLatitude = f_2.v(_cursor, "latitude");
            final int _cursorIndexOfLongitude = f_2.v(_cursor, "longitude");
            final int _cursorIndexOfTimeOffset = f_2.v(_cursor, "timeOffset");
            final List<DataPoint> _result = new ArrayList<DataPoint>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DataPoint _item;
                _item = new DataPoint();
                _item.pointId = _cursor.getInt(_cursorIndexOfPointId);
                _item.dataSetId = _cursor.getInt(_cursorIndexOfDataSetId);
                _item.dumbValue = _cursor.getDouble(_cursorIndexOfDumbValue);
                _item.smartValue = _cursor.getDouble(_cursorIndexOfSmartValue);
                _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.timeOffset = _cursor.getInt(_cursorIndexOfTimeOffset);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.e();
        }
    }
}
