package com.selvitro.browser.history;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

class HistoryLoader extends CursorLoader {
    /**
     * Leaves mHistoryDB null, so loadInBackground can only run with a loader built by the
     * two-argument constructor.
     */
    public HistoryLoader(Context context) {
        super(context);
    }

    HistoryDB mHistoryDB;
    public HistoryLoader(Context context, HistoryDB db) {
        super(context);
        mHistoryDB = db;
    }
    @Override
    public Cursor loadInBackground() {
        // This runs on a worker thread; getAllData is synchronized against addRecord.
        return mHistoryDB.getAllData();
    }
}
