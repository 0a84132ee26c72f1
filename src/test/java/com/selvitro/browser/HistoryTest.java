/*
 * Seeds the history database with records over five days and checks the history page: day headers
 * and rows newest first, a row opening in a new tab, rows kept across an activity restart, and a
 * reload when the loader's content changes. The tall screen qualifier gives the RecyclerView room
 * to lay out every row as a child, so rows are counted and read as views.
 */
package com.selvitro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.selvitro.browser.history.HistoryDB;
import com.selvitro.browser.history.HistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The history page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HistoryTest {
    private static final long HOUR = 3600_000L;

    @Test
    public void historyGroupsPagesByDayNewestFirstAndOpensThemInNewTabs() {
        ActivityController<MainActivity> c = Host.start(false);
        MainActivity a = c.get();
        Calendar midnight = Calendar.getInstance();
        // Midnight of the current local day; every record time below is an offset from it.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        HistoryDB db = a.getHistoryDBInstance();
        // today - 96h + 10h is 10:00 four days back, which equals today - 86h, the value its
        // header is formatted from.
        db.addRecord("http://www.older.org/", "Older", today - 96 * HOUR + 10 * HOUR);
        // Both third.org records fall three days back, B at 9:00 and A at 10:00, so A lists first
        // under one shared date header.
        db.addRecord("http://www.third.org/b", "Third B", today - 72 * HOUR + 9 * HOUR);
        db.addRecord("http://www.third.org/a", "Third A", today - 72 * HOUR + 10 * HOUR);
        // Noon the day before, listed under the Yesterday header instead of a date.
        db.addRecord("http://www.yesterday.org/", "Yesterday", today - 12 * HOUR);
        db.addRecord("http://www.first.org/", "First", today + HOUR);
        db.addRecord("http://www.second.org/", "Second", today + 2 * HOUR);

        Host.pick(a, R.id.menu_show_history);
        assertTrue(Host.shown(a) instanceof HistoryFragment);
        // The counter reads 2 with the history page open, and 3 once a row opens in a new tab.
        assertEquals("2", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
        RecyclerView list = a.findViewById(R.id.history_list);
        // Four day headers plus six page rows make ten children; the rows arrive after the
        // loader's background query, so the test waits for them.
        Host.settle(() -> list.getChildCount() == 10);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals(Arrays.asList("Today", "http://www.second.org/", "http://www.first.org/",
                "Yesterday", "http://www.yesterday.org/",
                day.format(today - 72 * HOUR + 10 * HOUR), "http://www.third.org/a", "http://www.third.org/b",
                day.format(today - 86 * HOUR), "http://www.older.org/"), texts(list));

        // Child 4 is the yesterday.org row: it follows the Today header, two rows and the
        // Yesterday header.
        list.getChildAt(4).performClick();
        Tab tab = (Tab) Host.shown(a);
        assertEquals("http://www.yesterday.org/", shadowOf(tab.getWebView()).getLastLoadedUrl());
        assertEquals("3", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());

        // back from the home screen, the hidden history page keeps its rows
        c.pause().stop().restart().start().resume();
        Host.pick(a, R.id.menu_show_history);
        assertEquals(10, list.getChildCount());
        assertTrue(Host.shown(a) instanceof HistoryFragment);
        // Index 1 is the history page's tab, between the first tab and the one the row opened,
        // chosen again by the pick.
        assertEquals(1, a.getCurrentTabIndex());
        assertEquals("3", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());

        // the loader hands in a new cursor: its rows get their day headers again
        db.addRecord("http://www.fourth.org/", "Fourth", today + 3 * HOUR);
        ((HistoryFragment) Host.shown(a)).getLoaderManager().getLoader(0).onContentChanged();
        // The item count, not the child count, is checked: the earlier ten plus fourth.org, which
        // joins the existing Today header.
        Host.settle(() -> list.getAdapter().getItemCount() == 11);
    }

    /** Day headers' text, and each page row's URL. */
    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView url = list.getChildAt(i).findViewById(R.id.history_item_url);
            // A child without the URL view is a day header, and the header itself is the TextView.
            texts.add((url != null ? url : (TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
