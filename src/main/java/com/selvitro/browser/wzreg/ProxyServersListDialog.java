/*
 * Shows the server list as a dialog fragment whose content is built in code: a bold title above a
 * ListView backed by ProxyServersListAdapter. onCreateDialog returns an empty AlertDialog. onStart
 * sizes its window to full width and two thirds of the screen height, then fills it through
 * initContent. Tapping a row passes its position to the ServerSelectedListener and dismisses the
 * dialog. If the density name is missing, initContent takes the screen density. If the listener is
 * missing, it takes the host activity when that implements the listener.
 */
package com.selvitro.browser.wzreg;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitro.browser.R;
import com.selvitro.browser.Utils;

public class ProxyServersListDialog extends DialogFragment {
    private ServerSelectedListener mSrvSelectedListener;

    private String mDens;

    /**
     * These fields are set only here, not through fragment arguments. A fragment recreated by the
     * system takes its activity as the listener and the screen's density name.
     */
    public static ProxyServersListDialog getDialogInstanse(String dens, ServerSelectedListener listener){
        ProxyServersListDialog dialog =  new ProxyServersListDialog();
        dialog.mDens = dens;
        dialog.mSrvSelectedListener = listener;
        return dialog;
    }

    /**
     * For example, a display 1920 pixels tall gives 1920*2/3 = 1280; multiplying first keeps the
     * integer division from losing more than a fraction of a pixel.
     */
    private int getWindowHeigth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels * 2/3;
    }

    private int dpToPx(int dp) {
        return Utils.convertDpToPixels(getContext(), dp);
    }

    /**
     * Runs from onStart, so each start of the fragment builds a new adapter and layout and sets
     * them as the dialog content.
     */
    private void initContent(final AlertDialog dialog) {
        if (mDens == null)
            mDens = Utils.getDensity(getContext());
        // The activity is used only if it implements the interface; otherwise taps on rows are
        // ignored.
        if (mSrvSelectedListener == null && getActivity() instanceof ServerSelectedListener)
            mSrvSelectedListener = (ServerSelectedListener) getActivity();
        final ProxyServersListAdapter adapter = new ProxyServersListAdapter(getActivity(), mDens);

        final TextView header = new TextView(getContext());

        header.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        header.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        header.setText(getString(R.string.proxy_list_dlg_title));
        header.setTextSize(16);
        header.setTypeface(null, Typeface.BOLD);

        final ListView list = new ListView(getActivity());
        list.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener the dialog stays open after a tap.
                if (mSrvSelectedListener != null) {
                    mSrvSelectedListener.onServerSelected(position);
                    dialog.dismiss();
                }
            }
        });

        final LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(header);
        layout.addView(list);

        dialog.setContentView(layout);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No content here; onStart adds it once the dialog exists.
        return new AlertDialog.Builder(getActivity()).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog is null when the fragment is not shown as a dialog, so there is no window to
        // size or fill.
        if(dialog == null)
            return;

        int windowHeigth = getWindowHeigth();
        // The superclass onStart has already shown the dialog, so this size applies to the visible
        // window.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, windowHeigth);

        initContent(dialog);
    }

    public interface ServerSelectedListener {
        /**
         * pos is the list position, which the adapter also uses as the ServersList index.
         */
        void onServerSelected(int pos);
    }
}
