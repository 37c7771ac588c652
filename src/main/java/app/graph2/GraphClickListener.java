/*
 * Handles taps on one row of the archive list. Action 0 opens the row's data set in the external
 * archive fragment. Any other action opens a dialog that edits the row's name and passes the edit
 * field to RenameGraphListener on Save.
 */
package app.graph2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import kotlin.jvm.internal.Ref;

import nu.obtalix.RadonSniffer.MainActivity;
import nu.obtalix.RadonSniffer.R;

/**
 * The open (0) and name (1) buttons of one archive row: open shows the row's data set, name asks
 * for a new name and hands it to RenameGraphListener.
 */
public final class GraphClickListener implements View.OnClickListener {
    public final int action;
    public final GraphListAdapter.GraphViewHolder holder;

    public GraphClickListener(int action, GraphListAdapter.GraphViewHolder holder) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        if (action == 0) {
            // The index is set first, so it already holds this row's id when showFragment runs.
            MainActivity.archiveIndex = holder.graph.id;
            MainActivity.instance.showFragment(R.id.external_archive, true);
        } else {
            EditText input = new EditText(view.getContext());
            // The field starts filled with the row's current name.
            input.setText(holder.graph.dataSetName);
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Graph Name");
            builder.setView(input);
            builder.setPositiveButton("Save", new RenameGraphListener(holder, input, new Ref.ObjectRef()));
            builder.setNegativeButton("Cancel", DismissClickListener.instance);
            builder.create().show();
        }
    }
}
