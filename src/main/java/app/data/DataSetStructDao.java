package app.data;

import android.database.Cursor;

import g.h.b.f_2;
import g.s.g_2;
import g.s.i_2;
import g.s.k;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads, inserts, deletes and updates DataSetStruct rows. It also holds the reusable update
 * statements for renaming a set and changing its value count.
 */
public final class DataSetStructDao implements DataSetDao {
    public final g_2 __db;

    public final g.s.c_2<DataSetStruct> __insertionAdapterOfDataSetStruct;
    public final g.s.b<DataSetStruct> __deletionAdapterOfDataSetStruct;
    public final k __preparedStmtOfChangeDataSetName;
    public final k __preparedStmtOfUpgradeDataSetCount;

    public DataSetStructDao(g_2 __db) {
        super();
        this.__db = __db;
        this.__insertionAdapterOfDataSetStruct = new g.s.c_2<DataSetStruct>(__db) {
            @Override
            public String c() {
                // INSERT OR ABORT rejects a duplicate ID instead of overwriting the row. The
                // column order must match the bind indexes 1 to 6 below.
                return "INSERT OR ABORT INTO `DataSetStruct` (`ID`,`initialTime`,`deviceUsed`,`dataSetName`,`pointFrequency`,`valuesCount`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void e(g.u.a.f.f_2 stmt, DataSetStruct value) {
                stmt.e.bindLong(1, value.id);
                stmt.e.bindLong(2, value.initialTime);
                // Null strings are bound as SQL NULL, because a null Java string cannot be bound
                // as text.
                if (value.deviceUsed == null) {
                    stmt.e.bindNull(3);
                } else {
                    stmt.e.bindString(3, value.deviceUsed);
                }
                if (value.dataSetName == null) {
                    stmt.e.bindNull(4);
                } else {
                    stmt.e.bindString(4, value.dataSetName);
                }
                stmt.e.bindLong(5, value.pointFrequency);
                stmt.e.bindLong(6, value.valuesCount);
            }
        };
        this.__deletionAdapterOfDataSetStruct = new g.s.b<DataSetStruct>(__db) {
            @Override
            public String c() {
                // Deletion matches on ID only; the other fields of the passed object do not affect
                // which row goes.
                return "DELETE FROM `DataSetStruct` WHERE `ID` = ?";
            }
        };
        this.__preparedStmtOfChangeDataSetName = new k(__db) {
            @Override
            public String c() {
                // Parameter 1 is the new name and parameter 2 is the ID. An unknown ID updates
                // zero rows without failing.
                final String _query = "UPDATE DataSetStruct SET dataSetName=? WHERE ID =?";
                return _query;
            }
        };
        this.__preparedStmtOfUpgradeDataSetCount = new k(__db) {
            @Override
            public String c() {
                // Parameter 1 is the new valuesCount and parameter 2 is the ID. It overwrites the
                // stored count rather than adding to it.
                final String _query = "UPDATE DataSetStruct SET valuesCount=? WHERE ID =?";
                return _query;
            }
        };
    }

    /**
     * Returns all data sets in unspecified order. An empty table gives an empty list.
     */
    public List<DataSetStruct> getAllDataSets() {
        final i_2 _statement = i_2.c("SELECT * FROM DataSetStruct", 0);
        __db.b();
        final Cursor _cursor = g.s.m.b.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = f_2.v(_cursor, "ID");
            final int _cursorIndexOfInitialTime = f_2.v(_cursor, "initialTime");
            final int _cursorIndexOfDeviceUsed = f_2.v(_cursor, "deviceUsed");
            final int _cursorIndexOfDataSetName = f_2.v(_cursor, "dataSetName");
            final int _cursorIndexOfPointFrequency = f_2.v(_cursor, "pointFrequency");
            final int _cursorIndexOfValuesCount = f_2.v(_cursor, "valuesCount");
            final List<DataSetStruct> _result = new ArrayList<DataSetStruct>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DataSetStruct _item;
                _item = new DataSetStruct();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                // initialTime is read as int but written with bindLong. Stored values beyond the
                // int range would be truncated.
                _item.initialTime = _cursor.getInt(_cursorIndexOfInitialTime);
                // getString returns null for SQL NULL, so a stored NULL replaces the constructor's
                // "" default with null.
                _item.setDeviceUsed(_cursor.getString(_cursorIndexOfDeviceUsed));
                _item.setDataSetName(_cursor.getString(_cursorIndexOfDataSetName));
                _item.pointFrequency = _cursor.getInt(_cursorIndexOfPointFrequency);
                _item.valuesCount = _cursor.getInt(_cursorIndexOfValuesCount);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.e();
        }
    }

    /**
     * Returns the data set with the given ID, or null when no row matches. Only the first row is
     * read.
     */
    public DataSetStruct getDataSetById(int dataSetId) {
        final i_2 _statement = i_2.c("SELECT * FROM DataSetStruct WHERE ID=?", 1);
        _statement.d(1, dataSetId);
        __db.b();
        final Cursor _cursor = g.s.m.b.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = f_2.v(_cursor, "ID");
            final int _cursorIndexOfInitialTime = f_2.v(_cursor, "initialTime");
            final int _cursorIndexOfDeviceUsed = f_2.v(_cursor, "deviceUsed");
            final int _cursorIndexOfDataSetName = f_2.v(_cursor, "dataSetName");
            final int _cursorIndexOfPointFrequency = f_2.v(_cursor, "pointFrequency");
            final int _cursorIndexOfValuesCount = f_2.v(_cursor, "valuesCount");
            final DataSetStruct _result;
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
            _statement.e();
        }
    }

    /**
     * Returns a list holding at most one entry, the set with the highest ID, rather than a single
     * object. Callers must check for an empty list.
     */
    public List<DataSetStruct> getLatestDataSet() {
        final i_2 _statement = i_2.c("SELECT * FROM DataSetStruct ORDER BY ID DESC LIMIT 1;", 0);
        __db.b();
        final Cursor _cursor = g.s.m.b.a(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = f_2.v(_cursor, "ID");
            final int _cursorIndexOfInitialTime = f_2.v(_cursor, "initialTime");
            final int _cursorIndexOfDeviceUsed = f_2.v(_cursor, "deviceUsed");
            final int _cursorIndexOfDataSetName = f_2.v(_cursor, "dataSetName");
            final int _cursorIndexOfPointFrequency = f_2.v(_cursor, "pointFrequency");
            final int _cursorIndexOfValuesCount = f_2.v(_cursor, "valuesCount");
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
            _statement.e();
        }
    }
}
