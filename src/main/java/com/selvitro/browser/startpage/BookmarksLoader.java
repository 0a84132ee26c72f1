/*
 * Downloads a JSON document over HTTP on a background thread and turns each entry of its bookmarks
 * array into a BookmarkDescr for the start page, using the support loader machinery.
 * onStartLoading hands back any list kept in mBookmarksColl and then starts a fresh download.
 * deliverResult caches each result and passes it on only while the loader is started.
 * onStopLoading cancels the pending load, and onReset drops the cache and cancels calls on the
 * shared OkHttp client.
 */
package com.selvitro.browser.startpage;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader
 * Loads bookmarks json, parses it and then delivers the collection of bookmarks to the start page.
 *
 */

public class BookmarksLoader extends AsyncTaskLoader<ArrayList<StartPageFragment.BookmarkDescr>> {
    private static final String TAG = "BookmarksLoader";
    private static final String JSON_URL = "https://www.browser-vendor.example/api/newPage.json";
    private static final String URL_KEY = "url";
    private static final String DESCRIPTION_KEY = "title";
    private static final String BOOKMARK_KEY = "bookmarks";
    private static final String IMAGE_KEY = "image";
    private static final String ICON_BASE_URL = "https://www.browser-vendor.example/api/images/%s_ipad@3x.png";

    /**
     * Replaced in the constructor by a client with 15-second connect, write and read timeouts;
     * onReset cancels calls through this client's dispatcher.
     */
    private OkHttpClient mClient = new OkHttpClient();
    /**
     * Last result delivered, null included, so onStartLoading can show it again at once after a
     * restart.
     */
    private ArrayList<StartPageFragment.BookmarkDescr> mBookmarksColl;

    public BookmarksLoader(Context context) {
        super(context);

        mClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void deliverResult(ArrayList<StartPageFragment.BookmarkDescr> data) {
        // Kept even while stopped, so a result that arrives then is delivered by the next
        // onStartLoading.
        mBookmarksColl = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public ArrayList<StartPageFragment.BookmarkDescr> loadInBackground() {
        Log.d(TAG, "Starting");

        Request req = new Request.Builder()
                .url(JSON_URL)
                .build();


        // Any IO or JSON failure makes the whole load return null rather than a partial list,
        // including a missing bookmarks key or one entry without title, image or url.
        try {
            Response resp = mClient.newCall(req).execute();

            JSONObject jsonObject = new JSONObject(resp.body().string());
            JSONArray bookmarksArray = jsonObject.getJSONArray(BOOKMARK_KEY);

            ArrayList<StartPageFragment.BookmarkDescr> tmpColl = new ArrayList<>(bookmarksArray.length());

            StartPageFragment.BookmarkDescr bookmarkDescr;
            for (int i = 0; i < bookmarksArray.length(); i++) {
                bookmarkDescr = new StartPageFragment.BookmarkDescr();
                bookmarkDescr.description = bookmarksArray.getJSONObject(i).getString(DESCRIPTION_KEY);
                bookmarkDescr.imageUrl = String.format(ICON_BASE_URL,
                                                       bookmarksArray.getJSONObject(i).getString(IMAGE_KEY));
                bookmarkDescr.url = bookmarksArray.getJSONObject(i).getString(URL_KEY);
                tmpColl.add(bookmarkDescr);
            }

            Log.d(TAG, "collection downloaded");

            return tmpColl;
        } catch (IOException | JSONException ex) {
            Log.e(TAG, "Json download error");
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected boolean onCancelLoad() {
        return super.onCancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        if (mBookmarksColl != null) {
            mBookmarksColl = null;
        }

        // Cancelling makes a blocking execute() in loadInBackground throw IOException, so that
        // load ends with null.
        mClient.dispatcher().cancelAll();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (mBookmarksColl != null) {
            deliverResult(mBookmarksColl);
        }

        // Runs even after a cached list was delivered, so the page shows the old list first and
        // the fresh download then replaces it.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        cancelLoad();
    }
}
