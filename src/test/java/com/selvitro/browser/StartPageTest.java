package com.selvitro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 2: the start page's bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
    @Test
    public void bookmarksFillTheGridWithCachedIconsAndOpenInTheTab() {
        MainActivity a = Host.start(false).get();
        RecyclerView grid = a.findViewById(R.id.quick_start_grid);
        File cache = new File(a.getFilesDir(), "bookmarks");
        Host.settle(() -> grid.getChildCount() == 6 && new File(cache, "News").length() > 0);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView item = (TextView) grid.getChildAt(i);
            titles.add(item.getText().toString());
            assertNotNull(item.getCompoundDrawables()[1]);
        }
        assertEquals(Arrays.asList("Wikipedia", "Maps", "Books", "Archive", "Weather", "News"), titles);
        Host.settle(() -> new File(cache, "Wikipedia").length() > 0);

        grid.getChildAt(1).performClick();
        Tab tab = (Tab) Host.shown(a);
        assertEquals("http://www.openstreetmap.org", shadowOf(tab.getWebView()).getLastLoadedUrl());
        assertEquals("1", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
    }
}
