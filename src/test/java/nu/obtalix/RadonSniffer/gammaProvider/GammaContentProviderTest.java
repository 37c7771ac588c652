/*
 * Checks the gamma content provider against a database filled directly through the helper. Two
 * field-monitoring rows and one stored-readings row are inserted. Everything after that goes
 * through the application's ContentResolver with the contract's URIs: plain and filtered queries,
 * deletes, and the MIME types of table, row and unknown URIs.
 */
package nu.obtalix.RadonSniffer.gammaProvider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.database.GammaContract;
import app.database.GammaDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GammaContentProviderTest {
    @Test
    public void rowsAreReadAndDeletedThroughTheResolver() {
        SQLiteDatabase db = new GammaDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO Field_Monitoring_Measurement (TimeStamp, Measurement_Unit, Measurement_Type, Raw_Value) VALUES ('2026-01-01', 'Bq/m3', 'Radon', 42.5)");
        db.execSQL("INSERT INTO Field_Monitoring_Measurement (TimeStamp, Measurement_Unit, Measurement_Type, Raw_Value) VALUES ('2026-01-02', 'Bq/m3', 'Radon', 17)");
        db.execSQL("INSERT INTO StoredReadings_Measurement (TimeStamp, Measurement_Unit, Measurement_Type, Raw_Value, Battery_Level) VALUES ('2026-01-01', 'pCi/L', 'Radon', 1.2, '80')");
        // The helper's handle is closed once the rows are in, before the resolver reads the same
        // tables.
        db.close();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri field = GammaContract.FieldMonitoringUri.CONTENT_URI;
        Uri stored = GammaContract.StoredReadingsUri.CONTENT_URI;
        try (Cursor cursor = resolver.query(field, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(42.5, cursor.getDouble(cursor.getColumnIndexOrThrow("Raw_Value")), 0);
        }
        try (Cursor cursor = resolver.query(stored, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("80", cursor.getString(cursor.getColumnIndexOrThrow("Battery_Level")));
        }
        // Querying a row URI, with an id appended, gives no cursor at all, though getType below
        // accepts that URI.
        assertNull(resolver.query(Uri.withAppendedPath(field, "1"), null, null, null, null));
        // the caller's columns, rows and order
        try (Cursor cursor = resolver.query(field, new String[]{"Raw_Value"}, "Raw_Value > ?", new String[]{"10"}, "Raw_Value")) {
            assertEquals(1, cursor.getColumnCount());
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(17, cursor.getDouble(0), 0);
        }

        // a delete leaves a cursor another caller reads open
        try (Cursor open = resolver.query(field, null, "Raw_Value > ?", new String[]{"20"}, null)) {
            assertEquals(1, resolver.delete(field, "Raw_Value < ?", new String[]{"20"}));
            assertEquals(1, open.getCount());
        }
        // A null selection deletes every stored row, here the single one.
        assertEquals(1, resolver.delete(stored, null, null));
        // The row URI delete comes after the table is emptied, so it finds nothing.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(stored, "1"), null, null));
        // Only the 42.5 field row is left.
        try (Cursor cursor = resolver.query(field, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }

        // Table URIs give the dir type and URIs with an id give the item type; any other path
        // under the authority throws.
        assertEquals("vnd.android.cursor.dir/vnd.ct007.app", resolver.getType(field));
        assertEquals("vnd.android.cursor.dir/vnd.ct007.app", resolver.getType(stored));
        assertEquals("vnd.android.cursor.item/vnd.ct007.app", resolver.getType(Uri.withAppendedPath(field, "3")));
        assertEquals("vnd.android.cursor.item/vnd.ct007.app", resolver.getType(Uri.withAppendedPath(stored, "3")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.getType(Uri.parse("content://" + GammaContract.AUTHORITY + "/other")));
    }
}
