/*
 * Defines the content-provider authority, the base and per-table content URIs, and a UriMatcher
 * that turns incoming URIs into integer codes. Each of the two tables gets a collection URI and an
 * item URI whose single extra path segment is matched by a wildcard.
 */
package app.database;

import android.content.UriMatcher;
import android.net.Uri;

public class GammaContract
{
    public static final String AUTHORITY = "nu.obtalix.RadonSniffer.gammaProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static class FieldMonitoringUri
    {
        public static final String PATH = "Field_Monitoring_Measurements";
        public static final Uri CONTENT_URI = GammaContract.CONTENT_URI.buildUpon().appendPath(PATH).build();
    }

    public static class StoredReadingsUri
    {
        public static final String PATH = "StoredReadings_Measurements";
        public static final Uri CONTENT_URI = GammaContract.CONTENT_URI.buildUpon().appendPath(PATH).build();
    }

    public static final int FIELD_MONITORING_CODE = 100;
    public static final int FIELD_MONITORING_ITEM_CODE = 200;

    public static final int STORED_READINGS_CODE = 101;
    public static final int STORED_READINGS_ITEM_CODE = 201;

    public static final UriMatcher URI_MATCHER;

    static
    {
        // Unmatched URIs return UriMatcher.NO_MATCH. Example: .../Field_Monitoring_Measurements
        // gives 100 and .../Field_Monitoring_Measurements/7 gives 200, while a deeper path such as
        // .../7/x matches nothing.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, FieldMonitoringUri.PATH, FIELD_MONITORING_CODE);
        URI_MATCHER.addURI(AUTHORITY, FieldMonitoringUri.PATH + "/*", FIELD_MONITORING_ITEM_CODE);

        URI_MATCHER.addURI(AUTHORITY, StoredReadingsUri.PATH, STORED_READINGS_CODE);
        URI_MATCHER.addURI(AUTHORITY, StoredReadingsUri.PATH + "/*", STORED_READINGS_ITEM_CODE);
    }
}
