/*
 * Tests a Tab's web-page context menu without a real long press: contextMenu plants a hit-test
 * result on Robolectric's WebView and has the Tab build the menu, and choose dispatches an item
 * through the activity and idles the main looper. The tests check which items show for a link and
 * for an image, copying and opening links, opening images, and saving images through
 * DownloadManager once storage permission is granted.
 */
package com.selvitro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The web page's context menu. */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
    @Test
    public void onALinkOpensItInANewTabOrCopiesIt() {
        MainActivity a = Host.start(false).get();
        Tab tab = TabsTest.enter(a, "example.com");
        Menu menu = contextMenu(tab, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://www.example.org/page");
        // Items are checked by position: for a link the first two show and the next two are
        // hidden, and an image flips this.
        assertVisible(menu, true, true, false, false);

        choose(a, menu, R.id.id_copy_url);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.example.org/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Gives the shown tab's WebView real bounds before the switch to a new tab, as
        // Host.layOutTab explains.
        Host.layOutTab(a);
        choose(a, menu, R.id.id_open_in_new_tab);
        Tab opened = (Tab) Host.shown(a);
        assertNotSame(tab, opened);
        assertEquals(2, a.getTabsCount());
        assertEquals("http://www.example.org/page", shadowOf(opened.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void onAnImageOpensItOrSavesItOnceStorageIsAllowed() {
        // Host.start grants only phone-state and account permissions, so storage is still asked
        // for on save.
        MainActivity a = Host.start(true).get();
        Tab tab = TabsTest.enter(a, "example.com");
        Menu menu = contextMenu(tab, WebView.HitTestResult.IMAGE_TYPE, "http://www.example.org/cat.png");
        assertVisible(menu, false, false, true, true);

        choose(a, menu, R.id.id_save_image);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        Host.answerPermissions(a, PackageManager.PERMISSION_DENIED);
        // A refusal leaves the tab's cancel dialog up and queues no download.
        assertNotNull(tab.getFragmentManager().findFragmentByTag("cancel_dlg"));
        DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // The second save asks again; granting it queues exactly one request, for the image's URL.
        choose(a, menu, R.id.id_save_image);
        Host.answerPermissions(a, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://www.example.org/cat.png", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // refused once more, then allowed in the settings: the next save downloads at once
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(a, menu, R.id.id_save_image);
        Host.answerPermissions(a, PackageManager.PERMISSION_DENIED);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No permission answer follows this save: the download has to start without a new request.
        choose(a, menu, R.id.id_save_image);
        assertEquals(2, shadowOf(downloads).getRequestCount());

        Host.layOutTab(a);
        choose(a, menu, R.id.id_open_image);
        assertEquals("http://www.example.org/cat.png", shadowOf(((Tab) Host.shown(a)).getWebView()).getLastLoadedUrl());

        // an image inlined as a data URI is not for DownloadManager
        Tab shown = (Tab) Host.shown(a);
        // Built on the tab that open-image just loaded; the unchanged count of two is the check.
        choose(a, contextMenu(shown, WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo="), R.id.id_save_image);
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    /** A long press on the page: the fragment builds the menu for what is under the finger. */
    private static Menu contextMenu(Tab tab, int type, String extra) {
        WebView web = tab.getWebView();
        // The shadow WebView reports this type and extra as its hit-test result; the menu info is
        // null since there is no real press.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        ContextMenuBuilder menu = new ContextMenuBuilder(tab.getActivity());
        tab.onCreateContextMenu(menu, web, null);
        return menu;
    }

    private static void choose(MainActivity a, Menu menu, int itemId) {
        // Goes through the activity's own menu dispatch, as a real selection does, then idles so
        // posted work runs.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(itemId));
        Host.idle();
    }

    private static void assertVisible(Menu menu, boolean... visible) {
        // Only the first visible.length items are checked, and the label names the index that
        // failed.
        for (int i = 0; i < visible.length; i++)
            assertEquals("item " + i, visible[i], menu.getItem(i).isVisible());
    }
}
