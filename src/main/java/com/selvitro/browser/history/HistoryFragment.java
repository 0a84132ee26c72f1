/*
 * Shows the browsing history as a list filled through a cursor loader. onAttach takes the host as
 * the ITabManager, onCreateView builds the RecyclerView and its adapter, and onActivityCreated
 * fetches the HistoryDB from the host before starting the loader, because onCreateLoader hands
 * that database to HistoryLoader. Each finished load goes to the adapter, which then owns the
 * cursor, and onDestroy closes the database if it is still open.
 */
package com.selvitro.browser.history;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvitro.browser.ITabManager;
import com.selvitro.browser.R;

public class HistoryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "history_fragment";
    private static final int LOADER_ID = 0;
    private ITabManager mTabManager;
    private RecyclerView mHystoryList;
    private HistoryDB mHistoryDb;
    private HistoryListAdapter mHistoryAdapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before initLoader, since onCreateLoader reads mHistoryDb; it also replaces any
        // value given earlier through setDatabase.
        mHistoryDb = mTabManager.getHistoryDBInstance();
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ITabManager fails here with a ClassCastException.
        mTabManager = (ITabManager)context;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new HistoryLoader(getContext(), mHistoryDb);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_list, container,
                false);
        mHystoryList = (RecyclerView) v.findViewById(R.id.history_list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        mHystoryList.setLayoutManager(manager);
        mHistoryAdapter  = new HistoryListAdapter(mTabManager);
        mHystoryList.setAdapter(mHistoryAdapter);
        return v;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mHistoryDb != null && !mHistoryDb.isClosed()) {
            mHistoryDb.closeDB();
        }
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mHistoryAdapter.swapCursor(data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter close the cursor it holds.
        mHistoryAdapter.swapCursor(null);
    }
    public void setDatabase(HistoryDB db) {
        mHistoryDb = db;
    }
}
