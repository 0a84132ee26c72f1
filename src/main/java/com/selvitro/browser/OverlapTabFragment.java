package com.selvitro.browser;

import android.content.Context;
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
    private static final String POSITION_KEY = "position";
    private static final String TITLE_KEY = "title";

    /**
     * @param position            Position of the tab
     * @param screenShort         Screen shot of tab - cover
     * @param title               Title of the page
     * @param tabActionTabListerner Listener which handles tab selection and closing
     * @return Fragment
     */
    public static OverlapTabFragment newInstance(int position, Bitmap screenShort, String title, OnTabActionListerner tabActionTabListerner) {
        // Position and title are kept in the arguments, which onCreate reads and a fragment
        // re-created by the framework gets back; its listener is then its activity, and the
        // screenshot is unset.
        OverlapTabFragment f = new OverlapTabFragment();
        f.mScreenShort = screenShort;
        f.mTabActionListener = tabActionTabListerner;
        Bundle args = new Bundle();
        args.putInt(POSITION_KEY, position);
        args.putString(TITLE_KEY, title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mTabActionListener == null)
            mTabActionListener = (OnTabActionListerner) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(POSITION_KEY);
        mTitle = getArguments().getString(TITLE_KEY);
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
