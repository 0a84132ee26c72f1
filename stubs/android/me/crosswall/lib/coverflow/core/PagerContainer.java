// Replacement for the cover-flow library's container (not served): a layout that holds the
// ViewPager given as its child and lets the neighbouring pages show beside the current one.
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PagerContainer extends FrameLayout {
    private ViewPager mPager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = (ViewPager) getChildAt(0);
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    /** Overlapping pages are drawn outside the pager's own bounds. */
    public void setOverlapEnabled(boolean overlap) {
        setClipChildren(!overlap);
        mPager.setClipChildren(!overlap);
    }
}
