/*
 * Handles confirmation of the export dialog: it logs the three chosen format flags, asks for
 * write-storage permission when it is not held and no rationale is due, then starts a background
 * thread for each selected export. The option flags and the replace-negative, share and
 * delete-after settings arrive through Kotlin Ref holders, which are read only at click time, so
 * changes the dialog makes to them after construction are seen.
 */
package app.graph2;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Ref;

public final class ExportOptionsListener implements DialogInterface.OnClickListener {
    public final Ref.BooleanRef shareRef;
    public final GraphFragment fragment;
    public final Ref.BooleanRef deleteAfterRef;
    public final Ref.BooleanRef replaceNegativeRef;
    /**
     * Holds a boolean[] read by index 0, 1 and 2, matching the csv, kml and shape labels in the
     * log line.
     */
    public final Ref.ObjectRef optionsRef;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        StringBuilder builder = new StringBuilder("Exporting csv: ");
        builder.append(((boolean[]) this.optionsRef.element)[0]);
        builder.append(" kml: ");
        builder.append(((boolean[]) this.optionsRef.element)[1]);
        builder.append(" shape: ");
        builder.append(((boolean[]) this.optionsRef.element)[2]);
        Log.i("Archive Adapter", builder.toString());
        // Permission is requested only when it is missing and the system says no rationale should
        // be shown; the exports below start on this same click without waiting for the permission
        // result.
        if (ContextCompat.checkSelfPermission(this.fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this.fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this.fragment.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.fragment.getStoragePermissionRequestCode());
        }
        // Index 0 starts a CSV export of the fragment's current data set on a new thread, passing
        // the replace-negative, share and delete-after choices.
        if (((boolean[]) this.optionsRef.element)[0]) {
            new Thread(this.fragment.new CsvExporter(this.fragment.getDataSetId(), this.replaceNegativeRef.element, this.shareRef.element, this.deleteAfterRef.element)).start();
        }
        // Index 1 starts a PdfExporter thread with only the share and delete-after choices.
        if (((boolean[]) this.optionsRef.element)[1]) {
            new Thread(this.fragment.new PdfExporter(this.shareRef.element, this.deleteAfterRef.element)).start();
        }
    }

    public ExportOptionsListener(GraphFragment graphFragment, Ref.ObjectRef options, Ref.BooleanRef replaceNegative, Ref.BooleanRef share, Ref.BooleanRef deleteAfter) {
        this.fragment = graphFragment;
        this.optionsRef = options;
        this.replaceNegativeRef = replaceNegative;
        this.shareRef = share;
        this.deleteAfterRef = deleteAfter;
    }
}
