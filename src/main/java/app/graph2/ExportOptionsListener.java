package app.graph2;

import android.content.DialogInterface;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Ref;

/**
 * Dialog handler that starts the selected exports, each one on its own background thread.
 */
public final class ExportOptionsListener implements DialogInterface.OnClickListener {
    public final Ref.BooleanRef valueRef;
    public final GraphFragment fragment;
    public final Ref.BooleanRef sampleRef;
    public final Ref.BooleanRef sourceRef;
    public final Ref.ObjectRef optionsRef;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        StringBuilder builder = new StringBuilder("Exporting csv: ");
        // Index 0 of the options array selects CSV and index 1 starts the PDF exporter; index 2 is
        // logged here but never acted on.
        builder.append(((boolean[]) this.optionsRef.element)[0]);
        builder.append(" kml: ");
        builder.append(((boolean[]) this.optionsRef.element)[1]);
        builder.append(" shape: ");
        builder.append(((boolean[]) this.optionsRef.element)[2]);
        Log.i("Archive Adapter", builder.toString());
        if (ContextCompat.checkSelfPermission(this.fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this.fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The permission request does not wait for an answer, so the exports below begin
            // whether or not the user grants it.
            ActivityCompat.requestPermissions(this.fragment.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.fragment.getSecondRequestCode());
        }
        if (((boolean[]) this.optionsRef.element)[0]) {
            // The values are read when the button is clicked, so changes made to them while the
            // dialog was open are included.
            new Thread(this.fragment.new CsvExporter(this.fragment.getRecentPoint(), this.sourceRef.element, this.valueRef.element, this.sampleRef.element)).start();
        }
        if (((boolean[]) this.optionsRef.element)[1]) {
            new Thread(this.fragment.new PdfExporter(this.valueRef.element, this.sampleRef.element)).start();
        }
    }

    public ExportOptionsListener(GraphFragment graphFragment, Ref.ObjectRef options, Ref.BooleanRef source, Ref.BooleanRef value, Ref.BooleanRef sample) {
        this.fragment = graphFragment;
        this.optionsRef = options;
        this.sourceRef = source;
        this.valueRef = value;
        this.sampleRef = sample;
    }
}
