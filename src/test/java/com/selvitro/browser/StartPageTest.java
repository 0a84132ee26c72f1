/*
 * Launches MainActivity twice against the same files directory. The first launch waits for six
 * bookmarks and taps one before its icon has loaded. It checks that the tab opens that address,
 * then waits for six icon files under bookmarks. The second launch must fill the grid from those
 * files, with titles in a fixed order, and open its first bookmark's address.
 */
package com.selvitro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start page's bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
    @Test
    public void bookmarksFillTheGridWithCachedIconsAndOpenInTheTab() {
        MainActivity a = Host.start(false).get();
        RecyclerView grid = a.findViewById(R.id.quick_start_grid);
        Host.settle(() -> grid.getChildCount() == 6);
        // a tap before the icons arrive: they still land, in the icon cache
        grid.getChildAt(1).performClick();
        // The tap turned the start page into a Tab, and the counter stays at one.
        Tab tab = (Tab) Host.shown(a);
        assertEquals("http://www.openstreetmap.org", shadowOf(tab.getWebView()).getLastLoadedUrl());
        assertEquals("1", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
        File cache = new File(a.getFilesDir(), "bookmarks");
        Host.settle(() -> cache.list().length == 6);

        MainActivity next = Host.start(false).get();
        RecyclerView cached = next.findViewById(R.id.quick_start_grid);
        Host.settle(() -> cached.getChildCount() == 6);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cached.getChildCount(); i++) {
            TextView item = (TextView) cached.getChildAt(i);
            titles.add(item.getText().toString());
            // Index 1 is the top drawable; a BitmapDrawable there shows each item got its icon on
            // this launch.
            assertTrue(item.getCompoundDrawables()[1] instanceof BitmapDrawable);
        }
        assertEquals(Arrays.asList("Wikipedia", "Maps", "Books", "Archive", "Weather", "News"), titles);
        cached.getChildAt(0).performClick();
        assertEquals("http://www.wikipedia.org", shadowOf(((Tab) Host.shown(next)).getWebView()).getLastLoadedUrl());
    }
}
