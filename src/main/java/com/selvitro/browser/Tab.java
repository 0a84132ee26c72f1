/*
 * Hosts one WebView in a retained Fragment so the page survives rotation, and reports page events
 * to the ITabManager supplied by the host activity. The order of calls matters: onAttach stores
 * the manager, onCreateView inflates the WebView once, and onActivityCreated then configures it
 * and loads the URL from the arguments. The WebViewClient keeps every link inside the same WebView
 * and uses the loadingFinished and redirect flags so that only the last page of a redirect chain
 * is written to history and reported as finished. A long press builds a context menu and stores
 * the hit-test URL, which the chosen item then uses to open a new tab, copy it, or download the
 * image through DownloadManager after a storage permission check.
 */
package com.selvitro.browser;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvitro.browser.history.HistoryDB;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Tab that should display different web pages
 * This class hold webviw view on it self and when device rotated it will not
 * be destroyed
 */
public class Tab extends Fragment {

    /**
     * Inflated once in onCreateView and kept across rotation because the instance is retained. It
     * is destroyed and set to null only in onDestroy.
     */
    private WebView mWebView;
    /**
     * Set in onAttach and cleared in onDestroy; every client callback below forwards to it.
     */
    private ITabManager mTabManager;

    /* In case of image downloading these variables needed for checking permission */
    private String mHitTestExtras;
    /**
     * Request code that onRequestPermissionsResult matches to resume a pending image download.
     */
    private static final int MY_PERMISSIONS_DOWNLOADING = 1221;
    /**
     * Cleared while a storage permission request is pending, so the save-image item does not start
     * the download at once.
     */
    private boolean mDownloadingIsAvalable = true;
    /* Set once mWebView has its clients, settings and first page */
    private boolean mWebViewIsSetUp = false;

    private HistoryDB mHistoryDb;

    /*Open link at the same tab mechanism */
    private boolean loadingFinished = true;
    /**
     * Set when a new navigation begins before the previous one finished, so that page's
     * onPageFinished is treated as an intermediate redirect step.
     */
    private boolean redirect = false;

