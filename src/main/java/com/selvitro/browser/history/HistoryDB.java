/*
 * Stores browsing history in one SQLite table of id, url, title and visit time, and gives the
 * history package insert, delete and newest-first read access to it. openDB creates the private
 * SQLiteOpenHelper and caches its writable database in mDB, which the insert, delete and query
 * use, so openDB has to run before any of them. closeDB releases the helper, and isClosed reports
 * closed both after that and before any openDB. addRecord and getAllData are synchronized on the
 * instance, so a read from the loader's worker thread does not interleave with an insert.
 */
package com.selvitro.browser.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;
import android.webkit.WebHistoryItem;

public class HistoryDB {
    private static final String TAG = "Database history";
    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;
    //=========================== HISTORY_TABLE ========================
    private static final String SQL_CREATE_HISTORY_TABLE =
            "CREATE TABLE " + HistoryEntry.TABLE_NAME + "(" +
                    HistoryEntry._ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    HistoryEntry.COLUMN_NAME_URL+" TEXT, " +
                    HistoryEntry.COLUMN_NAME_NULLABLE+" TEXT, " +
                    HistoryEntry.COLUMN_NAME_DATE+" INTEGER);";
    private static final String SQL_DELETE_HISTORY_TABLE =
            "DROP TABLE IF EXISTS " + HistoryEntry.TABLE_NAME;
    private class DBHelper extends SQLiteOpenHelper {
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "History.db";
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Log.d(TAG, "Create script:\n" + SQL_CREATE_HISTORY_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_HISTORY_TABLE);
        }
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // Any version change drops the table, so stored history is lost rather than migrated,
            // and onCreate then rebuilds it empty.
            sqLiteDatabase.execSQL(SQL_DELETE_HISTORY_TABLE);
            onCreate(sqLiteDatabase);
        }
    }
    /**
     * Column names shared by the schema, the insert and the adapter's cursor reads;
     * COLUMN_NAME_NULLABLE holds the same name as COLUMN_NAME_TITLE, which is how the create
     * script gets its title column.
     */
    public static abstract class HistoryEntry implements BaseColumns {
        public static final String TABLE_NAME = "history";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_NULLABLE = "title";
        public static final String COLUMN_NAME_DATE = "date";
    }
    public void addHistoryItem(WebHistoryItem item, long currentTime) {
        addRecord(item.getOriginalUrl(), item.getTitle(),
                currentTime);
    }
    public synchronized void addRecord(String url, String title, long currentTime) {
        ContentValues values = new ContentValues();
        values.put(HistoryEntry.COLUMN_NAME_URL, url);
        values.put(HistoryEntry.COLUMN_NAME_TITLE, title);
        values.put(HistoryEntry.COLUMN_NAME_DATE, currentTime);
        // The title column is passed as the null-column hack, which only matters for empty values;
        // insert returns -1 when the row cannot be written, and that is only logged.
        long id = mDB.insert(HistoryEntry.TABLE_NAME, HistoryEntry.COLUMN_NAME_TITLE,
                values);
        Log.d("History", "insert returned id = " + Long.toString(id));
    }

    public void closeDB() {
        if(mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    public void deleteRecord(long id) {
        mDB.delete(HistoryEntry.TABLE_NAME, "_id = " + id, null);
    }

    public synchronized Cursor getAllData() {
        String columns[] = {HistoryEntry._ID, HistoryEntry.COLUMN_NAME_DATE,
                HistoryEntry.COLUMN_NAME_TITLE,
                HistoryEntry.COLUMN_NAME_URL};
        // Newest visits come first, an order the adapter relies on to group rows into day
        // sections.
        return mDB.query(HistoryEntry.TABLE_NAME,
                columns, null, null, null, null,
                HistoryEntry.COLUMN_NAME_DATE + " DESC");
    }

    public synchronized boolean isClosed() {
        if(mDBHelper != null) {
            return !mDB.isOpen();
        } else {
            return true;
        }
    }

    public void openDB(Context c) {
        mDBHelper = new DBHelper(c);
        mDB = mDBHelper.getWritableDatabase();
    }

}
