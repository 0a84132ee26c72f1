package com.selvitro.browser;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fragment showing a tab cover with its title
 */
public class OverlapTabFragment extends Fragment {

    private Bitmap mScreenShort; //cover
    private OnTabActionListerner mTabActionListener;
    private int mPosition;
    private String mTitle;

    /**
     * @param position            Position of the tab
     * @param screenShort         Screen shot of tab - cover
     * @param title               Title of the page
     * @param tabActionTabListerner Listener which handles tab selection and closing
     * @return Fragment
     */
    public static OverlapTabFragment newInstance(int position, Bitmap screenShort, String title, OnTabActionListerner tabActionTabListerner) {
        // Values are kept in fields, not an arguments Bundle. A fragment re-created by the
        // framework therefore has them unset.
        OverlapTabFragment f = new OverlapTabFragment();
        f.mScreenShort = screenShort;
        f.mTabActionListener = tabActionTabListerner;
        f.mPosition = position;
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.item_overlap_cover, container, false);

        //Control the card view size depends on screen resolution
        View cardView = v.findViewById(R.id.cardview);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The card is a third of the screen in each direction, e.g. 1080x1920 gives 360x640.
        cardView.getLayoutParams().width = metrics.widthPixels / 3;
        cardView.getLayoutParams().height = metrics.heightPixels / 3;

        ((TextView) v.findViewById(R.id.tab_title)).setText(mTitle);
        ImageView coverImage = (ImageView) v.findViewById(R.id.image_cover);
        // With no screenshot the layout's default image stays.
        if (mScreenShort != null)
            coverImage.setImageBitmap(mScreenShort);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position given to newInstance. It is not updated if other tabs are
                // closed.
                mTabActionListener.tabSelectedAction(mPosition);
            }
        });
        v.findViewById(R.id.closeTabBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTabActionListener.tabClosedAction(mPosition);
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        // Releases the bitmap and listener so the destroyed fragment no longer holds references to
        // them.
        mScreenShort = null;
        mTabActionListener = null;
        super.onDestroy();
    }

    /**
     * Implemented by the tab selector host. Positions are the ones passed to newInstance.
     */
    public interface OnTabActionListerner {
        void tabClosedAction(int position);

        void tabSelectedAction(int position);
    }
}
