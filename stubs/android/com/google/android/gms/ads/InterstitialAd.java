// Stand-in for the ad network's full-screen ad (play-services-ads is not served): loaded as soon as
// it is asked to load; show() opens a plain dialog with a word on it, tells the listener it opened,
// and that it closed when the dialog is dismissed.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {
    private final Context mContext;
    private AdListener mListener = new AdListener() {};
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
        if (!mLoaded)
            return;
        mLoaded = false;
        TextView word = new TextView(mContext);
        word.setText("Ad");
        word.setGravity(Gravity.CENTER);
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(word);
        dialog.setOnDismissListener(d -> mListener.onAdClosed());
        dialog.show();
        mListener.onAdOpened();
    }
}
