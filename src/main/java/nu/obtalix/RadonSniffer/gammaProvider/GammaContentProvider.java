/*
 * A content provider over two measurement tables, Field_Monitoring_Measurement and
 * StoredReadings_Measurement, selected by matching the URI against GammaContract.URI_MATCHER. Only
 * whole-table URIs are served by query and delete, while getType also answers for single-row URIs.
 * Insert throws, and update does nothing and returns 0. onCreate builds the shared helper that
 * query reads through, whereas delete opens and closes a separate connection on each call.
 */
package nu.obtalix.RadonSniffer.gammaProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.database.GammaContract;
import app.database.GammaDatabaseHelper;

/**
 * Exposes stored measurement data through a content provider.
 */
public class GammaContentProvider extends ContentProvider {
    /**
     * Set in onCreate, which the system runs before dispatching queries; only query uses it.
     */
    public GammaDatabaseHelper dbHelper;

    public GammaContentProvider() {
    }

     @Override
    public String getType(Uri uri) {
        // The two measurement tables, and single rows of them.
        switch (GammaContract.URI_MATCHER.match(uri)) {
            case GammaContract.FIELD_MONITORING_CODE: // table URIs
            case GammaContract.STORED_READINGS_CODE:
                return "vnd.android.cursor.dir/vnd.ct007.app";
            case GammaContract.FIELD_MONITORING_ITEM_CODE: // row URIs
            case GammaContract.STORED_READINGS_ITEM_CODE:
                return "vnd.android.cursor.item/vnd.ct007.app";
            default:
                // Any other code, including an unmatched URI, throws rather than returning null.
                throw new UnsupportedOperationException("URI " + uri + " is not supported.");
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new GammaDatabaseHelper(context);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
         throw new UnsupportedOperationException("URI:" + uri + " Inserts not supported with this API.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Its own connection, so closing it leaves the shared one that query's cursors read open.
        SQLiteDatabase sqlDB = new GammaDatabaseHelper(getContext()).getWritableDatabase();

        String table = "";
        switch (GammaContract.URI_MATCHER.match(uri)) {
            case GammaContract.FIELD_MONITORING_CODE:
                table = "Field_Monitoring_Measurement";
                break;
            case GammaContract.STORED_READINGS_CODE:
                table = "StoredReadings_Measurement";
                break;
            // Row URIs and unknown URIs delete nothing and return 0, after closing the connection
            // opened above.
            default:
                sqlDB.close();
                return 0;
        }
        // A null selection removes every row of the table; the count is the number of rows
        // removed.
        int count = sqlDB.delete(table, selection, selectionArgs);
        sqlDB.close();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
        // Stays null for anything but the two table URIs, including single-row URIs, which makes
        // query return null.
        SQLiteQueryBuilder queryBuilder = null;

        switch (GammaContract.URI_MATCHER.match(uri)) {
            case GammaContract.FIELD_MONITORING_CODE: {
                queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables("Field_Monitoring_Measurement");
                break;
            }
            case GammaContract.STORED_READINGS_CODE: {
                queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables("StoredReadings_Measurement");
                break;
            }
        }

        if (queryBuilder != null) {
            // The projection, selection, arguments and sort order are passed on.
            return queryBuilder.query(dbRead, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            return null;
        }
    }
}
