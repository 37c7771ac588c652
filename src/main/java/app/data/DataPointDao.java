/*
 * Reads points from the DataPoint table through a Room database handed in at construction. Each
 * query method takes a pooled Room query, binds its arguments and runs it on the calling thread.
 * It then copies every cursor row into a new DataPoint by column name, closing the cursor and
 * releasing the query in a finally block. Results come back as lists, so an empty table or an
 * unmatched data set gives an empty list, not null.
 */
package app.data;

import android.database.Cursor;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DataPointDao implements PointDao {
    /**
     * Database that every query runs against; it is set once in the constructor and never
     * replaced.
     */
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<DataPoint> __insertionAdapterOfDataPoint;
    public DataPointDao(RoomDatabase __db) {
        super();
        this.__db = __db;
        this.__insertionAdapterOfDataPoint = new EntityInsertionAdapter<DataPoint>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `DataPoint` (`DPID`,`DSID`,`dumbValue`,`smartValue`,`latitude`,`longitude`,`timeOffset`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DataPoint value) {
                stmt.bindLong(1, value.pointId);
                stmt.bindLong(2, value.dataSetId);
                stmt.bindDouble(3, value.dumbValue);
                stmt.bindDouble(4, value.smartValue);
                stmt.bindDouble(5, value.latitude);
                stmt.bindDouble(6, value.longitude);
                stmt.bindLong(7, value.timeOffset);
            }
        };
        final AtomicBoolean _stmtCacheLock = new AtomicBoolean(false);
    }

    public List<DataPoint> getPointsForDataSet(int dataSetId) {
        // Takes a query object with one argument slot from Room's shared pool; it must go back
        // through release, which the finally block does even when a column lookup throws. The
        // query has no ORDER BY, so row order is whatever SQLite returns.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DataPoint WHERE DSID=?", 1);
        _statement.bindLong(1, dataSetId);
        // Room's check that the caller is not inside a suspending transaction; it throws there
        // instead of running this blocking read.
        __db.assertNotSuspendingTransaction();
        // false leaves the cursor as SQLite returns it instead of copying it, and null passes no
        // cancellation signal.
        Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name once, before the loop; a missing column throws, and
            // the cursor and query are still released by the finally block.
            int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "DPID");
            int _cursorIndexOfDataSetId = CursorUtil.getColumnIndexOrThrow(_cursor, "DSID");
            int _cursorIndexOfDumbValue = CursorUtil.getColumnIndexOrThrow(_cursor, "dumbValue");
            int _cursorIndexOfSmartValue = CursorUtil.getColumnIndexOrThrow(_cursor, "smartValue");
            int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            int _cursorIndexOfTimeOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "timeOffset");
            // Presized to the row count; the loop then adds one DataPoint per row, in cursor
            // order.
            final List<DataPoint> _result = new ArrayList<DataPoint>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DataPoint _item;
                // Starts from the all-zero point; all seven fields are overwritten, so none of the
                // constructor's zeros survive.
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
            _statement.release();
        }
    }

    public List<DataPoint> getLatestPoint() {
        // Latest means the highest DPID across every data set, not the latest timeOffset. LIMIT 1
        // keeps the list to at most one point, and the list is empty when the table has no rows,
        // so callers must check it before taking element 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DataPoint ORDER BY DPID DESC LIMIT 1;", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "DPID");
            final int _cursorIndexOfDataSetId = CursorUtil.getColumnIndexOrThrow(_cursor, "DSID");
            final int _cursorIndexOfDumbValue = CursorUtil.getColumnIndexOrThrow(_cursor, "dumbValue");
            final int _cursorIndexOfSmartValue = CursorUtil.getColumnIndexOrThrow(_cursor, "smartValue");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfTimeOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "timeOffset");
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
            _statement.release();
        }
    }

    public List<DataPoint> getLastPoints(int dataSetId, int count) {
        // The inner query keeps the count points of the set with the highest DPIDs, and the outer
        // query sorts them ascending again. Example: DPIDs 1 to 10 in set 4 with count 3 give 10,
        // 9, 8 inside and 8, 9, 10 returned. Fewer than count rows are all returned, and count 0
        // returns none. In SQLite a negative LIMIT means no limit, so every point of the set comes
        // back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM (SELECT * FROM DataPoint WHERE DSID=? ORDER BY DPID DESC LIMIT ?) T1 ORDER BY DPID ASC", 2);
        _statement.bindLong(1, dataSetId);
        // Binding order must match the placeholders: DSID goes in slot 1 and the LIMIT in slot 2,
        // the two slots declared in acquire.
        _statement.bindLong(2, count);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "DPID");
            final int _cursorIndexOfDataSetId = CursorUtil.getColumnIndexOrThrow(_cursor, "DSID");
            final int _cursorIndexOfDumbValue = CursorUtil.getColumnIndexOrThrow(_cursor, "dumbValue");
            final int _cursorIndexOfSmartValue = CursorUtil.getColumnIndexOrThrow(_cursor, "smartValue");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfTimeOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "timeOffset");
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
            // The cursor is closed and the pooled query returned whether the loop finishes or
            // throws; _statement must not be used after release, since the pool can hand it to
            // another call.
            _cursor.close();
            _statement.release();
        }
    }
}
