/*
 * Exercises TabsSelectorActivity through its intent: tabs_name lists the tab tags, tab_position
 * names the current tab and tabs_title maps tags to titles. The selector answers with a result
 * code, a tab_position and the tabs_removed tags. Each tag's screenshot is written under the shots
 * directory before launch, 10 plus its position pixels wide. This lets page() find a tab's page by
 * its cover width, whatever order the fragments come in. The last test drives MainActivity.
 * answer() opens the selector from the tab counter, delivers a result while the activity is
 * stopped and then resumes it. tags() reads the resulting tab list back.
 */
package com.selvitro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** The tabs selector, and MainActivity applying its answers. */
@RunWith(RobolectricTestRunner.class)
public class TabsSelectorTest {
    /**
     * Directory under the app's files holding one screenshot per tab, named by the tab's tag; the
     * selector's covers come from these files.
     */
    private final File shots = new File(RuntimeEnvironment.getApplication().getFilesDir(), "screenshorts");

    @Test
    public void coversShowScreenshotsAndTitlesAndATapSelectsAfterTurningThePhone() throws IOException {
        // Three tabs, current position 1, and only t0 has a title.
        ActivityController<TabsSelectorActivity> c = selector("t0", "t1", "t2");
        TabsSelectorActivity s = c.get();
        ViewPager pager = ((me.crosswall.lib.coverflow.core.PagerContainer) s.findViewById(R.id.pager_container)).getViewPager();
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens on the tab_position given in the intent.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("First", title(page(s, 0)));
        // A tab with no entry in tabs_title shows "New tab".
        assertEquals("New tab", title(page(s, 2)));

        // Swapping screenWidthDp and screenHeightDp together with the landscape orientation
        // imitates turning the phone. configurationChange can hand back a recreated activity, so s
        // is taken from it again.
        Configuration turned = new Configuration(s.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = s.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = s.getResources().getConfiguration().screenWidthDp;
        s = c.configurationChange(turned).get();
        page(s, 2).getView().findViewById(R.id.image_cover).performClick();
        assertTrue(s.isFinishing());
        assertEquals(TabsSelectorActivity.RESULT_CODE_SELECT_TAB, shadowOf(s).getResultCode());
        // Tapping the cover of tab 2 (the 12-pixel one) answers with that position and finishes
        // the selector.
        assertEquals(2, shadowOf(s).getResultIntent().getIntExtra("tab_position", -1));
    }

    @Test
    public void closingDeletesTheScreenshotAndBackOrAddReportsRemovals() throws IOException {
        TabsSelectorActivity s = selector("t0", "t1", "t2").get();
        // t0 is closed while the selector sits on t1.
        page(s, 0).getView().findViewById(R.id.closeTabBtn).performClick();
        // Host.idle runs before the file check, so the deletion set off by the close has had its
        // turn.
        Host.idle();
        assertFalse(new File(shots, "t0").exists());
        assertEquals("New tab", title(page(s, 1)));
        s.onBackPressed();
        assertEquals(TabsSelectorActivity.RESULT_CODE_CLOSE_TAB, shadowOf(s).getResultCode());
        assertEquals(Collections.singletonList("t0"), shadowOf(s).getResultIntent().getStringArrayListExtra("tabs_removed"));
        // The selector opened on position 1; with t0 gone before it, the answer reports 0.
        assertEquals(0, shadowOf(s).getResultIntent().getIntExtra("tab_position", -1));

        TabsSelectorActivity added = selector("t0", "t1", "t2").get();
        page(added, 2).getView().findViewById(R.id.closeTabBtn).performClick();
        Host.idle();
        // Adding after closing t2 reports that removal along with RESULT_CODE_ADD_TAB, and the
        // position stays 1.
        added.findViewById(R.id.addTabBtn).performClick();
        assertEquals(TabsSelectorActivity.RESULT_CODE_ADD_TAB, shadowOf(added).getResultCode());
        assertEquals(Collections.singletonList("t2"), shadowOf(added).getResultIntent().getStringArrayListExtra("tabs_removed"));
        assertEquals(1, shadowOf(added).getResultIntent().getIntExtra("tab_position", -1));

        TabsSelectorActivity last = selector("t0").get();
        page(last, 0).getView().findViewById(R.id.closeTabBtn).performClick();
        // Closing the only tab ends the selector at once, with no tab_position since no tab is
        // left.
        assertTrue(last.isFinishing());
        assertEquals(TabsSelectorActivity.RESULT_CODE_CLOSE_TAB, shadowOf(last).getResultCode());
        assertFalse(shadowOf(last).getResultIntent().hasExtra("tab_position"));
    }

    @Test
    public void tabsWithoutScreenshotOrTitlesKeepTheirPlacesAndPagesOutliveTheProcess() throws IOException {
        // u0 has no screenshot and u1 gets an 11-pixel one, so u1 is page 1; the intent carries
        // neither tab_position nor titles.
        shots.mkdirs();
        new File(shots, "u0").delete();
        shot("u1", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabsSelectorActivity.class)
                .putStringArrayListExtra("tabs_name", new ArrayList<>(Arrays.asList("u0", "u1")));
        TabsSelectorActivity s = Robolectric.buildActivity(TabsSelectorActivity.class, intent).setup().get();
        Host.idle();
        // u1 has no title, so it shows "New tab".
        assertEquals("New tab", title(page(s, 1)));
        page(s, 1).getView().findViewById(R.id.closeTabBtn).performClick();
        s.onBackPressed();
        assertEquals(Collections.singletonList("u1"), shadowOf(s).getResultIntent().getStringArrayListExtra("tabs_removed"));

        // the pages come back from the saved state with their titles, and a tap still answers
        ActivityController<TabsSelectorActivity> c = selector("t0", "t1", "t2");
        // recreate rebuilds the selector from its saved state. Here the page is found by its title
        // over every restored fragment rather than through page().
        s = c.recreate().get();
        Host.idle();
        for (Fragment f : s.getSupportFragmentManager().getFragments())
            if (title(f).equals("First"))
                f.getView().findViewById(R.id.image_cover).performClick();
        assertEquals(TabsSelectorActivity.RESULT_CODE_SELECT_TAB, shadowOf(s).getResultCode());
        // t0 was given at position 0.
        assertEquals(0, shadowOf(s).getResultIntent().getIntExtra("tab_position", -1));
    }

    @Test
    public void mainActivityAppliesEachAnswerWhenItResumes() {
        ActivityController<MainActivity> c = Host.start(false);
        MainActivity a = c.get();
        // Two new tabs make three, with the last one current at index 2; tags keeps their tags in
        // that order.
        Host.pick(a, R.id.menu_new_tab);
        Host.pick(a, R.id.menu_new_tab);
        ArrayList<String> tags = tags(a);
        assertEquals(2, a.getCurrentTabIndex());

        // Code 210 with position 0 switches to tab 0 and shows its fragment.
        answer(c, 210, 0, null);
        assertEquals(0, a.getCurrentTabIndex());
        assertSame(a.getSupportFragmentManager().findFragmentByTag(tags.get(0)), Host.shown(a));

        // a link opened in a new tab goes right after the current tab
        a.openUrl("www.example.org", true);
        // The link's tab goes in at index 1 and becomes current, pushing the old tab 1 to index 2.
        assertEquals(1, a.getCurrentTabIndex());
        assertEquals(tags.get(1), tags(a).get(2));

        // Code 200 adds a fifth tab between t0 and the old tab 1, which moves to index 3; the
        // current index is 1.
        answer(c, 200, 0, null);
        assertEquals(5, a.getTabsCount());
        assertEquals(1, a.getCurrentTabIndex());
        assertEquals(Arrays.asList(tags.get(0), tags.get(1)), Arrays.asList(tags(a).get(0), tags(a).get(3)));

        // Code 220 with the first two tags removed leaves three tabs. Position 1 is then the old
        // tab 1, and its fragment is shown.
        answer(c, 220, 1, new ArrayList<>(tags(a).subList(0, 2)));
        assertEquals(3, a.getTabsCount());
        assertEquals(1, a.getCurrentTabIndex());
        assertEquals(tags.get(1), tags(a).get(1));
        assertSame(a.getSupportFragmentManager().findFragmentByTag(tags.get(1)), Host.shown(a));

        // Removing every tag leaves a single start-page tab, and the counter shows 1.
        answer(c, 220, 0, tags(a));
        assertEquals(1, a.getTabsCount());
        assertEquals("1", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
        assertTrue(Host.shown(a) instanceof com.selvitro.browser.startpage.StartPageFragment);
    }

    /** The selector's answer arrives while MainActivity is away, and is applied as it resumes. */
    private static void answer(ActivityController<MainActivity> c, int code, int position, ArrayList<String> removed) {
        MainActivity a = c.get();
        // The tab is laid out before the counter is clicked; the click starts the selector for a
        // result, whose request intent is needed to deliver the answer.
        Host.layOutTab(a);
        a.findViewById(R.id.tabControl).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("tab_position", position);
        if (removed != null)
            result.putExtra("tabs_removed", removed);
        int before = a.getTabsCount();
        // The result arrives while the activity is stopped. The unchanged count shows it is held
        // until the resume below applies it.
        c.pause().stop();
        shadowOf(a).receiveResult(request, code, result);
        assertEquals(before, a.getTabsCount());
        c.restart().start().resume();
        Host.idle();
    }

    private static ArrayList<String> tags(MainActivity a) {
        Host.layOutTab(a);
        a.findViewById(R.id.tabControl).performClick();
        // The counter hands the selector the tags in tab order under tabs_name; the new ArrayList
        // copies them.
        return new ArrayList<>(shadowOf(a).getNextStartedActivity().getStringArrayListExtra("tabs_name"));
    }

    /** Tab i's screenshot is 10 + i pixels wide, which tells its page apart. */
    private ActivityController<TabsSelectorActivity> selector(String... tags) throws IOException {
        shots.mkdirs();
        for (int i = 0; i < tags.length; i++)
            shot(tags[i], i);
        HashMap<String, String> titles = new HashMap<>();
        // Only the first tag gets a title, "First"; the others show "New tab".
        titles.put(tags[0], "First");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabsSelectorActivity.class)
                .putStringArrayListExtra("tabs_name", new ArrayList<>(Arrays.asList(tags)))
                .putExtra("tab_position", 1)
                .putExtra("tabs_title", titles);
        // setup takes the selector through create, start and resume, and Host.idle then lets its
        // pages fill in.
        ActivityController<TabsSelectorActivity> c = Robolectric.buildActivity(TabsSelectorActivity.class, intent).setup();
        Host.idle();
        return c;
    }

    private void shot(String tag, int position) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(shots, tag))) {
            // JPEG keeps the pixel dimensions, so the width 10 + position survives the encoding;
            // the height is fixed at 20.
            Bitmap.createBitmap(10 + position, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    private static Fragment page(TabsSelectorActivity s, int position) {
        for (Fragment f : s.getSupportFragmentManager().getFragments()) {
            ImageView cover = f.getView().findViewById(R.id.image_cover);
            // Every page's cover is cast to BitmapDrawable, and the first page whose bitmap width
            // matches is returned.
            if (((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 10 + position)
                return f;
        }
        // No cover of the wanted width means no page for that position.
        throw new AssertionError("no page " + position);
    }

    private static String title(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.tab_title)).getText().toString();
    }
}
