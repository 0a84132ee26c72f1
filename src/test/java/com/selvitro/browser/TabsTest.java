/*
 * Drives MainActivity as a user would. enter() types into the URL bar, fires the Done action and
 * returns the fragment then shown as a Tab. Page events are fed straight into the WebView's client
 * and chrome client through Robolectric shadows. The tests read back the URL bar, progress bar,
 * tab counter, the selector's intent extras, the screenshot directory and the history rows from
 * historyUrls().
 */
package com.selvitro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvitro.browser.history.HistoryDB;
import com.selvitro.browser.startpage.StartPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The URL bar, page events, back, new tab and close tabs, rotation, and the tab manager's loading calls. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    @Test
    public void urlBarCompletesAddressesSearchesTextAndSwapsTheStartPage() {
        MainActivity a = Host.start(false).get();
        // The start page turns into a Tab without adding one, so the counter stays at 1.
        Tab tab = enter(a, "example.com");
        assertEquals("1", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
        assertEquals("http://www.example.com", shadowOf(tab.getWebView()).getLastLoadedUrl());

        assertSame(tab, enter(a, "www.example.org/news"));
        assertEquals("http://www.example.org/news", shadowOf(tab.getWebView()).getLastLoadedUrl());
        enter(a, "https://example.net/a");
        assertEquals("https://example.net/a", shadowOf(tab.getWebView()).getLastLoadedUrl());
        enter(a, "mail.example.com/inbox");
        assertEquals("http://mail.example.com/inbox", shadowOf(tab.getWebView()).getLastLoadedUrl());
        // Text with spaces goes to a Google search, with the space as %20 and & as %26.
        enter(a, "fish & chips");
        assertEquals("https://www.google.com/search?q=fish%20%26%20chips", shadowOf(tab.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void pageEventsUpdateTheBarProgressTitleAndHistory() {
        MainActivity a = Host.start(false).get();
        Tab tab = enter(a, "example.com");
        WebView web = tab.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ProgressBar progress = a.findViewById(R.id.loadingProgress);

        // The client callbacks are called directly, in the order a WebView would make them.
        client.onPageStarted(web, "http://www.example.com/", null);
        assertTrue(a.isTabLoading());
        assertEquals("http://www.example.com/", ((EditText) a.findViewById(R.id.urlEditor)).getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        chrome.onReceivedTitle(web, "Example Domain");
        // a redirect: the first page's finish is not a page of its own
        client.shouldOverrideUrlLoading(web, "http://www.example.com/home");
        client.onPageFinished(web, "http://www.example.com/");
        assertTrue(a.isTabLoading());
        // Only the final URL's finish ends loading, hides the progress bar, fills the bar and
        // lands in history, as its single entry.
        client.onPageFinished(web, "http://www.example.com/home");
        assertFalse(a.isTabLoading());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("http://www.example.com/home", ((EditText) a.findViewById(R.id.urlEditor)).getText().toString());
        assertEquals(java.util.Collections.singletonList("http://www.example.com/home"), historyUrls(a));
        a.stopTabLoading();

        // The counter opens the selector, whose tabs_title carries the title received above.
        Host.layOutTab(a);
        a.findViewById(R.id.tabControl).performClick();
        Intent toSelector = shadowOf(a).getNextStartedActivity();
        HashMap<?, ?> titles = (HashMap<?, ?>) toSelector.getSerializableExtra("tabs_title");
        assertTrue(titles.containsValue("Example Domain"));
    }

    @Test
    public void backGoesBackInTheTabElseLeaves() {
        MainActivity a = Host.start(false).get();
        Tab tab = enter(a, "example.com");
        // With back history, back goes back inside the WebView and the activity stays.
        shadowOf(tab.getWebView()).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(tab.getWebView()).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // On the new start-page tab, back leaves the activity.
        Host.pick(a, R.id.menu_new_tab);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void newTabAndCloseTabsSaveTheLeavingTabFirst() {
        MainActivity a = Host.start(false).get();
        File shots = new File(a.getFilesDir(), MainActivity.SCREENSHOT_DIR_NAME);
        Tab tab = enter(a, "example.com");
        // Opening a new tab hides the leaving tab and saves one screenshot of it.
        Host.pick(a, R.id.menu_new_tab);
        assertEquals("2", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
        assertTrue(Host.shown(a) instanceof StartPageFragment);
        assertTrue(tab.isHidden());
        assertEquals(1, shots.list().length);

        // Close tabs removes every tab, leaving one start page as the only fragment.
        Host.pick(a, R.id.menu_close_tabs);
        assertEquals("1", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
        assertFalse(tab.isAdded());
        assertTrue(Host.shown(a) instanceof StartPageFragment);
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void rotationKeepsTabsTitlesIndexAndTheWebView() {
        ActivityController<MainActivity> c = Host.start(false);
        Tab tab = enter(c.get(), "example.com");
        WebView web = tab.getWebView();
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Example Domain");
        // The new tab is a start page at index 1, and openUrl with true puts example.org after it
        // at index 2.
        Host.pick(c.get(), R.id.menu_new_tab);
        c.get().openUrl("example.org", true);
        assertEquals(2, c.get().getCurrentTabIndex());

        // recreate keeps the same Tab and WebView objects, along with the count, index and titles.
        MainActivity rotated = c.recreate().get();
        assertEquals(3, rotated.getTabsCount());
        assertEquals(2, rotated.getCurrentTabIndex());
        assertEquals("3", ((TextView) rotated.findViewById(R.id.tabControl)).getText().toString());
        assertSame(web, tab.getWebView());
        assertTrue(rotated.getSupportFragmentManager().getFragments().contains(tab));
        Host.layOutTab(rotated);
        rotated.findViewById(R.id.tabControl).performClick();
        HashMap<?, ?> titles = (HashMap<?, ?>) shadowOf(rotated).getNextStartedActivity().getSerializableExtra("tabs_title");
        assertTrue(titles.containsValue("Example Domain"));

        // the process was killed in the background: the restored Tab sets up a new WebView
        Bundle state = new Bundle();
        // A fresh activity built from the saved Bundle imitates a process restart. The current Tab
        // returns with a new WebView, a client set on it, and its address reloaded.
        c.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        WebView renewed = ((Tab) Host.shown(restored)).getWebView();
        assertNotSame(web, renewed);
        assertNotNull(shadowOf(renewed).getWebViewClient());
        assertEquals("http://www.example.org", shadowOf(renewed).getLastLoadedUrl());
    }

    /**
     * Host.shown is cast to Tab, so a caller gets a ClassCastException if anything else is shown.
     */
    static Tab enter(MainActivity a, String text) {
        EditText bar = a.findViewById(R.id.urlEditor);
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return (Tab) Host.shown(a);
    }

    static List<String> historyUrls(MainActivity a) {
        List<String> urls = new ArrayList<>();
        // Reads the URL column of every history row; try-with-resources closes the cursor
        // afterwards.
        try (Cursor rows = a.getHistoryDBInstance().getAllData()) {
            while (rows.moveToNext())
                urls.add(rows.getString(rows.getColumnIndexOrThrow(HistoryDB.HistoryEntry.COLUMN_NAME_URL)));
        }
        return urls;
    }
}