    // WebView client to catch actions like loading start/finish
    private WebViewClient mWebClient = new WebViewClient() {


        // Loading the URL here and returning true keeps every link in this tab, and lets the
        // redirect flags be updated on each navigation.
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!loadingFinished) {
                redirect = true;
            }
            loadingFinished = false;
            view.loadUrl(url);
            return true;
        }

        // On API 21 and later this overload runs instead, with the same flag handling.
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if(!loadingFinished) {
                redirect = true;
            }
            loadingFinished = false;
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingFinished = false;
            mTabManager.onPageStarted(url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Trace: page A starts and sets loadingFinished false; a redirect to B arrives before
            // A finishes and sets redirect. A's finish then takes the else branch and only clears
            // redirect. B's finish sees redirect false, so B alone is recorded in history and
            // reported.
            if(!redirect){
                loadingFinished = true;
            }
            if(loadingFinished && !redirect){
                //add to Histary
                 mTabManager.getHistoryDBInstance().addRecord(url, mWebView.getTitle(), System.currentTimeMillis());
                //HIDE LOADING IT HAS FINISHED
                mTabManager.onPageFinished(url);
            } else{
                redirect = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // the default handling cancels the load
            super.onReceivedSslError(view, handler, error);
        }

    };

    // Default chrome client
    private WebChromeClient mChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            mTabManager.onTitleLoaded(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // Progress is the WebView's 0 to 100 value, passed on unchanged.
            mTabManager.onPageLoading(newProgress);
        }
    };

    /**
     * Accessor for html element.
     *
     * @return web view object that hold current page.
     */
    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // the WebView is new: on first creation, and after the process was restored from saved
        // state, when the retained WebView is gone with the old process
        if (!mWebViewIsSetUp) {
            mWebViewIsSetUp = true;
            // Each space-separated token containing "Chrome" is replaced by the user_agent string
            // resource, and every token is followed by a space. For example, "Mozilla/5.0
            // Chrome/70 Safari/537" becomes "Mozilla/5.0 <resource> Safari/537 ".
            String userAgent = mWebView.getSettings().getUserAgentString();
            String[] agentAttr = userAgent.split(" ");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < agentAttr.length; i++) {
                if (agentAttr[i].contains("Chrome")) {
                	builder.append(getString(R.string.user_agent));
                } else {
                    builder.append(agentAttr[i]);
                }
                builder.append(' ');
            }

            // Setup runs once for each WebView. With the instance retained, the same WebView
            // keeps these settings and its page across rotation.
            mWebView.setWebViewClient(mWebClient);
            mWebView.setWebChromeClient(mChromeClient);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setUserAgentString(builder.toString());
            // The "URL" argument is optional; without arguments the tab stays blank until setUrl
            // is called.
            Bundle args = getArguments();
            if (args != null) {
                setUrl(args.getString("URL"));
            }
        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or this cast throws ClassCastException.
        mTabManager = (MainActivity) context;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The current page is saved as a screenshot before the link captured in
            // onCreateContextMenu opens in a new tab.
            case R.id.id_open_in_new_tab:
                if(mTabManager != null){
                    mTabManager.saveCurrentWebviewScreenshot();
                }
                mTabManager.openUrl(mHitTestExtras, true);
            break;
            case R.id.id_copy_url:
                ClipboardManager clipboard = (ClipboardManager)
                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip carries an empty label and the URL as plain text.
                ClipData clip = ClipData.newPlainText("", mHitTestExtras);
                clipboard.setPrimaryClip(clip);
                break;
            case R.id.id_open_image:
                mTabManager.saveCurrentWebviewScreenshot();
                mTabManager.openUrl(mHitTestExtras, true);
                break;
            case R.id.id_save_image:
                // A permission granted since an earlier refusal lets the download start here.
                mDownloadingIsAvalable = true;
                // Runtime permissions exist only above API 22; older devices download directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        mDownloadingIsAvalable = false;
                            // No explanation needed, we can request the permission.
                            List<String> currentlyDenied = new ArrayList<>();
                            currentlyDenied.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            String[] requstPermissions = new String[currentlyDenied.size()];
                            currentlyDenied.toArray(requstPermissions);
                            // Fragment.requestPermissions delivers the answer to this fragment's
                            // onRequestPermissionsResult, which starts the download if the
                            // permission is granted.
                            requestPermissions(requstPermissions,
                                    MY_PERMISSIONS_DOWNLOADING);

                            // MY_PERMISSIONS_DOWNLOADING is an
                            // app-defined int constant. The callback method gets the
                            // result of the request.
                    }
                }

                if(mDownloadingIsAvalable) {
                    downloadImage();
                }
                break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps its fields, the WebView included, through configuration
        // changes, so onCreate and onDestroy do not run on rotation.
        setRetainInstance(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(mWebView == null) return;
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.webwiew_context_menu, menu);
        // This relies on the menu resource's item order: items 0 and 1 are shown for a link, items
        // 2 and 3 for an image. Any other hit type leaves the menu as inflated.
        switch (mWebView.getHitTestResult().getType()) {
            // Handle the image
            case WebView.HitTestResult.IMAGE_TYPE:
                // Handle the image URL
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                menu.getItem(2).setVisible(true);
                menu.getItem(3).setVisible(true);
                break;
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);
                break;
        }

        // This is the link or image URL. It is stored now because onContextItemSelected and
        // downloadImage run later and use it.
        mHitTestExtras = mWebView.getHitTestResult().getExtra();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // After rotation the retained WebView is returned again instead of being re-inflated. It
        // is inflated unattached because the framework adds the returned view to the container.
        if (mWebView == null) {
            mWebView = (WebView) inflater.inflate(R.layout.tab_contnent, container, false);
            registerForContextMenu(mWebView);
        }
        return mWebView;
    }

    @Override
    public void onDestroy() {
        // The context menu is unregistered before the WebView is destroyed, and the field is
        // cleared so no later callback uses a destroyed view.
        if (mWebView != null) {
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        mTabManager = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView with the fragment suspends its page activity while the tab is not
        // visible; onResume reverses this.
        mWebView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_DOWNLOADING: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the download
                    mDownloadingIsAvalable = true;
                    downloadImage();
                } else {
                    // permission denied, tell the user that downloading was canceled
					StopDownloading dlg = new StopDownloading();
					dlg.show(getFragmentManager(), "cancel_dlg");
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        mWebView.onResume();
        super.onResume();
    }


    /**
     * Initialize url for current tab
     *
     * @param url
     */
    public void setUrl(String url) {
        // Calls made before onCreateView are ignored.
        if(mWebView == null) return;
        //check that data is url
        Matcher m = Patterns.WEB_URL.matcher(url);
        if (m.matches()) {
            // Only a bare domain such as "google.com" gets "www."; a subdomain or an IP address
            // keeps its host.
            String host = url.split("[/:?#]")[0];
            if (!url.startsWith("www.") && !url.startsWith("http://") && !url.startsWith("https://")
                    && host.indexOf('.') == host.lastIndexOf('.'))
                url = "www." + url;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            mWebView.loadUrl(url);

        } else {

            mWebView.loadUrl("https://www.google.com/search?q=" + Uri.encode(url));
        }
    }

    private void downloadImage() {
        String url = mHitTestExtras;
        // DownloadManager takes only http and https addresses; an image inlined as a data URI
        // is not saved.
        if (!URLUtil.isNetworkUrl(url)) {
            new StopDownloading().show(getFragmentManager(), "cancel_dlg");
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // With no content disposition or MIME type, the file name is guessed from the URL alone.
        String filename = URLUtil.guessFileName(url, null, null);
        request.setTitle("Downloading " + filename);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // Writing to the public Downloads directory is why the save-image item checks for write
        // permission first.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }


    /**
     * A public static nested class, so the fragment manager can recreate the dialog itself. The OK
     * button has no listener and only dismisses it.
     */
    public static class StopDownloading extends DialogFragment {
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.downloading_img_canceled)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }

}
