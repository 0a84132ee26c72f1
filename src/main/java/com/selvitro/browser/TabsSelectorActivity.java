/*
 * Shows the open tabs as an overlapping cover-flow pager of screenshots and titles, and returns
 * the user's choice to the calling activity through setResult. The incoming tab names also serve
 * as screenshot file names in MainActivity's screenshot directory. Closing a page's tab removes
 * its bitmap, name and file, and adds the name to mRemoved. Adding, selecting, pressing back, and
 * closing the last tab each finish the activity, and each reports the removed names whenever there
 * are any.
 */
package com.selvitro.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.crosswall.lib.coverflow.CoverFlow;
import me.crosswall.lib.coverflow.core.PagerContainer;

/**
 * Activity for tabs selecting
 * Display list of currently open tabs
 */
public class TabsSelectorActivity extends AppCompatActivity implements OverlapTabFragment.OnTabActionListerner {

    public static final String TAB_POSITION_KEY = "tab_position";
    /**
     * The result code tells the caller which exit was taken: add, select, or close.
     */
    public static final int RESULT_CODE_ADD_TAB = 200;
    public static final int RESULT_CODE_SELECT_TAB = 210;
    public static final int RESULT_CODE_CLOSE_TAB = 220;
    public static final String TABS_REMOVED_KEY= "tabs_removed";
    public static final String TABS_TITLE_KEY = "tabs_title";
    public static final String TABS_NAME_KEY = "tabs_name";
    /**
     * Pager container
     */
    private PagerContainer mContainer;

    /**
     * Index-aligned with mTabs; a null entry means that tab has no usable screenshot.
     */
    private List<Bitmap> mScreenShorts = new ArrayList<>();
    private ArrayList<String> mTabs;
    private int mCurrentTab = 0;
    /**
     * Names of tabs closed during this visit, returned to the caller.
     */
    private ArrayList<String> mRemoved = new ArrayList<>();
    private HashMap<String, String>  mTabTitles = new HashMap<>();

    private void addNewTab() {
        // The page on screen when the button is tapped is reported as the position.
        mCurrentTab = mContainer.getViewPager().getCurrentItem();
        Intent result = new Intent();
        result.putExtra(TAB_POSITION_KEY, mCurrentTab);
        if (mRemoved.size() > 0) {
            result.putExtra(TABS_REMOVED_KEY, mRemoved);
        }
        setResult(RESULT_CODE_ADD_TAB, result);
        finish();
    }

