/*
 * Applies a new name typed into a dialog to one list row. The text is stored in a shared
 * ObjectRef; only names of 1 to 25 characters are applied, first to the row's name button, then to
 * the bound DataSetStruct, then to the database row with that set's id. Empty names and names
 * longer than 25 characters change nothing.
 */
package app.graph2;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.room.RoomDatabase;

import kotlin.jvm.internal.Ref;

import app.data.DataSetDao;
import app.data.DataSetStruct;
import app.dose.GraphRecorder;

import nu.obtalix.RadonSniffer.R;
import nu.obtalix.RadonSniffer.room.AppDatabase;

public final class RenameGraphListener implements DialogInterface.OnClickListener {
    public final EditText nameInput;
    public final Ref.ObjectRef nameRef;
    public final GraphListAdapter.GraphViewHolder holder;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            String text = this.nameInput.getText().toString();
            // The ref receives the text before validation, so the caller sees even a rejected
            // entry.
            this.nameRef.element = text;
        } catch (NumberFormatException e) {
        }
        // For example, a 30-character name fails the 25-character limit and nothing is updated.
        if (((String) this.nameRef.element).length() >= 1 && ((String) this.nameRef.element).length() <= 25) {
            Button button = (Button) this.holder.view.findViewById(R.id.name);
            button.setText((String) this.nameRef.element);
            DataSetStruct graph = this.holder.graph;
            if (graph != null) {
                // The in-memory struct is renamed before the DAO update; a missing graph or
                // database throws NullPointerException after the button text has already changed.
                graph.setDataSetName((String) this.nameRef.element);
                RoomDatabase db = GraphRecorder.database;
                if (db != null) {
                    DataSetDao dataSetDao = ((AppDatabase) db).dataSetDao();
                    String name = (String) this.nameRef.element;
                    DataSetStruct currentGraph = this.holder.graph;
                    if (currentGraph != null) {
                        // The stored row is chosen by the bound set's id.
                        dataSetDao.updateName(name, currentGraph.id);
                    } else {
                        throw null;
                    }
                } else {
                    throw null;
                }
            } else {
                throw null;
            }
        }
    }

    public RenameGraphListener(GraphListAdapter.GraphViewHolder graphViewHolder, EditText editText, Ref.ObjectRef ref) {
        this.holder = graphViewHolder;
        this.nameInput = editText;
        this.nameRef = ref;
    }
}
