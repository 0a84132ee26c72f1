/*
 * Runs the browser's main screen: a URL field, a tab counter and a popup menu above a container
 * that holds one fragment per tab, plus banner and interstitial ads. Tabs are kept as fragment
 * tags in mTabs in display order, with mCurrentTabIndex marking the visible one. Every open, show
 * and remove path hides the current fragment, commits its own transactions and then updates the
 * list, the index and the counter text. The tab selector is a separate activity; its result is
 * stored in onActivityResult and applied in onResume. Startup permission handling ends in an
 * AuthTask given this activity as listener, and onServersListDownload then sets up ServersList
 * and, when switched on, the proxy.
 */
package com.selvitro.browser;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.selvitro.browser.history.HistoryDB;
import com.selvitro.browser.history.HistoryFragment;
import com.selvitro.browser.startpage.StartPageFragment;
import com.selvitro.browser.wzreg.AuthTask;
import com.selvitro.browser.wzreg.ProxyServersListDialog;
import com.selvitro.browser.wzreg.ServerDescription;
import com.selvitro.browser.wzreg.ServersList;
import com.selvitro.browser.wzreg.ServersListDownloadedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the tab callbacks (page progress, titles, URL opening) and the listeners for
 * downloaded servers, menu clicks, start-page bookmarks and the server dialog's choice.
 */
