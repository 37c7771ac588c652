/*
 * Builds the list screen of recorded data sets. It inflates the layout, attaches a vertical
 * LinearLayoutManager, loads every data set from the Room database and hands them to a new
 * GraphListAdapter kept in a static field. While the app is connected, the last stored data set is
 * left out of the list. The fragment also publishes itself through a static instance field, and a
 * missing inflater, view, layout manager, database or RecyclerView ends view creation with a
 * NullPointerException.
 */
package app.graph2;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import app.data.DataSetStruct;
import app.dose.GraphRecorder;
import app.globals.AppGlobals;

import nu.obtalix.RadonSniffer.MainActivity;
import nu.obtalix.RadonSniffer.MyApp;
import nu.obtalix.RadonSniffer.R;
import nu.obtalix.RadonSniffer.room.AppDatabase;

public final class GraphListFragment extends Fragment {
    /**
     * Replaced on each onCreateView; the adapter also keeps its own static instance.
     */
    public static GraphListAdapter adapter;
    /**
     * Set during onCreateView, not in the constructor.
     */
    public static GraphListFragment instance;
    /**
     * Captured from the shared AppGlobals at construction; its connected flag is read each time
     * the view is created.
     */
    public final AppGlobals globals;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view;
        // Without an inflater the view stays null and the method ends at the final throw.
        if (layoutInflater != null) {
            view = layoutInflater.inflate(R.layout.test, viewGroup, false);
        } else {
            view = null;
        }
        // The list is vertical and not reversed; the newest-first order comes
        // from the adapter instead.
        this.layoutManager = new LinearLayoutManager(MyApp.appContext, LinearLayoutManager.VERTICAL, false);
        if (view != null) {
            this.recyclerView = view.findViewById(R.id.recyclerView);
            LinearLayoutManager linearLayoutManager = this.layoutManager;
            if (linearLayoutManager != null) {
                this.recyclerView.setLayoutManager(linearLayoutManager);
                getFragmentManager();
                instance = this;
                RoomDatabase db = GraphRecorder.database;
                if (db != null) {
                    // The DAO's list is cast to ArrayList and handed on directly, so the adapter's
                    // deletes change this same list.
                    ArrayList dataSets = (ArrayList) ((AppDatabase) db).dataSetDao().getAllDataSets();
                    // Requires at least one stored set while connected, since remove(size - 1) on
                    // an empty list throws IndexOutOfBoundsException.
                    if (this.globals.connected) {
                        // the last data set is the one still being recorded
                        Log.i("list", "Currently Connected");
                        dataSets.remove(dataSets.size() - 1);
                    }
                    ArrayList toRemove = new ArrayList();
                    Iterator it = dataSets.iterator();
                    // Logs the id and point count of each set that will be shown.
                    while (it.hasNext()) {
                        DataSetStruct dataSetStruct = (DataSetStruct) it.next();
                        StringBuilder builder = new StringBuilder("Keeping: ");
                        builder.append(dataSetStruct.id);
                        builder.append(" Points: ");
                        builder.append(dataSetStruct.valuesCount);
                        Log.i("list", builder.toString());
                    }
                    Iterator it2 = toRemove.iterator();
                    while (it2.hasNext()) {
                        dataSets.remove((DataSetStruct) it2.next());
                    }
                    Log.i("list", String.valueOf(dataSets.size()));
                    // A fresh adapter is built from the filtered list every time the view is
                    // created.
                    adapter = new GraphListAdapter(dataSets);
                    RecyclerView recyclerView3 = this.recyclerView;
                    if (recyclerView3 != null) {
                        recyclerView3.setAdapter(adapter);
                        return view;
                    }
                    throw null;
                }
                throw null;
            }
            throw null;
        }
        throw null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The activity argument is not stored; only the globals are kept.
     */
    public GraphListFragment(MainActivity mainActivity) {
        this.globals = AppGlobals.instance;
    }
}
