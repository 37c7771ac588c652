/*
 * Draws the home-screen widget: a dose-rate line, a detector line built from the detector name and
 * unit name, and a last-updated time, with a tap that opens MainActivity. The three texts live in
 * static fields, so the system's periodic onUpdate, a FULL broadcast from the check-in handling
 * and a STATE broadcast all redraw from the same values. Only FULL replaces the dose text, while
 * onUpdate and FULL both refresh the detector line and the time. Every update rebuilds the
 * RemoteViews for each widget id of this provider.
 */
package nu.obtalix.RadonSniffer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import app.export.DetectorSettings;
import app.dose.DoseCollector;
import app.dose.UnitConverter;
import app.globals.AppGlobals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WidgetProvider extends AppWidgetProvider {

    static {
        new DoseCollector();
    }

    /**
     * Points at the shared DetectorSettings singleton, so each update reads the current detector
     * name and units.
     */
    public static DetectorSettings deviceSettings = DetectorSettings.INSTANCE;

    /**
     * 12-hour time with an AM/PM marker, e.g. 02:05:09 PM, in the device's default locale.
     */
    public static final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss aa");

    /**
     * Shown until a FULL broadcast supplies a dose text; as statics these last only while the
     * process lives.
     */
    public static String doseRateText = "Dose Rate N/A";
    public static String detectorText = "External Detector N/A";
    /**
     * Null until the first onUpdate or FULL update sets it.
     */
    public static String lastUpdatedText;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WidgetProvider", "Updating Widget");

        String time = timeFormat.format(new Date());             // time formatter
        System.getProperty("line.separator");
        lastUpdatedText = "Last Updated: " + time;
        //Update last count text
        int count = TimerService.defaultCount;
        // Gives a line such as "Ext : name [ unit ]".
        detectorText = "Ext : " + deviceSettings.detectorName
                + " " + "[ " + UnitConverter.unitName(deviceSettings.units) + " ]";
        //For every widget on the home screen
        for (int widgetId : appWidgetIds) {

            // Request code 0 gives the same (immutable) PendingIntent for every widget. From
            // Android 12 a PendingIntent must state FLAG_IMMUTABLE or FLAG_MUTABLE, otherwise
            // creation throws.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            // Request code 0 yields one shared PendingIntent, so every widget opens the same
            // MainActivity intent.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

            // attach an on-click listener to the icon
            remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
            // onUpdate reuses the last stored dose text rather than computing a new one.
            remoteViews.setTextViewText(R.id.doseLabel, doseRateText);
            remoteViews.setTextViewText(R.id.doseLabel2, detectorText);
            remoteViews.setTextViewText(R.id.timeLabel, lastUpdatedText);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so the standard widget broadcasts still reach onUpdate; the
        // app's own action is handled afterwards.
        super.onReceive(context, intent);
        Log.d("WidgetProvider", "Widget Provider received intent");

        String action = intent.getAction();
        if (action.equals("nu.obtalix.RadonSniffer.widgetProvider")) {
            Log.d("WidgetProvider", "Widget update");

            // Ids for every placed widget of this provider class; with none placed, the loops
            // below do nothing.
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            String updateType = intent.getStringExtra("UPDATE_TYPE");
            // An intent without UPDATE_TYPE is ignored, and so is any type other than FULL or
            // STATE.
            if (updateType == null) { return; }
            else if (updateType.equals("FULL")) {
                // DOSE_RATE replaces the stored dose text; without that extra the stored text
                // becomes null.
                String dispText = intent.getStringExtra("DOSE_RATE");
                String dispText2 = intent.getStringExtra("DOSE_RATE_2");

                for (int widgetId : widgetIds) {

                    // The time is read per widget, so widgets updated across a second boundary can
                    // differ by a second.
                    String time = timeFormat.format(new Date());   //Update time
                    int h = AppGlobals.INSTANCE.deviceState;

                    // set up
                    doseRateText = dispText;
                    int count = TimerService.defaultCount;
                    detectorText = "Ext : " + deviceSettings.detectorName
                            + " " + "[ " + UnitConverter.unitName(deviceSettings.units) + " ]";
                    System.getProperty("line.separator");
                    lastUpdatedText = "Last Updated: " + time;

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                    remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

                    remoteViews.setTextViewText(R.id.doseLabel, doseRateText);
                    remoteViews.setTextViewText(R.id.doseLabel2, detectorText);
                    remoteViews.setTextViewText(R.id.timeLabel, lastUpdatedText);
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                }

            // update for state change
            } else if (updateType.equals("STATE")) {

                // STATE leaves all three stored texts as they are and only reapplies them with a
                // fresh click intent.
                for (int widgetId : widgetIds) {
                    int h = AppGlobals.INSTANCE.deviceState;

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                    remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

                    // A STATE update redraws the stored dose, detector and time text.
                    remoteViews.setTextViewText(R.id.doseLabel, doseRateText);
                    remoteViews.setTextViewText(R.id.doseLabel2, detectorText);
                    remoteViews.setTextViewText(R.id.timeLabel, lastUpdatedText);
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                }
            }
        }
    }
}
