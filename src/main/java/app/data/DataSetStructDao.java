/*
 * Reads, renames and deletes rows of the DataSetStruct table through a Room database given at
 * construction. Every query follows one pattern: acquire a pooled query, bind its arguments and
 * run it on the calling thread. Each row is then copied into a DataSetStruct by column name, and
 * the cursor is closed and the query released in finally. Writes go through adapters or shared
 * statements built once in the constructor and run inside a transaction. That transaction is
 * marked successful only if the statement does not throw.
 */
package app.data;

import android.database.Cursor;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class DataSetStructDao implements DataSetDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<DataSetStruct> __insertionAdapterOfDataSetStruct;
    /**
     * Deletes by primary key alone: only the id of the object passed in is bound, so its other
     * fields do not matter.
     */
    public final EntityDeletionOrUpdateAdapter<DataSetStruct> __deletionAdapterOfDataSetStruct;
    /**
     * Reuses one compiled UPDATE for renames; each acquire must be paired with a release, as
     * updateName does in its finally block.
     */
    public final SharedSQLiteStatement __preparedStmtOfChangeDataSetName;
    public final SharedSQLiteStatement __preparedStmtOfUpgradeDataSetCount;

    /**
     * Builds each adapter and statement once here, so every call on this DAO shares them and the
     * database they were given.
     */
    public DataSetStructDao(RoomDatabase __db) {
        super();
        this.__db = __db;
        this.__insertionAdapterOfDataSetStruct = new EntityInsertionAdapter<DataSetStruct>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `DataSetStruct` (`ID`,`initialTime`,`deviceUsed`,`dataSetName`,`pointFrequency`,`valuesCount`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DataSetStruct value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.initialTime);
                if (value.deviceUsed == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.deviceUsed);
                }
                if (value.dataSetName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.dataSetName);
                }
                stmt.bindLong(5, value.pointFrequency);
                stmt.bindLong(6, value.valuesCount);
            }
        };
        this.__deletionAdapterOfDataSetStruct = new EntityDeletionOrUpdateAdapter<DataSetStruct>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `DataSetStruct` WHERE `ID` = ?";
            }

            // Binds slot 1 of the DELETE; a data set whose id matches no row deletes nothing and
            // does not throw.
            @Override
            public void bind(SupportSQLiteStatement stmt, DataSetStruct value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__preparedStmtOfChangeDataSetName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE DataSetStruct SET dataSetName=? WHERE ID =?";
                return _query;
            }
        };
        this.__preparedStmtOfUpgradeDataSetCount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE DataSetStruct SET valuesCount=? WHERE ID =?";
                return _query;
            }
        };
    }

    public List<DataSetStruct> getAllDataSets() {
        // No ORDER BY, so callers get data sets in whatever order SQLite returns them; an empty
        // table gives an empty list.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DataSetStruct", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfInitialTime = CursorUtil.getColumnIndexOrThrow(_cursor, "initialTime");
            final int _cursorIndexOfDeviceUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceUsed");
            final int _cursorIndexOfDataSetName = CursorUtil.getColumnIndexOrThrow(_cursor, "dataSetName");
            final int _cursorIndexOfPointFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "pointFrequency");
            final int _cursorIndexOfValuesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "valuesCount");
            final List<DataSetStruct> _result = new ArrayList<DataSetStruct>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DataSetStruct _item;
                _item = new DataSetStruct();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.initialTime = _cursor.getInt(_cursorIndexOfInitialTime);
                // Cursor.getString gives null for a NULL column, so deviceUsed and dataSetName can
                // be null here even though the no-arg constructor starts them as empty strings.
                _item.setDeviceUsed(_cursor.getString(_cursorIndexOfDeviceUsed));
                _item.setDataSetName(_cursor.getString(_cursorIndexOfDataSetName));
                _item.pointFrequency = _cursor.getInt(_cursorIndexOfPointFrequency);
                _item.valuesCount = _cursor.getInt(_cursorIndexOfValuesCount);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public DataSetStruct getDataSetById(int dataSetId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DataSetStruct WHERE ID=?", 1);
        _statement.bindLong(1, dataSetId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfInitialTime = CursorUtil.getColumnIndexOrThrow(_cursor, "initialTime");
            final int _cursorIndexOfDeviceUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceUsed");
            final int _cursorIndexOfDataSetName = CursorUtil.getColumnIndexOrThrow(_cursor, "dataSetName");
            final int _cursorIndexOfPointFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "pointFrequency");
            final int _cursorIndexOfValuesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "valuesCount");
            final DataSetStruct _result;
            // moveToFirst is false when no row has this ID, and the method then returns null
            // rather than throwing, so callers must check. If several rows matched, only the first
            // would be read.
            if(_cursor.moveToFirst()) {
                _result = new DataSetStruct();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.initialTime = _cursor.getInt(_cursorIndexOfInitialTime);
                _result.setDeviceUsed(_cursor.getString(_cursorIndexOfDeviceUsed));
                _result.setDataSetName(_cursor.getString(_cursorIndexOfDataSetName));
                _result.pointFrequency = _cursor.getInt(_cursorIndexOfPointFrequency);
                _result.valuesCount = _cursor.getInt(_cursorIndexOfValuesCount);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public List<DataSetStruct> getLatestDataSet() {
        // Latest means the highest ID. The list holds at most one data set and is empty when the
        // table is empty, so callers must check its size before reading element 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DataSetStruct ORDER BY ID DESC LIMIT 1;", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfInitialTime = CursorUtil.getColumnIndexOrThrow(_cursor, "initialTime");
            final int _cursorIndexOfDeviceUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceUsed");
            final int _cursorIndexOfDataSetName = CursorUtil.getColumnIndexOrThrow(_cursor, "dataSetName");
            final int _cursorIndexOfPointFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "pointFrequency");
            final int _cursorIndexOfValuesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "valuesCount");
            final List<DataSetStruct> _result = new ArrayList<DataSetStruct>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DataSetStruct _item;
                _item = new DataSetStruct();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.initialTime = _cursor.getInt(_cursorIndexOfInitialTime);
                _item.setDeviceUsed(_cursor.getString(_cursorIndexOfDeviceUsed));
                _item.setDataSetName(_cursor.getString(_cursorIndexOfDataSetName));
                _item.pointFrequency = _cursor.getInt(_cursorIndexOfPointFrequency);
                _item.valuesCount = _cursor.getInt(_cursorIndexOfValuesCount);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Deletes the data set with the ID of the given one. Its points stay in the DataPoint table.
     */
    public void delete(DataSetStruct dataSet) {
        // Checked before the transaction opens, so a call from within a suspending transaction
        // throws without touching the database.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds the id and runs the DELETE. The transaction commits only if
            // setTransactionSuccessful is reached, and endTransaction in finally rolls it back
            // otherwise.
            __deletionAdapterOfDataSetStruct.handle(dataSet);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public void updateName(String name, int id) {
        __db.assertNotSuspendingTransaction();
        // Acquire hands out the shared compiled statement; it is bound before the transaction
        // opens, and release in finally hands it back even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfChangeDataSetName.acquire();
        // A null name is stored as SQL NULL rather than rejected, and getString later reads it
        // back as null.
        if (name == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, name);
        }
        // An id with no matching row updates nothing, and the method does not report how many rows
        // changed.
        _stmt.bindLong(2, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Runs on every path, so the shared statement is returned for the next rename even
            // after a failed update.
            __preparedStmtOfChangeDataSetName.release(_stmt);
        }
    }
}
