/*
 * Creates and upgrades the SQLite schema for the two measurement tables through SQLiteOpenHelper,
 * which calls onCreate for a new database and onUpgrade when the stored version is below
 * DATABASE_VERSION. Both tables share the same measurement columns, and the stored-readings table
 * adds check-in, phone, operating-system and battery columns.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GammaDatabaseHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "gamma.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, while
     * onCreate runs only for a fresh one, so both paths must produce the same schema.
     */
    public static final int DATABASE_VERSION = 2;

    public GammaDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {

        // Table names are the URI paths with "_Measurements" replaced by "_Measurement", so this
        // creates Field_Monitoring_Measurement while the URI path stays
        // Field_Monitoring_Measurements.
        db.execSQL("CREATE TABLE " + GammaContract.FieldMonitoringUri.PATH.replace("_Measurements", "_Measurement") +  " ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Latitude TEXT NULL, " +
                "Longitude TEXT NULL, " +
                "TimeStamp DATETIME NOT NULL, " +
                "Measurement_Unit TEXT NOT NULL, " +
                "Measurement_Type TEXT NOT NULL, " +
                "Serial_Number TEXT NULL, " +
                "Device_Version TEXT NULL, " +
                "Device_Type TEXT NULL, "+
                "Raw_Value REAL NOT NULL " +
                ");");

        // Battery_Level is NOT NULL here, so every insert into this table must supply it along
        // with TimeStamp, Measurement_Unit, Measurement_Type and Raw_Value.
        db.execSQL("CREATE TABLE " + GammaContract.StoredReadingsUri.PATH.replace("_Measurements", "_Measurement") +  " ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Latitude TEXT NULL, " +
                "Longitude TEXT NULL, " +
                "TimeStamp DATETIME NOT NULL, " +
                "Measurement_Unit TEXT NOT NULL, " +
                "Measurement_Type TEXT NOT NULL, " +
                "Serial_Number TEXT NULL, " +
                "Device_Version TEXT NULL, " +
                "Device_Type TEXT NULL, "+
                "Raw_Value REAL NOT NULL, " +
                "Check_in_seconds TEXT NULL, " +
                "Phone_Type TEXT NULL, " +
                "Operating_System TEXT NULL, " +
                "Battery_Level TEXT NOT NULL " +
                ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only a version-1 database is changed: it gains the stored-readings table with the same
        // definition onCreate uses, and any other old version passes through with no schema
        // change.
        if(oldVersion == 1) {
            db.execSQL("CREATE TABLE " + GammaContract.StoredReadingsUri.PATH.replace("_Measurements", "_Measurement") +  " ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Latitude TEXT NULL, " +
                "Longitude TEXT NULL, " +
                "TimeStamp DATETIME NOT NULL, " +
                "Measurement_Unit TEXT NOT NULL, " +
                "Measurement_Type TEXT NOT NULL, " +
                "Serial_Number TEXT NULL, " +
                "Device_Version TEXT NULL, " +
                "Device_Type TEXT NULL, "+
                "Raw_Value REAL NOT NULL, " +
                "Check_in_seconds TEXT NULL, " +
                "Phone_Type TEXT NULL, " +
                "Operating_System TEXT NULL, " +
                "Battery_Level TEXT NOT NULL " +
                ");");
        }
}
}