    private void loadScreenShorts() {
        File screenshortDir = new File(getFilesDir(), MainActivity.SCREENSHOT_DIR_NAME);
        // The adapter pairs mScreenShorts and mTabs by index, so each tab gets one entry: its
        // screenshot, or null where the file is missing or unreadable, and its page keeps the
        // default cover.
        for (int i = 0; i < mTabs.size(); i++) {
            File file = new File(screenshortDir, mTabs.get(i));
            Bitmap screenshort = null;
            if (file.exists()) {
                screenshort = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            mScreenShorts.add(screenshort);
        }
    }

    private void removeScreenShot(String tabName) {
        File screenshortDir = new File(getFilesDir(), MainActivity.SCREENSHOT_DIR_NAME);
        File file = new File(screenshortDir, tabName);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onBackPressed() {
        // When nothing was removed no result is set, so the caller gets the default cancelled
        // result.
        if (mRemoved.size() > 0) {
            Intent result = new Intent();
            result.putExtra(TABS_REMOVED_KEY, mRemoved);
            result.putExtra(TAB_POSITION_KEY, mCurrentTab);
            setResult(RESULT_CODE_CLOSE_TAB, result);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_selector);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Each name is also the screenshot file name read by loadScreenShorts.
            mTabs = extras.getStringArrayList(TABS_NAME_KEY);
            mCurrentTab = extras.getInt(TAB_POSITION_KEY, 0);
            mTabTitles = (HashMap<String, String>) extras.getSerializable(TABS_TITLE_KEY);
            // the titles are optional: without them every page gets the default title
            if (mTabTitles == null)
                mTabTitles = new HashMap<>();
        }
        loadScreenShorts();
        mContainer = (PagerContainer) findViewById(R.id.pager_container);
        mContainer.setOverlapEnabled(true);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, on a 1920 px tall display the container is 1280 px and the pager is 1280 −
        // 192 = 1088 px.
        mContainer.getLayoutParams().height = metrics.heightPixels * 2 / 3;
        // View pager with list of tabs
        ViewPager pager = mContainer.getViewPager();
        pager.getLayoutParams().height = metrics.heightPixels * 2 / 3 - metrics.heightPixels / 10;

        PagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        // The offscreen limit equals the page count, so every tab page stays created.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);

        new CoverFlow.Builder()
                .with(pager)
                .scale(0.3f)
                .pagerMargin(getResources().getDimensionPixelSize(R.dimen.overlap_pager_margin))
                .spaceSize(0f)
                .build();

        // raise the first tab above the others, then scroll to the current tab
        pager.post(new Runnable() {
            @Override
            public void run() {
                ViewPager pager = mContainer.getViewPager();
                // instantiateItem returns the page fragment for position 0, which the pager
                // already created by the time this posted runnable runs, so its view exists.
                Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, 0);

                ViewCompat.setElevation(fragment.getView(), 8);
              pager.setCurrentItem(mCurrentTab);
            }
        });

        /* AddTabBtn*/
        TextView addTabBtn = (TextView) findViewById(R.id.addTabBtn);
        addTabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTab();
            }
        });
    }

    @Override
    public void tabClosedAction(int tabPosition) {

        // For example, with three tabs, closing index 2 moves to index 1. Closing index 0 stays at
        // 0, which the next tab now occupies.
        if (tabPosition == (mTabs.size() -1)) {// tab for the tab +1 doesn't exists
            mCurrentTab = mTabs.size() - 2;
        } else {
            mCurrentTab = tabPosition;
        }
        // Both lists must shrink before notifyDataSetChanged so the adapter's count and positions
        // match.
        Bitmap removedScreenShort = mScreenShorts.remove(tabPosition);
        if (removedScreenShort != null)
            removedScreenShort.recycle();
        String removedTabName = mTabs.remove(tabPosition);
        mContainer.getViewPager().getAdapter().notifyDataSetChanged();
        removeScreenShot(removedTabName);
        mRemoved.add(removedTabName);
        // Closing the last tab always finishes, with the removed names and the close code.
        if (mTabs.size() == 0) {
            Intent intent = new Intent();
            intent.putExtra(TABS_REMOVED_KEY, mRemoved);
            setResult(RESULT_CODE_CLOSE_TAB, intent);
            finish();
        }
    }

    @Override
    public void tabSelectedAction(int tabPosition) {
        Intent intent = new Intent();
        // The position indexes the tab list as it stands after this visit's removals.
        intent.putExtra(TAB_POSITION_KEY, tabPosition);
        if (mRemoved.size() > 0) {
            intent.putExtra(TABS_REMOVED_KEY, mRemoved);
        }
        setResult(RESULT_CODE_SELECT_TAB, intent);
        finish();
    }

    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {

            // The count comes from the screenshot list, which always has one entry per tab name.
            return mScreenShorts.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Titles are keyed by tab name; a missing or empty title falls back to the default.
            String title = mTabTitles.get(mTabs.get(position));
            if (title == null || title.isEmpty()) {
                title = getString(R.string.tab_default_title);
            }

            return OverlapTabFragment.newInstance(position, mScreenShorts.get(position), title,
                    TabsSelectorActivity.this);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are fragments, never in the bitmap list (null entries included), so this
            // always returns POSITION_NONE and notifyDataSetChanged rebuilds every page.
            int index = mScreenShorts.indexOf(object);

            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }
    }


}
