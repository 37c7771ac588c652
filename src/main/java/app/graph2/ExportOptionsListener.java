package app.graph2;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Dialog handler that starts the selected exports, each one on its own background thread.
 */
public final class ExportOptionsListener implements DialogInterface.OnClickListener {
    public final i.k.b.f_2 valueRef;
    public final GraphFragment fragment;
    public final i.k.b.f_2 sampleRef;
    public final i.k.b.f_2 sourceRef;
    public final i.k.b.h_2 optionsRef;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        StringBuilder builder = new StringBuilder("Exporting csv: ");
        // Index 0 of the options array selects CSV and index 1 starts the PDF exporter; index 2 is
        // logged here but never acted on.
        builder.append(((boolean[]) this.optionsRef.e)[0]);
        builder.append(" kml: ");
        builder.append(((boolean[]) this.optionsRef.e)[1]);
        builder.append(" shape: ");
        builder.append(((boolean[]) this.optionsRef.e)[2]);
        Log.i("Archive Adapter", builder.toString());
        if (g.h.c.a.a(this.fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0 && !g.h.b.a.d(this.fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The permission request does not wait for an answer, so the exports below begin
            // whether or not the user grants it.
            g.h.b.a.c(this.fragment.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.fragment.permissionDenied);
        }
        if (((boolean[]) this.optionsRef.e)[0]) {
            // The values are read when the button is clicked, so changes made to them while the
            // dialog was open are included.
            new Thread(this.fragment.new CsvExporter(this.fragment.lastPoint, this.sourceRef.e, this.valueRef.e, this.sampleRef.e)).start();
        }
        if (((boolean[]) this.optionsRef.e)[1]) {
            new Thread(this.fragment.new PdfExporter(this.valueRef.e, this.sampleRef.e)).start();
        }
    }

    public ExportOptionsListener(GraphFragment graphFragment, i.k.b.h_2 options, i.k.b.f_2 source, i.k.b.f_2 value, i.k.b.f_2 sample) {
        this.fragment = graphFragment;
        this.optionsRef = options;
        this.sourceRef = source;
        this.valueRef = value;
        this.sampleRef = sample;
    }
}