public class MainActivity extends AppCompatActivity
        implements ITabManager, ServersListDownloadedListener, MainMenuAdapter.ItemMenuClickListener,
        StartPageFragment.OnBookmarkClickListener, ProxyServersListDialog.ServerSelectedListener {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult;
     * checkPhonePerms only ever sends MY_PERMISSIONS_PROXY.
     */
    private static final int MY_PERMISSIONS_READ_PHONE_STATE = 19;
    private static final int MY_PERMISSIONS_GET_ACCOUNTS = 20;
    private static final int MY_PERMISSIONS_PROXY = 21;
    /**
     * Grant flags handed to AuthTask; they are reset and refilled on each MY_PERMISSIONS_PROXY
     * result.
     */
    private boolean mPhonePermsGranted = false;
    private boolean mAccontPermsGranted = false;

    /**
     * Request code for TabsSelectorActivity; onActivityResult keeps only results with this code.
     */
    private static final int OPEN_TABS_SELECTOR_CODE = 100;
    private static final String SAVE_STATE_CURRENT_TAB = "curtab";

    /**
     * Returned by getCurrentTabUrl when the current tag has no fragment, and by getDefaultUrl.
     */
    public static final String DEFAULT_TAB_URL = "google.com";

    String[] products = {"New tab","Laptop", "Watch", "Smartphone", "Television"};
    PopupWindow mainMenuWindow;

    private ImageView mainWindowBtn;
    private AdView mAdView;

    private EditText mUrlEditor;
    private TextView mTabControl;
    private Handler mHandler = new Handler();

    /**
     * Fragment tags of the open tabs in display order, either random hex strings from newTabTag or
     * HistoryFragment.TAG; saved and restored with the instance state.
     */
    private ArrayList<String> mTabs = new ArrayList<>();
    /**
     * Page titles keyed by tab tag, filled by onTitleLoaded and passed to the tab selector.
     */
    private HashMap<String, String> mTabTitles = new HashMap<>();
    /**
     * Index into mTabs of the visible tab. After removeTabs it can point past the end, which
     * showTab and openNewTab check before hiding.
     */
    private int mCurrentTabIndex = 0;

    /**
     * -1 means no pending tab selector result; onActivityResult sets it and onResume consumes it.
     */
    private int mResultCode = -1;
    private Intent mResultData = null;

    private HistoryDB mHistoryDb;
    /**
     * True between onPageStarted and onPageFinished; reported by isTabLoading.
     */
    private boolean mIsLoading = false;
    /**
     * Subdirectory of the app files dir holding one JPEG per tab, named by the tab tag.
     */
    public static final String SCREENSHOT_DIR_NAME = "screenshorts";

    private ProgressBar mLoadingProgress;

    private InterstitialAd mInterstitialAd;

    private boolean mAdIsOpened; //тут содержится инфо о том открыто ли сейчас рекламное окно

    /**
     * Seconds that must pass after the interstitial was set up before one may show.
     */
    private static final int START_PERIOD_TIME = 90;
    /**
     * Minimum seconds between two interstitial shows: 2*60*60 = 7200, two hours.
     */
    private static final int SHOW_PERIOD_TIME = 2*60*60;

    /**
     * Preferences file and keys holding the last show time and set-up time in epoch milliseconds.
     */
    private static final String AD_TIME_OPTIONS_NAME = "ads";
    private static final String LAST_SHOW_TIME_KEY = "lastshow";
    private static final String LAST_START_TIME_KEY = "laststart";

    private static final String SESSION_OPTION = "sesions";

    /**
     * On API 22 and below, runtime permissions are granted at install, so AuthTask starts at once
     * with both flags true. Otherwise any missing permissions are requested together and AuthTask
     * starts from onRequestPermissionsResult; when none is missing it starts here with both flags
     * true.
     */
    private void checkPhonePerms()
    {
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            Log.i("AuthTask", "ManifestPerms");
            new AuthTask(this, this, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        // check perms
        List<String> perms = new ArrayList<>();

        // The order, phone state before accounts, is what onRequestPermissionsResult relies on
        // when it gets two results.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED) {
            Log.i("AuthTask", "READ_PHONE_STATE request");
            perms.add(Manifest.permission.READ_PHONE_STATE);
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)!=PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.GET_ACCOUNTS);

        if(!perms.isEmpty()) {
            String[] perm = new String[perms.size()];
            perms.toArray(perm);

            ActivityCompat.requestPermissions(this, perm, MY_PERMISSIONS_PROXY);
        } else {
            new AuthTask(this, this, true, true).execute();
        }
    }


    /**
     * Handles the field's done action or any key-down event it passes. On a start or history page
     * the URL replaces that fragment with a Tab; on a Tab the page loads in place and focus moves
     * to its WebView.
     */
    private TextView.OnEditorActionListener mUrlEditAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                FragmentManager fm = getSupportFragmentManager();
                Fragment curentTab = fm.findFragmentByTag(mTabs.get(mCurrentTabIndex));
                if(curentTab instanceof StartPageFragment || curentTab instanceof HistoryFragment)
                    openUrl(v.getText().toString(), false);
                else {
                    ((Tab) curentTab).setUrl(v.getText().toString());
                    ((Tab) curentTab).getWebView().requestFocus();
                }

                // Returning true consumes the action so the field does not handle it further.
                return true;
            }
            return false;
        }
    };

    /**
     * The PopupMenu is used only to inflate R.menu.main_menu into a Menu for MainMenuAdapter; it
     * is never shown here. With the VPN on, the mode and country items are dropped, and since a
     * fresh menu is built on each popup open it follows the current VPN state.
     */
    private Menu getBaseMenu()
    {
        PopupMenu pp = new PopupMenu(this, mainWindowBtn);
        pp.inflate(R.menu.main_menu);


        Menu menu = pp.getMenu();
        ProxySwitcher prSw = ProxySwitcher.getInstance();
        if(prSw.isVPNEnabled(getApplicationContext()))
        {
            menu.removeItem(R.id.menu_mode);
            menu.removeItem(R.id.menu_country_select);
        }

        return menu;
    }

    @Override
    public void onServersListDownload(List<ServerDescription> list)
    {
        // A null or empty list leaves ServersList untouched.
        if(list==null || list.isEmpty())
            return;

        // The template keeps a %s slot for the country and fixes the screen density into the file
        // name.
        String tmplate = "https://api.proxy-flags.example/app/images/icon_%s_"+Utils.getDensity(this)+".png";
        Log.d("ProxySrv", "set list");
        ServersList.getInstance().setServersList(list);
        ServersList.getInstance().setFlagUrlTemplate(tmplate);

        // Reapplies the index stored by onServerSelected; the default -1 means none was ever
        // chosen.
        int cur = getSharedPreferences("proxy", Context.MODE_PRIVATE).getInt("current", -1);
        if(cur>=0)
            ServersList.getInstance().setCurrentServerNum(cur);

        // With the proxy switched on, host and port of the current server are applied at once.
        if(ProxySwitcher.getInstance().hasProxySwitchedOn(this)) {
            ServerDescription descr = ServersList.getInstance().getCurrentServerDescr();
            if(descr!=null) {
                Log.d("ProxySrv", "def host:"+descr.host);
                ProxySwitcher.getInstance().setProxy(this, descr.host, descr.port);
            }  else Log.d("ProxySrv", "def descr is null");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever the request code, an AuthTask starts after the switch with the current grant
        // flags.
        switch (requestCode) {
            case MY_PERMISSIONS_GET_ACCOUNTS:
                {
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    mAccontPermsGranted = true;
                else  mAccontPermsGranted = false;
                break;
                }
            case MY_PERMISSIONS_PROXY: {
                // Both flags are reset, then set from the results. Two results arrive in the order
                // checkPhonePerms built, phone state then accounts; one result means only one was
                // asked for, so its name picks the flag. Example: only GET_ACCOUNTS missing and
                // granted gives one result and sets just mAccontPermsGranted. An empty array, as
                // for a cancelled request, leaves both false.
                mAccontPermsGranted = mPhonePermsGranted = false;
                if(grantResults.length==2)
                {
                    if(grantResults[0]==PackageManager.PERMISSION_GRANTED)
                        mPhonePermsGranted = true;
                    if(grantResults[1]==PackageManager.PERMISSION_GRANTED)
                        mAccontPermsGranted = true;
                } else {
                    if(grantResults.length==1 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                        if (permissions[0].equals(Manifest.permission.READ_PHONE_STATE))
                            mPhonePermsGranted = true;
                        else
                            mAccontPermsGranted = true;
                    }
                }
                 break;
            }
        }

        new AuthTask(this, this, mPhonePermsGranted, mAccontPermsGranted).execute();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // ProxySwitcher is set up before getBaseMenu and onServersListDownload use its instance.
        ProxySwitcher.init(getApplicationContext());
        checkPhonePerms();

        MobileAds.initialize(getApplicationContext(), getString(R.string.app_admob_id));

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        // The history database stays open for the activity's life and is closed in onDestroy;
        // getHistoryDBInstance reopens it if it was closed.
        mHistoryDb = new HistoryDB();
        mHistoryDb.openDB(this);

        final  Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mainWindowBtn = (ImageView)findViewById(R.id.mainMenu);

        // Each open rebuilds the adapter's base menu and shows the popup at the top right of the
        // content view.
        mainWindowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView view = (RecyclerView)mainMenuWindow.getContentView();
                MainMenuAdapter adapter = (MainMenuAdapter)view.getAdapter();
                adapter.setBaseMenu(getBaseMenu());
                adapter.notifyDataSetChanged();

                mainMenuWindow.showAtLocation((View) findViewById(android.R.id.content),
                        Gravity.TOP | Gravity.RIGHT, 0, 1);
            }
        });

        mUrlEditor = (EditText) findViewById(R.id.urlEditor);
        mUrlEditor.setOnEditorActionListener(mUrlEditAction);
        mLoadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

        mTabControl = (TextView)findViewById(R.id.tabControl);
        mTabControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current tab's picture is written under its tag before the selector opens.
                saveCurrentWebviewScreenshot();
                openTabsSelector();
            }
        });
        
        // A fresh start opens one start-page tab. On recreation only the tags, index and titles
        // are restored here; the fragments come back with the FragmentManager, and showing the
        // current one waits for onPostCreate.
        if(savedInstanceState==null)
            openNewTab(0);
        else {
            mCurrentTabIndex = savedInstanceState.getInt(SAVE_STATE_CURRENT_TAB);
            mTabs = savedInstanceState.getStringArrayList("tabs_name");
            mTabTitles = (HashMap<String, String>)savedInstanceState.getSerializable("tabs_title");
            mTabControl.setText(Integer.toString(mTabs.size()));
        }

        // The menu popup hosts a RecyclerView measured with unspecified specs to get its natural
        // size; the width is widened 1.7 times, e.g. 200 px becomes 340 px, and the height is
        // kept.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        MainMenuAdapter adapter = new MainMenuAdapter(this, this, mainWindowBtn);
        adapter.setBaseMenu(getBaseMenu());

        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);

        adapter.setItemMenuClickListener(this);
        rv.measure(View.MeasureSpec.UNSPECIFIED , View.MeasureSpec.UNSPECIFIED);
        int w = (int)(rv.getMeasuredWidth()*1.7f);
        int h = rv.getMeasuredHeight();

        mainMenuWindow = new PopupWindow(
                rv, w, h ,true);

        // With a background drawable set, setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        mainMenuWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_menu_frame));
        mainMenuWindow.setOutsideTouchable(true);

        // Sets up the interstitial at launch only when isTimeToShowAd allows; showTab checks again
        // on each switch.
        if(isTimeToShowAd())
        {
            initFullScreenAD();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Shows the restored current tab only on recreation; a fresh start already showed its tab
        // in openNewTab.
        if(savedInstanceState!=null) {
            showTab(mCurrentTabIndex);
        }

    }

    private void initFullScreenAD()
    {
        // If the ad object exists, a new ad is requested only when none is loaded or loading.
        // Otherwise it is created, the set-up time that START_PERIOD_TIME counts from is stored,
        // and the first ad is requested. The listener stores each show time, which
        // SHOW_PERIOD_TIME counts from, and loads the next ad on close.
        if(mInterstitialAd!=null)
        {
            Log.d("ADS", "ads is already inited");
            if(!mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
                Log.d("ADS", "ads request new");
                requestNewInterstitial();
            }
            return;
        }

        Log.d("ADS", "init full ads");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_id));

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                mAdIsOpened = false;
                requestNewInterstitial();
            }

            @Override
            public void onAdOpened() {
                mAdIsOpened = true;
                SharedPreferences sh = getSharedPreferences(AD_TIME_OPTIONS_NAME, Context.MODE_PRIVATE);
                sh.edit().putLong(LAST_SHOW_TIME_KEY, System.currentTimeMillis()).apply();
            }
        });

        SharedPreferences sh = getSharedPreferences(AD_TIME_OPTIONS_NAME, Context.MODE_PRIVATE);
        sh.edit().putLong(LAST_START_TIME_KEY, System.currentTimeMillis()).apply();

        requestNewInterstitial();
    }

    private boolean isTimeToShowAd()
    {
        SharedPreferences sh = getSharedPreferences(AD_TIME_OPTIONS_NAME, Context.MODE_PRIVATE);

        long curTime = System.currentTimeMillis();

        long lastShow = sh.getLong(LAST_SHOW_TIME_KEY, 0);
        // With no stored start time the start counts as long ago, so the first start sets the ad
        // up, and initFullScreenAD then stores the start time that the 90 s wait counts from.
        long lastStart = sh.getLong(LAST_START_TIME_KEY, 0);

        Log.d("ADS", "SHOW_PERIOD_TIME = "+SHOW_PERIOD_TIME);
        Log.d("ADS", "START_PERIOD_TIME = "+START_PERIOD_TIME);

        Log.d("ADS", "(currentTime - lastShowTime)/1000 = "+(curTime-lastShow)/1000);
        Log.d("ADS", "(currentTime - lastStartTime)/1000 = "+(curTime-lastStart)/1000);

        // Waits are compared in whole seconds. Example: shown 3600 s ago gives 3600 < 7200, so
        // false; a stored show time of 0 means never shown and skips this wait.
        if(((curTime-lastShow)/1000<SHOW_PERIOD_TIME) && lastShow!=0)
        {
            return  false;
        }

        // The set-up time must be at least 90 s old: 60 s gives false, 120 s gives true.
        if((curTime-lastStart)/1000<START_PERIOD_TIME) {

            return false;
        }

        return true;
    }

    private void requestNewInterstitial() {


        // The request marks one test device by its id; the ad loads asynchronously and isLoaded
        // turns true once it arrives.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("80F0325719368ED2F6FDB257F303DA29").build();

        mInterstitialAd.loadAd(adRequest);
    }

    private long getCurentTime()
    {
        return System.currentTimeMillis();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Applies a tab selector result stored by onActivityResult once the activity has resumed,
        // so its fragment transactions commit on a resumed activity.
        if(mResultCode>=0) {
            handleActivityResult();
            // a result is handled only once
            mResultCode = -1;
            mResultData = null;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the tab selector's result is kept for onResume; other codes go to the superclass.
        if(requestCode==OPEN_TABS_SELECTOR_CODE)
        {
            mResultCode = resultCode;
            mResultData = data;
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleActivityResult()
    {
        // RESULT_CODE_ADD_TAB opens a new start tab after the given position, RESULT_CODE_SELECT_TAB
        // switches to the chosen tab, and RESULT_CODE_CLOSE_TAB removes tabs and shows the tab at the
        // given position. Removals are always applied before the index is used.
        switch (mResultCode)
        {
            case TabsSelectorActivity.RESULT_CODE_ADD_TAB: {

                if(mResultData.hasExtra(TabsSelectorActivity.TABS_REMOVED_KEY))
                    removeTabs(mResultData.getStringArrayListExtra(TabsSelectorActivity.TABS_REMOVED_KEY));

                // A missing position gives -1, which openNewTab turns into index 0, the front of
                // the list.
                openNewTab( mResultData.getIntExtra(TabsSelectorActivity.TAB_POSITION_KEY, -1));
                break;
            }

            case TabsSelectorActivity.RESULT_CODE_SELECT_TAB: {
                if(mResultData.hasExtra(TabsSelectorActivity.TABS_REMOVED_KEY))
                    removeTabs(mResultData.getStringArrayListExtra(TabsSelectorActivity.TABS_REMOVED_KEY));

                int current = mResultData.getIntExtra(TabsSelectorActivity.TAB_POSITION_KEY, -1);
                // Without a position nothing is shown, and the empty-list check at the end is
                // skipped too.
                if(current==-1)
                    return;

                showTab(current);
                break;
            }

            case TabsSelectorActivity.RESULT_CODE_CLOSE_TAB: {

                // handle delete tabs
                ArrayList<String> removeTabsTags = mResultData.getStringArrayListExtra(TabsSelectorActivity.TABS_REMOVED_KEY);

                removeTabs(removeTabsTags);
                // removeTabs hid the current tab, so the tab at the position, which points into
                // the list after the removals above, is shown.
                showTab(mResultData.getIntExtra(TabsSelectorActivity.TAB_POSITION_KEY, 0));
                break;
            }

            default: {
                // Any other code clears the pending result without touching tabs.
                mResultCode = -1;
                mResultData = null;
                break;
            }
        }
        // If every tab was closed, a start page is opened at index 0.
        if(mTabs.size()==0)
            openNewTab(0);

    }

    /**
     * Hides the current tab and removes the listed fragments in one transaction, then drops their
     * tags from mTabs and updates the counter. mCurrentTabIndex is left as is, so the caller
     * decides which tab shows next.
     */
    private void removeTabs(ArrayList<String> removeTabs)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        // hide current tab
        final Fragment v = fm.findFragmentByTag(mTabs.get(mCurrentTabIndex));
        trans.hide(v);

        // The current tab may be among these; hiding and then removing it in the same transaction
        // leaves it removed.
        for(String el : removeTabs)
            trans.remove(fm.findFragmentByTag(el));

        trans.commit();
        mTabs.removeAll(removeTabs);
        mTabControl.setText(Integer.toString(mTabs.size()));
    }

    @Override
    public int getCurrentTabIndex() {
        return mCurrentTabIndex;
    }

    @Override
    public String getCurrentTabUrl() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment tab = fm.findFragmentByTag(mTabs.get(mCurrentTabIndex));
        // No fragment for the tag gives DEFAULT_TAB_URL; a start or history page gives an empty
        // string.
        if(tab== null)
            return DEFAULT_TAB_URL;
        else {
            // A Tab restored with the process has no WebView until its view is created.
            if(tab instanceof Tab && ((Tab) tab).getWebView() != null)
                return ((Tab) tab).getWebView().getUrl();
            else
                return "";
        }
    }

    @Override
    public String getDefaultUrl()
    {
        return DEFAULT_TAB_URL;
    }

    @Override
    public HistoryDB getHistoryDBInstance() {
        // Reopens the database lazily, so a caller after a close still gets an open one.
        if(mHistoryDb.isClosed())
            mHistoryDb.openDB(this);

        return mHistoryDb;
    }

    @Override
    public int getTabsCount() {
        return mTabs.size();
    }

    @Override
    public boolean isTabLoading() {
        return mIsLoading;
    }

    @Override
    public void onBackPressed() {
        // Back is first spent on WebView history: a Tab with earlier pages goes back, and a Tab
        // without them or without a WebView swallows the press. Other fragments leave it to the
        // superclass.
        Fragment curTab = getSupportFragmentManager().findFragmentById(R.id.tabs_container);
        if(curTab instanceof Tab) {

            WebView wb = ((Tab) curTab).getWebView();
            if (wb == null)
                return;

            if (wb.canGoBack())
                wb.goBack();
        }
        else
            super.onBackPressed();
    }

    // tabs start //
    @Override
    public void openUrl(String url, boolean newTab) {

        // Hides the banner and shows progress since a page is about to load. With newTab the
        // current fragment is hidden and a Tab for the URL is inserted after it; otherwise the
        // current slot loads the URL in place or, for a start or history page, is replaced by a
        // new Tab.
        mAdView.setVisibility(View.GONE);
        mLoadingProgress.setVisibility(View.VISIBLE);

        if(newTab) {
            if (mTabs.size() > 0) {
                Fragment v = getSupportFragmentManager().findFragmentByTag(mTabs.get(mCurrentTabIndex));
                getSupportFragmentManager().beginTransaction().hide(v).commit();

            }

            mLoadingProgress.setVisibility(View.VISIBLE);

            // открываем новую вкладку
            Bundle args = new Bundle();
            args.putString("URL", url);

            final Tab t = new Tab();
            t.setArguments(args);

            String tag = newTabTag();
            getSupportFragmentManager().beginTransaction().add(R.id.tabs_container, t, tag).commit();

            // Insert after current: with [A, B, C] and index 1 the index becomes 2 and the tag
            // goes between B and C; with index 2 it becomes 3, equal to the size, and the tag is
            // appended.
            mCurrentTabIndex++;
            // если при к нам добавляется вкладка в конце списка - добавляем ее в конец, иначе после текущей.
            if(mCurrentTabIndex == mTabs.size())
                mTabs.add(tag);
            else
                mTabs.add(mCurrentTabIndex, tag);

            mTabControl.setText(Integer.toString(mTabs.size()));

            // Posted so TabPostRunnable runs on a later pass of the main loop, after the add
            // transaction that commit only schedules.
            mHandler.post(new TabPostRunnable(t));
        } else {

            FragmentManager fm = getSupportFragmentManager();
            Fragment curTab =fm.findFragmentByTag(mTabs.get(mCurrentTabIndex));
            if(curTab instanceof Tab)
                ((Tab)curTab).setUrl(url);
            else  {
                // remove current tab and replace in own place wery tab
                fm.beginTransaction().remove(curTab).commit();

                Bundle args = new Bundle();
                args.putString("URL", url);

                Tab t = new Tab();
                t.setArguments(args);

                String tag = newTabTag();
                fm.beginTransaction().add(R.id.tabs_container, t, tag).commit();
                mTabs.set(mCurrentTabIndex, tag);
            }
        }
    }

    @Override
    public void openHistoryTab() {

        FragmentManager fm = getSupportFragmentManager();
        HistoryFragment historyFragment = (HistoryFragment)fm.findFragmentByTag(HistoryFragment.TAG);
        // At most one history page exists, found by its fixed tag. A new one is inserted after the
        // current tab as openUrl does for a new tab; an existing one is located in mTabs and
        // shown.
        if(historyFragment==null) {
            // hide current fragment
            if (mTabs.size() > 0 && mCurrentTabIndex<mTabs.size()) {

                Fragment v = fm.findFragmentByTag(mTabs.get(mCurrentTabIndex));
                fm.beginTransaction().hide(v).commit();

            }

            historyFragment = new HistoryFragment();
            fm.beginTransaction().add(R.id.tabs_container, historyFragment, HistoryFragment.TAG).commit();

            // при в к нам добавляется вкладка в конце списка - добавляем ее в конец, иначе после текущей.
            mCurrentTabIndex++;
            if(mCurrentTabIndex == mTabs.size())
                mTabs.add(HistoryFragment.TAG);
            else
                mTabs.add(mCurrentTabIndex, HistoryFragment.TAG);

            mUrlEditor.setText("");
            mTabControl.setText(Integer.toString(mTabs.size()));
        } else {
            // показываем уже открытую историю.
            int i = 0;
            // If the tag is missing from mTabs, i ends equal to the size and showTab does nothing.
            for(String el : mTabs) {
                if (el.equals(HistoryFragment.TAG))
                    break;
                i++;
            }

            showTab(i);
        }

        mLoadingProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void openNewTab(int position) {

        // Start pages show the banner and no progress bar.
        mLoadingProgress.setVisibility(View.GONE);
        mAdView.setVisibility(View.VISIBLE);

        final StartPageFragment t = StartPageFragment.getInstance();

        if(mTabs.size()>0) { // hide current tab
            if(mCurrentTabIndex<mTabs.size()) {
                final Fragment v = getSupportFragmentManager().findFragmentByTag(mTabs.get(mCurrentTabIndex));
                getSupportFragmentManager().beginTransaction().hide(v).commit();
            }
        }

        String tag = newTabTag();
        getSupportFragmentManager().beginTransaction().add(R.id.tabs_container, t, tag).commit();

        // A position past the last index appends; otherwise the tab goes right after it. With 3
        // tabs, position 1 inserts at index 2 and position 5 appends at 3; on an empty list
        // position 0 appends at 0.
        if(position>mTabs.size()-1) {
            mCurrentTabIndex = mTabs.size();
            mTabs.add(tag);
        }
        else {
            mCurrentTabIndex = position + 1;
            mTabs.add(mCurrentTabIndex, tag);
        }

        mUrlEditor.setText("");
        mTabControl.setText(Integer.toString(mTabs.size()));
        // Focus is requested on a later loop pass, once the add transaction has run and the view
        // exists.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                t.getView().requestFocus();
            }
        });
    }

    @Override
    public void openTabsSelector() {

        // Passes the tag list, current index and titles; the selector answers through
        // onActivityResult with one of the RESULT_CODE values handled in handleActivityResult.
        Intent startTabsDialog = new Intent(this, TabsSelectorActivity.class);
        Bundle args = new Bundle();

        args.putStringArrayList(TabsSelectorActivity.TABS_NAME_KEY, mTabs);
        args.putInt(TabsSelectorActivity.TAB_POSITION_KEY, mCurrentTabIndex);
        args.putSerializable(TabsSelectorActivity.TABS_TITLE_KEY, mTabTitles);

        startTabsDialog.putExtras(args);
        startActivityForResult(startTabsDialog, OPEN_TABS_SELECTOR_CODE);
    }


    static void focusTabView(Tab tab){
        tab.getView().requestFocus();
    }

    private void showTab(int position)
    {
        // Positions at or past the end are ignored. The previous tab is hidden only if its index
        // is still in range, which it may not be after removeTabs.
        if(position >= mTabs.size())
            return;

        Fragment curTab = null;
        if(mTabs.size()>0) {
            // hide prev
            if(mCurrentTabIndex <mTabs.size()) {
                Fragment v = getSupportFragmentManager().findFragmentByTag(mTabs.get(mCurrentTabIndex));
                getSupportFragmentManager().beginTransaction().hide(v).commit();
            }

            curTab = getSupportFragmentManager().findFragmentByTag(mTabs.get(position));
            getSupportFragmentManager().beginTransaction().show(curTab).commit();
        }

        mCurrentTabIndex = position;

        // A Tab fills the URL field from its WebView; start and history pages clear it and bring
        // back the banner.
        if(curTab instanceof Tab)
            mUrlEditor.setText(((Tab)curTab).getWebView().getUrl());
        else {
            mAdView.setVisibility(View.VISIBLE);
            mUrlEditor.setText("");
        }

        // Each switch may show an interstitial. When this call first creates the ad, it also
        // stores the set-up time and no ad is loaded yet, so a show can come only on a later
        // switch.
        if(isTimeToShowAd()) {
            initFullScreenAD();
            if(mInterstitialAd.isLoaded())
                mInterstitialAd.show();
        }
    }

    private String newTabTag()
    {
        // Turns a random double's bit pattern into a hex string of up to 16 digits, used as
        // fragment tag and screenshot file name.
        return  Long.toHexString(Double.doubleToLongBits(Math.random()));
    }

    // Web view interface events //
    @Override
    public void onPageLoading(int percent) {
        mLoadingProgress.setProgress(percent);
    }

    @Override
    public void onPageStarted(String url, Bitmap icon) {
        // Page start and finish keep the URL field and progress bar in step with loading and set
        // the flag isTabLoading reports.
        mUrlEditor.setText(url);
        mIsLoading = true;
        mLoadingProgress.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPageFinished(String url) {
        mIsLoading = false;
        mUrlEditor.setText(url);
        mLoadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void stopTabLoading() {
        // Expects the current fragment to be a Tab, as it is cast without a check.
        Tab element =  (Tab)getSupportFragmentManager().findFragmentByTag(mTabs.get(mCurrentTabIndex));
        element.getWebView().stopLoading();
    }

    @Override
    public void reloadCurrentTab() {
        Fragment element = getSupportFragmentManager().findFragmentByTag(mTabs.get(mCurrentTabIndex));
        // Start and history pages are skipped.
        if(element instanceof Tab)
            ((Tab)element).getWebView().reload();
    }

    @Override
    public void removeAllTabs() {
        // Removes every tab fragment in one transaction and empties the list; the index and the
        // counter text are not changed here.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        for(String el : mTabs)
            trans.remove(fm.findFragmentByTag(el));

        trans.commit();
        mTabs.clear();
    }

    private Bitmap makeWebViewScreenshot(WebView wv)
    {
        // The drawing cache is copied before it is disabled, since disabling frees the cache
        // bitmap; the copy is then scaled to a third, e.g. 1080 by 1920 becomes 360 by 640.
        wv.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(wv.getDrawingCache());
        wv.setDrawingCacheEnabled(false);
        return Bitmap.createScaledBitmap(b, b.getWidth()/3, b.getHeight()/3, false);
    }

    @Override
    public void onTitleLoaded(String title) {
        // The title is stored under the current tab's tag.
        mTabTitles.put(mTabs.get(mCurrentTabIndex), title);
    }

    @Override
    public void saveCurrentWebviewScreenshot() {

        Bitmap bm = null;
        Fragment v = getSupportFragmentManager().findFragmentByTag(mTabs.get(mCurrentTabIndex));
        // A Tab is pictured from its WebView; other pages are drawn onto a bitmap filled with the
        // root view's background colour, or transparent when that is not a plain colour.
        if(v instanceof Tab)
            bm = makeWebViewScreenshot(((Tab)v).getWebView());
        else {
            View view = v.getView(); //  get view
            // A view not yet laid out has zero size, and createBitmap rejects zero dimensions, so
            // nothing is saved.
            if(view.getWidth()==0 || view.getHeight()==0)
                return;

            bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Drawable bgDrawable = view.getRootView().getBackground();
            if (bgDrawable != null) {
                if(bgDrawable instanceof ColorDrawable)
                    bm.eraseColor(((ColorDrawable)bgDrawable).getColor());
                else
                    bm.eraseColor(Color.TRANSPARENT);
            }
            else
                bm.eraseColor(Color.TRANSPARENT);

            Canvas canvas = new Canvas(bm);
            view.draw(canvas);
        }

        try {
            File scFile = getTabScrShotFile();
            FileOutputStream out = new FileOutputStream(scFile);
            if (out != null) {
                 // Written as JPEG at quality 80 into the file named by the tab tag; failures are
                 // only printed.
                 bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                 out.close();
            }
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    private File getTabScrShotFile()
    {
        // Creates the screenshot directory on first use and deletes any earlier file for the
        // current tag before it is rewritten.
        File scrShotDir = new File(getFilesDir(), SCREENSHOT_DIR_NAME);
        if(!scrShotDir.exists())
            scrShotDir.mkdir();

        File scFile = new File(scrShotDir,
                mTabs.get(mCurrentTabIndex));

        if(scFile.exists())
            scFile.delete();

        return scFile;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putInt(SAVE_STATE_CURRENT_TAB, mCurrentTabIndex);
        outState.putStringArrayList("tabs_name", mTabs);
        outState.putSerializable("tabs_title", mTabTitles);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate unless it is already closed.
        if(!mHistoryDb.isClosed())
            mHistoryDb.closeDB();

        super.onDestroy();
    }
    // tabs end//

    @Override
    public void onItemMenuClick() {
        // A menu item click closes the popup.
        mainMenuWindow.dismiss();
    }

    @Override
    public void onBookmarkClick(String url) {
        // Bookmarks open in the current tab slot, not in a new tab.
        openUrl(url, false);
    }

    /**
     * The country dialog's choice. It is written with commit(), which writes synchronously, before
     * ServersList switches to it. It is stored in the "proxy" preferences under "current".
     */
    @Override
    public void onServerSelected(int pos) {
        getSharedPreferences("proxy", Context.MODE_PRIVATE).edit().putInt("current", pos).commit();
        ServersList.getInstance().setCurrentServerNum(pos);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start so the menu icon follows proxy state changed while away: saturation
        // 0 turns it gray when neither proxy nor VPN is on, otherwise the filter is cleared.
        ProxySwitcher prSw = ProxySwitcher.getInstance();
        ColorMatrix matrix;
        ColorMatrixColorFilter filter;
        // set gray filter if proxy is off
        if(!prSw.isProxyEnabled() && !prSw.isVPNEnabled(this))
        {
            matrix = new ColorMatrix();
            matrix.setSaturation(0);
            filter = new ColorMatrixColorFilter(matrix);
            mainWindowBtn.setColorFilter(filter);
        }  else
            mainWindowBtn.setColorFilter(null);

    }
}
