// Replacement for the cover-flow library's builder (not served): sets the pager's page margin and a
// page transformer that shrinks the pages by the given scale as they move away from the centre.
package me.crosswall.lib.coverflow;

import android.support.v4.view.ViewPager;

public class CoverFlow {
    public static class Builder {
        private ViewPager mPager;
        private float mScale;
        private float mMargin;
        private float mSpace;

        public Builder with(ViewPager pager) {
            mPager = pager;
            return this;
        }

        public Builder scale(float scale) {
            mScale = scale;
            return this;
        }

        public Builder pagerMargin(float margin) {
            mMargin = margin;
            return this;
        }

        /** How far each page is drawn towards the centre, in pixels per page. */
        public Builder spaceSize(float space) {
            mSpace = space;
            return this;
        }

        public void build() {
            final float scale = mScale;
            final float space = mSpace;
            mPager.setPageMargin((int) mMargin);
            mPager.setPageTransformer(false, (page, position) -> {
                float factor = 1 - scale * Math.min(1f, Math.abs(position));
                page.setScaleX(factor);
                page.setScaleY(factor);
                page.setTranslationX(-space * position);
            });
        }
    }
}
