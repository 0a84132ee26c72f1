/*
 * Turns the history cursor into a flat list of day headers and visited pages for a RecyclerView.
 * swapCursor takes a new cursor, closes the previous one and calls parseCursor, which walks the
 * rows and builds mHistoryItems; the item count, ids, view types and binding all read that list,
 * not the cursor. Rows are grouped under a Today header, a Yesterday header, or one dated header
 * per older day, so the rows must arrive newest first. Tapping a page row asks the tab manager to
 * store a screenshot of the current page and then open the row's URL.
 */
package com.selvitro.browser.history;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvitro.browser.ITabManager;
import com.selvitro.browser.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {
    /**
     * Common base so one adapter type can hold either the page holder or the header holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class UrlViewHolder extends ViewHolder {
        private static final String TAG = "History.ViewHolder";
        long id = -1;
        TextView date;
        TextView url;
        TextView title;

        public UrlViewHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.history_item_time);
            url = (TextView) v.findViewById(R.id.history_item_url);
            title = (TextView) v.findViewById(R.id.history_item_title);
            // The click reads the URL from the bound TextView, so it opens whatever the last
            // onBindViewHolder wrote there.
            v.setOnClickListener((w) -> {
                mTabManager.saveCurrentWebviewScreenshot();
                mTabManager.openUrl(url.getText().toString(), true);
            });
        }
    }
    public class DayNameViewHolder extends ViewHolder {
        TextView mDayName;
        public DayNameViewHolder(View view) {
            super(view);
            mDayName = (TextView) view.findViewById(R.id.history_item_day_name);
        }
        public void setDayName(String dayName) {
            mDayName.setText(dayName);
        }
    }
    /**
     * One list entry: a header (types 0 to 2) or a page row (type 10). Headers keep id -1, and
     * only dated headers and page rows set time; Today and Yesterday headers leave it 0.
     */
    class AnItem {
        long id = -1;
        int type = -1;
        long time = 0;
        String title = null;
        String url = null;
    }
    private ArrayList<AnItem> mHistoryItems;
    private Cursor mCursor;
    private ITabManager mTabManager;
    /**
     * All header types share one layout; only ITEM_TYPE_URL gets the page row layout in
     * onCreateViewHolder.
     */
    private static final int ITEM_TYPE_TODAY = 0;
    private static final int ITEM_TYPE_YESTERDAY = 1;
    private static final int ITEM_TYPE_ANOTHER = 2;
    private static final int ITEM_TYPE_URL = 10;
    private static final String TAG = "HistoryListAdapter";
    /**
     * Never assigned, so it stays 0, which is the _id column because getAllData lists _ID first.
     */
    private int mRowIDColumn;
    /**
     * Type of the last Today or Yesterday header added by parseCursor, so consecutive rows of the
     * same day add only one header.
     */
    private int mCurrentDayType = -1;
    private int cursorPositionDelta = 0;
    /**
     * Local midnight of the last ANOTHER header's day. parseCursor starts it above every date, so
     * the first older row gets a header.
     */
    private long curentAnotherDate;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateItemFormat;
    private static final String DATE_FORMAT = "HH:mm:ss";
    private static final String DATE_ITEM_FORMAT= "dd/MM/yyyy";
    public HistoryListAdapter(ITabManager mainActivity) {
        super();
        // Runs before mTabManager is set; with null and no old cursor it only notifies, and
        // getItemCount stays 0 because mHistoryItems is still null.
        swapCursor(null);
        mTabManager = mainActivity;
        // Both formatters are fixed to the time zone that is current when the adapter is
        // constructed.
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        timeFormat = new SimpleDateFormat(DATE_FORMAT);
        timeFormat.setTimeZone(tz);
        dateItemFormat = new SimpleDateFormat(DATE_ITEM_FORMAT);
        dateItemFormat.setTimeZone(tz);
    }
    @Override
    public int getItemCount() {
        // Null until the first non-null cursor is parsed.
        if(mHistoryItems == null) {
            return 0;
        }
        return mHistoryItems.size();
    }
    @Override
    public long getItemId(int position) {
        // Header entries all report -1.
        return mHistoryItems.get(position).id;
    }
    @Override
    public int getItemViewType(int position) {
        return mHistoryItems.get(position).type;
    }
    public boolean isYesterday(long date) {
        Calendar yesterday = Calendar.getInstance();
        // Subtracting a day through Calendar rolls over month and year, so on the first day of a
        // year the comparison is against the previous year's last day.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar item = Calendar.getInstance();
        item.setTimeInMillis(date);
        if(yesterday.get(Calendar.YEAR) == item.get(Calendar.YEAR)) {
            if(yesterday.get(Calendar.DAY_OF_YEAR) == item.get(Calendar.DAY_OF_YEAR)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        AnItem item = mHistoryItems.get(position);
        Context c = viewHolder.itemView.getContext();
        switch (viewHolder.getItemViewType()) {
            case ITEM_TYPE_TODAY:
                ((DayNameViewHolder)viewHolder).setDayName(
                        c.getResources().getString(R.string.history_today_label));
                break;
            case ITEM_TYPE_YESTERDAY:
                ((DayNameViewHolder)viewHolder).setDayName(
                        c.getResources().getString(R.string.history_yesterday_label));
                break;
            case ITEM_TYPE_ANOTHER:
                // The header holds its first row's full timestamp, but only day, month and year
                // are shown.
                Date d = new Date(item.time);
                ((DayNameViewHolder)viewHolder).setDayName(dateItemFormat.format(d));
                break;
            case ITEM_TYPE_URL:
                ((UrlViewHolder)viewHolder).id = item.id;
                Date date = new Date(item.time);
                ((UrlViewHolder)viewHolder).date.setText(timeFormat.format(date));
                ((UrlViewHolder)viewHolder).url.setText(item.url);
                ((UrlViewHolder)viewHolder).title.setText(item.title);
                break;
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        ViewHolder holder;
        if(viewType == ITEM_TYPE_URL) {
            View v = inflater.inflate(R.layout.item_history_list, viewGroup, false);
            holder = new UrlViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.item_history_day_name, viewGroup, false);
            holder = new DayNameViewHolder(v);
        }
        return holder;
    }
    /**
     * Adds a header entry before a row whenever that row starts a new section, then always a page
     * entry. For example, rows at today 10:00, today 08:00, yesterday 23:00 and twice three days
     * ago give Today, page, page, Yesterday, page, dated header, page, page: eight entries from
     * five rows.
     */
    void parseCursor() {
        mHistoryItems = new ArrayList<>(mCursor.getCount());
        // Each cursor is parsed from scratch: no header is emitted yet, so any date gets one.
        mCurrentDayType = -1;
        curentAnotherDate = Long.MAX_VALUE;
        // position before the first row so the loop below visits every row
        mCursor.moveToPosition(-1);
        while(mCursor.moveToNext()) {
            AnItem item = new AnItem();
            long date = mCursor.getLong(
                    mCursor.getColumnIndexOrThrow(HistoryDB.HistoryEntry.COLUMN_NAME_DATE));
            // The Today and Yesterday tests use the current clock, so sections are labelled by the
            // moment of the parse, not of the load.
            if(DateUtils.isToday(date)) {
                if(mCurrentDayType != ITEM_TYPE_TODAY) {
                    mCurrentDayType = ITEM_TYPE_TODAY;
                    item.type = ITEM_TYPE_TODAY;
                    mHistoryItems.add(item);
                }
            } else if (isYesterday(date)) {
                if(mCurrentDayType != ITEM_TYPE_YESTERDAY) {
                    mCurrentDayType = ITEM_TYPE_YESTERDAY;
                    item.type = ITEM_TYPE_YESTERDAY;
                    mHistoryItems.add(item);
                }
            } else {
                // A header is added when the row is before the last header's midnight. For
                // example, if the last midnight was day X at 00:00 and the row is day X-1 at
                // 10:00, a new header is added and the midnight becomes day X-1 at 00:00.
                if(date < curentAnotherDate) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(date);
                    c.set(Calendar.MILLISECOND, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    curentAnotherDate = c.getTime().getTime();
                    item.type = ITEM_TYPE_ANOTHER;
                    item.time = mCursor.getLong(
                            mCursor.getColumnIndexOrThrow(
                                    HistoryDB.HistoryEntry.COLUMN_NAME_DATE));
                    mHistoryItems.add(item);
                }
            }
            AnItem urlItem = new AnItem();
            urlItem.type = ITEM_TYPE_URL;
            urlItem.time = mCursor.getLong(
                    mCursor.getColumnIndexOrThrow(
                            HistoryDB.HistoryEntry.COLUMN_NAME_DATE));
            // The id is read by a fixed index, while the other columns are looked up by name on
            // each row.
            urlItem.id = mCursor.getLong(mRowIDColumn);
            urlItem.url = mCursor.getString(
                    mCursor.getColumnIndexOrThrow(HistoryDB.HistoryEntry.COLUMN_NAME_URL));
            urlItem.title = mCursor.getString(
                    mCursor.getColumnIndexOrThrow(HistoryDB.HistoryEntry.COLUMN_NAME_TITLE));
            mHistoryItems.add(urlItem);
        }
    }
    public void swapCursor(Cursor cursor) {
        // The loader hands the same cursor in again when the activity starts again; it is kept.
        if (cursor != null && cursor == mCursor)
            return;
        if (mCursor != null) {
            // The adapter owns the cursor and closes the old one when another replaces it.
            mCursor.close();
        }
        mCursor = cursor;
        // With a null cursor parseCursor is skipped, so mHistoryItems keeps the entries from the
        // previous parse.
        if (mCursor != null) {
            parseCursor();
        }
        notifyDataSetChanged();
    }
}
