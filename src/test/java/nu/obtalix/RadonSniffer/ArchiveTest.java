package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chart.data.Entry;
import app.data.DataPoint;
import app.data.DataSetStruct;
import app.export.DetectorSettings;
import app.graph2.GraphFragment;
import app.graph2.GraphListAdapter;
import host.AppHost;
import host.BleDetector;
import host.PdfWriter;
import nu.obtalix.RadonSniffer.charting.charts.LineChart;

/** The archive of recorded data sets: the list, rename, one set's graph, its export to CSV and PDF, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfWriter.class)
public class ArchiveTest {
    AppHost host;
    /**
     * When true, export cancels the document picker instead of answering it.
     */
    boolean cancel;

    /**
     * Reopening the archive through the drawer rebuilds the list, so renames and deletes show.
     */
    RecyclerView list() {
        ((NavigationView) host.activity.findViewById(R.id.drawer)).getMenu().performIdentifierAction(R.id.external_archive, 0);
        host.run(200);
        return MainActivity.archiveListFragment.recyclerView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    AlertDialog click(View view, int id) {
        view.findViewById(id).performClick();
        host.run(10);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Whether the graph plots each point at its time with its average over rt points, in Bq/m3 or pCi/L
    static boolean plots(LineChart chart, List<DataPoint> p, int rt, double divisor) {
        // Null line data or a different entry count means the chart is not plotted yet, so
        // runUntil keeps polling.
        if (chart.getLineData() == null || chart.getLineData().getDataSets().get(0).getEntries().size() != p.size()) {
            return false;
        }
        for (int i = 0; i < p.size(); i++) {
            Entry e = chart.getLineData().getDataSets().get(0).getEntries().get(i);
            // The expected value is cast to float like the entry, so the exact compare holds.
            if (e.getX() != p.get(i).timeOffset || e.getY() != (float) (GraphTest.average(p, i, rt, false) / divisor)) {
                return false;
            }
        }
        return true;
    }

    // Exports with the dialog's boxes clicked; answers the document picker (request 43) with a file of the name it offers, or cancels it
    File export(GraphFragment graph, int... boxes) throws Exception {
        AlertDialog dialog = click(graph.getView(), R.id.exportButton);
        for (int box : boxes) {
            dialog.findViewById(box).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This tries up to 100 rounds of 50 ms; other started activities are skipped until request
        // 43 appears, otherwise it returns null.
        for (int i = 0; i < 100; i++) {
            host.run(50);
            ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
            if (picker != null && picker.requestCode == 43) {
                // Naming the file from EXTRA_TITLE lets the checks below see the name the app
                // offers.
                File file = new File(host.app.getFilesDir(), picker.intent.getStringExtra(Intent.EXTRA_TITLE));
                shadowOf(host.activity).receiveResult(picker.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                host.run(300);
                return file;
            }
        }
        return null;
    }

    @Test
    public void listRenameOpenExportDelete() throws Exception {
        DetectorSettings.INSTANCE.graphPointDuration = 1;
        // a zone in summer time now, when the sets start
        TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
        // Berlin or Sydney, whichever is in summer time now, so the offset at the sets' times
        // includes it.
        TimeZone.setDefault(zone.inDaylightTime(new Date()) ? zone : TimeZone.getTimeZone("Australia/Sydney"));
        host = AppHost.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BleDetector a = BleDetector.programmed("C0:FF:EE:00:00:12", "CT007-R12");
        a.countRate = 5;
        for (int set = 0; set < 2; set++) {
            // This is a copy, since the lambda needs an effectively final value.
            int id = set;
            GraphTest.connect(host, a);
            assertTrue(host.runUntil(() -> GraphTest.sets().size() == id + 1 && GraphTest.points(id).size() == 2, 45000));
            host.activity.clickDisconnect(null);
            host.run(1000);
            // The second set records at a different rate, so the two sets differ.
            a.countRate = 20;
        }

        // the drawer's archive: a row a set, newest first, with its name, date and device
        RecyclerView list = list();
        assertEquals(2, list.getChildCount());
        DataSetStruct first = GraphTest.sets().get(0);
        // The list is newest first, so the first set (id 0) is child 1.
        View row = list.getChildAt(1);
        assertEquals("Graph Name", text(row, R.id.name));
        // initialTime is in seconds; Date takes milliseconds.
        assertEquals(new SimpleDateFormat("MMMM d, yyyy HH:mm").format(new Date(first.initialTime * 1000L)), text(row, R.id.date));
        assertEquals("CT007-R12", text(row, R.id.device));

        // rename: an empty name is ignored, a new one is stored
        for (String name : new String[]{"", "Cellar"}) {
            AlertDialog dialog = click(row, R.id.name);
            ((EditText) shadowOf(dialog).getView()).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run(10);
            assertEquals(name.isEmpty() ? "Graph Name" : name, GraphTest.sets().get(0).dataSetName);
        }
        assertEquals("Cellar", text(list().getChildAt(1), R.id.name));

        // open: the set's points plotted; the response time (dialog, in seconds) and the units replot them
        list().getChildAt(1).findViewById(R.id.open).performClick();
        host.run(100);
        GraphFragment graph = MainActivity.archiveDetailFragment;
        LineChart chart = graph.getView().findViewById(R.id.chart);
        List<DataPoint> p = GraphTest.points(0);
        assertTrue(host.runUntil(() -> plots(chart, p, 1, 1), 5000));
        // a tap shows the point's time of day in the zone, summer time included
        chart.highlightValue(p.get(1).timeOffset, 0);
        long t = first.initialTime + p.get(1).timeOffset;
        // This is epoch seconds plus the zone's offset at that instant (ms to s), taken mod 86400;
        // floorMod keeps a negative sum in range.
        assertEquals(LocalTime.ofSecondOfDay(Math.floorMod(t + TimeZone.getDefault().getOffset(t * 1000) / 1000, 86400)),
                LocalTime.parse(text(graph.getView(), R.id.timeVal)));
        assertEquals("Archive (CT007-R12) - Recent", MainActivity.toolbar.getTitle().toString());
        AlertDialog dialog = click(graph.getView(), R.id.ResponseTimeButton);
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("30");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> plots(chart, p, 2, 1), 3000));
        assertEquals("Response Time: 30 Seconds", text(graph.getView(), R.id.ResponseTimeButton));
        // The preference holds the point count, 2, that the plot averages for 30 s.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("Response_Time", 0));
        graph.getView().findViewById(R.id.radioButtonpCi).performClick();
        // The divisor is 37, since 1 pCi/L is 37 Bq/m³.
        assertTrue(host.runUntil(() -> plots(chart, p, 2, 37), 3000));
        graph.getView().findViewById(R.id.radioButtonBq).performClick();

        // a set of 30 s points: a response time longer than the set averages all of it; pCi/L per point too
        assertTrue(host.runUntil(() -> plots(chart, p, 2, 1), 3000));
        // With secondsPerPoint 2 the plotted values are divided by 2, and by 74 in pCi/L.
        graph.secondsPerPoint = 2;
        dialog = click(graph.getView(), R.id.ResponseTimeButton);
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("90");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // rt stays 2, because a 90 s response time covers more than the set's two points.
        assertTrue(host.runUntil(() -> plots(chart, p, 2, 2), 3000));
        graph.getView().findViewById(R.id.radioButtonpCi).performClick();
        assertTrue(host.runUntil(() -> plots(chart, p, 2, 74), 3000));
        graph.getView().findViewById(R.id.radioButtonBq).performClick();
        graph.secondsPerPoint = 1;

        // a cancelled picker writes nothing, and the next export still waits for its own
        cancel = true;
        // The boxes start checked and each click clears one; a cancelled picker still offers a
        // name, but nothing is written.
        assertFalse(export(graph, R.id.exportPdf).exists());
        cancel = false;

        // export without the PDF: the CSV holds the points, then is shared
        File csv = export(graph, R.id.exportPdf);
        // The file name is the set name, then the set id; with PDF cleared, only the CSV is
        // written and shared.
        assertEquals("Cellar-0.csv", csv.getName());
        String text = new String(Files.readAllBytes(csv.toPath()));
        for (int i = 0; i < p.size(); i++) {
            // Each row is quoted: the 1-based index, then the dumb and smart values rounded to
            // whole numbers.
            assertTrue(text.contains(String.format("\"%d\",\"%.0f\",\"%.0f\",", i + 1, p.get(i).dumbValue, p.get(i).smartValue)));
        }
        Intent share = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Uri.fromFile(csv), share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

        // export only the PDF, not shared
        File pdf = export(graph, R.id.csv_check, R.id.share);
        assertEquals("Cellar-0.pdf", pdf.getName());
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("(Sniffing Report)"));
        // With sharing off, the next started activity is a create-document request, not a chooser.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(host.activity).getNextStartedActivity().getAction());

        // delete: the set leaves the database and the list, which shows the other
        list = list();
        // Child 1 is the older set 0, so deleting it leaves set 1 as the only row.
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        host.run(200);
        assertEquals(1, GraphTest.sets().size());
        assertEquals(1, list.getChildCount());
        assertEquals(1, ((GraphListAdapter.GraphViewHolder) list.getChildViewHolder(list.getChildAt(0))).graph.id);
    }
}
