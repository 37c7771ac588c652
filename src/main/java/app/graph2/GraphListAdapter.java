/*
 * Binds stored data sets to RecyclerView rows in reverse list order, so the last element of graphs
 * appears at the top. Each row shows the set's start time, name and device, and wires its delete,
 * open and name buttons. The most recently constructed adapter is kept in a static field, which
 * row holders use to reach the list when deleting. A delete removes the set from the Room database
 * first, then from the list, then notifies the view.
 */
package app.graph2;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.RoomDatabase;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import app.data.DataSetStruct;
import app.dose.GraphRecorder;

import nu.obtalix.RadonSniffer.R;
import nu.obtalix.RadonSniffer.room.AppDatabase;

public final class GraphListAdapter extends RecyclerView.Adapter<GraphListAdapter.GraphViewHolder> {
    /**
     * Set by the constructor; a delete click acts on whichever adapter was built last.
     */
    public static GraphListAdapter instance;
    /**
     * Shared with the caller's list rather than copied, and indexed from the end by rows.
     */
    public ArrayList<DataSetStruct> graphs;

    /**
     * Row holder that is also the click listener for the whole row and for its delete button.
     */
    public static final class GraphViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Assigned in onBindViewHolder, so it is null until the holder's first bind.
         */
        public DataSetStruct graph;
        public View view;

        @Override
        public void onClick(View v) {
            // A delete click is recognised by comparing the clicked view with this row's delete
            // button; any other click only logs the bound id.
            if (v.equals(this.view.findViewById(R.id.delete))) {
                GraphListAdapter adapter = GraphListAdapter.instance;
                if (adapter != null) {
                    int position = getAdapterPosition();
                    // getAdapterPosition gives the displayed row; with 5 sets, row 0 maps to index
                    // 4 and row 4 maps to index 0.
                    int size = adapter.graphs.size() - 1;
                    // the list is shown newest first, so map the row back to the list index
                    int index = size - position;
                    RoomDatabase db = GraphRecorder.database;
                    if (db != null) {
                        AppDatabase appDatabase = (AppDatabase) db;
                        // The DAO is read before and after the delete only to log every stored id.
                        Iterator<DataSetStruct> it = appDatabase.dataSetDao().getAllDataSets().iterator();
                        while (it.hasNext()) {
                            StringBuilder builder = new StringBuilder("BEFORE DSID: ");
                            builder.append(it.next().id);
                            Log.d("RecyclerViewD", builder.toString());
                        }
                        // The database row goes first, while the list element is still present for
                        // the delete call and for logging its id.
                        appDatabase.dataSetDao().delete(adapter.graphs.get(index));
                        StringBuilder builder2 = new StringBuilder("DELETE DSID: ");
                        builder2.append(adapter.graphs.get(index).id);
                        Log.d("RecyclerViewD", builder2.toString());
                        Iterator<DataSetStruct> it2 = appDatabase.dataSetDao().getAllDataSets().iterator();
                        while (it2.hasNext()) {
                            StringBuilder builder3 = new StringBuilder("AFTER DSID: ");
                            builder3.append(it2.next().id);
                            Log.d("RecyclerViewD", builder3.toString());
                        }
                        // Removing the list entry before notifying keeps the adapter count in
                        // step; the range change rebinds rows from position on, so each holder's
                        // graph matches its new place.
                        adapter.graphs.remove(index);
                        adapter.notifyItemRemoved(position);
                        adapter.notifyItemRangeChanged(position, adapter.graphs.size());
                        return;
                    }
                    // With no database, or below with no adapter, throw null raises a
                    // NullPointerException.
                    throw null;
                }
                throw null;
            }
            // Clicks on the row itself only log the bound data set id; an unbound holder throws
            // NullPointerException.
            StringBuilder builder4 = new StringBuilder("ID : ");
            DataSetStruct dataSetStruct = this.graph;
            if (dataSetStruct != null) {
                builder4.append(dataSetStruct.id);
                Log.d("RecyclerView", builder4.toString());
                return;
            }
            throw null;
        }

        /**
         * The holder registers itself on the row view, so taps anywhere on the row reach onClick.
         */
        public GraphViewHolder(View v) {
            super(v);
            this.view = v;
            v.setOnClickListener(this);
        }
    }

    @Override
    public GraphViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Inflated without attaching to the parent, since the RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.test_row, viewGroup, false);
        viewGroup.getId();
        return new GraphViewHolder(view);
    }

    /**
     * Keeps the given list by reference and publishes this adapter as the static instance.
     */
    public GraphListAdapter(ArrayList<DataSetStruct> arrayList) {
        this.graphs = arrayList;
        instance = this;
    }

    @Override
    public int getItemCount() {
        // Logs the size on every call.
        int size = this.graphs.size();
        StringBuilder builder = new StringBuilder("Size: ");
        builder.append(this.graphs.size());
        Log.i("Recycle", builder.toString());
        return size;
    }

    @Override
    public void onBindViewHolder(GraphViewHolder graphViewHolder, int position) {
        // Same reversal as the delete handler: position 0 binds the last element.
        int size = this.graphs.size() - 1;
        DataSetStruct dataSetStruct = this.graphs.get(size - position);
        graphViewHolder.graph = dataSetStruct;
        StringBuilder builder = new StringBuilder("Test: Binding graph ID: ");
        builder.append(dataSetStruct.id);
        Log.d("RecyclerView", builder.toString());
        // initialTime counts seconds; multiplying by 1000 gives the milliseconds Date expects, so
        // 1000 becomes 1,000,000 ms.
        String format = new SimpleDateFormat("MMMM d, yyyy HH:mm").format(new Date(dataSetStruct.initialTime * 1000L));
        TextView dateView = graphViewHolder.view.findViewById(R.id.date);
        dateView.setText(format);
        Button nameButton = graphViewHolder.view.findViewById(R.id.name);
        nameButton.setText(dataSetStruct.dataSetName);
        TextView deviceView = graphViewHolder.view.findViewById(R.id.device);
        // Listeners are set on every bind, so a recycled holder always acts on its current data
        // set; the open and name buttons get GraphClickListener with codes 0 and 1.
        deviceView.setText(dataSetStruct.deviceUsed);
        ((Button) graphViewHolder.view.findViewById(R.id.delete)).setOnClickListener(graphViewHolder);
        ((Button) graphViewHolder.view.findViewById(R.id.open)).setOnClickListener(new GraphClickListener(0, graphViewHolder));
        ((Button) graphViewHolder.view.findViewById(R.id.name)).setOnClickListener(new GraphClickListener(1, graphViewHolder));
    }
}
