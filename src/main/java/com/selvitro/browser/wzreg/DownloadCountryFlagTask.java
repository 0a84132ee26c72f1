/*
 * Loads a country flag bitmap off the UI thread and shows it in either an ImageView or a MenuItem
 * icon. doInBackground records the URL and cache path. It then decodes the cache file when one
 * exists, or fetches the flag over HTTP and writes it back as PNG. onPostExecute runs on the UI
 * thread and hands the result to whichever target the chosen constructor set. Targets are held by
 * weak references, so a pending task does not keep them reachable, and a collected target just
 * drops the result.
 */
package com.selvitro.browser.wzreg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadCountryFlagTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Read by ProxyServersListAdapter.cancelPotentialWork to tell whether a running task already
     * loads the same flag. It is null until doInBackground starts.
     */
    String url;
    /**
     * Cache file path from params[1], set together with url when the background work starts.
     */
    String fileName;

    /**
     * Milliseconds, used for both the connect and the read timeout; a timeout makes downloadFlag
     * return null.
     */
    private static final int TIME_OUT = 5000;

    /**
     * Using WeakReference to ensure the ImageView can be garbage collected
     */
    private final WeakReference<ImageView> imageViewReference;
    /**
     * Used only to wrap the bitmap in a BitmapDrawable for the menu icon, so only the MenuItem
     * constructor sets it.
     */
    private final WeakReference<Resources> resourcesReference;
    private final WeakReference<MenuItem> menuItemReference;


    /**
     * Menu target: imageViewReference stays null, so onPostExecute takes the menu branch.
     */
    public DownloadCountryFlagTask(Resources res, MenuItem item) {
        imageViewReference = null;
        menuItemReference = new WeakReference<>(item);
        resourcesReference = new WeakReference<>(res);
    }

    /**
     * List-row target: the menu and Resources references stay null, so only the ImageView branch
     * can run.
     */
    public DownloadCountryFlagTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
        menuItemReference = null;
        resourcesReference = null;
    }

    // params[0] is the flag URL, params[1] the local cache file. The cached file is used if it
    // exists, otherwise the flag is downloaded and saved to it.
    @Override
    protected Bitmap doInBackground(String... params) {
        // Assigned before any I/O so cancelPotentialWork can compare it while the load is still
        // running.
        url = params[0];
        fileName =  params[1];

        Log.d("WEBPROXY", "save file name: " + fileName);

        File fFlagFile = new File(fileName);
        // An existing file is decoded as it is; if it does not decode, the result is null and no
        // download is attempted.
        if (fFlagFile.exists()) {
            return loadFlag(fFlagFile);
        } else {
            return downloadFlag(url, fFlagFile);
        }
    }

    /**
     * Returns null when the file cannot be opened or holds no decodable image, since
     * BitmapFactory.decodeStream gives null for undecodable data.
     */
    private Bitmap loadFlag(File fFlagFile) {
        Bitmap resBmp = null;
        BufferedInputStream is = null;

        try {
            is = new BufferedInputStream(new FileInputStream(fFlagFile));
            resBmp = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        finally {
            if (is!=null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return resBmp;

    }

    /**
     * Returns null for a status other than 200, an undecodable body, a timeout, a malformed URL or
     * any other I/O error. PNG is lossless, so the quality value 100 does not change the saved
     * file.
     */
    private Bitmap downloadFlag(String flagUrl, File fFlagFile) {
        HttpURLConnection urlConnection = null;
        Bitmap resBmp = null;
        FileOutputStream fos = null;

        try {
            URL uri = new URL(flagUrl);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setConnectTimeout(TIME_OUT);
            urlConnection.setReadTimeout(TIME_OUT);
            int responseCode = urlConnection.getResponseCode();

            // Only status 200 is decoded. A 404, for example, returns null and leaves a list row
            // on its placeholder.
            if (responseCode == HttpURLConnection.HTTP_OK)
                resBmp = BitmapFactory.decodeStream(urlConnection.getInputStream());
            else
               return null;
            // a body that is not an image leaves no file, so a later request downloads it again
            if (resBmp == null)
                return null;

            fos = new FileOutputStream(fFlagFile);
            resBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (SocketTimeoutException e) {
            return null;
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        finally {
            urlConnection.disconnect();
            if (fos!=null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return resBmp;
    }

    // Once the image is downloaded, associates it to the imageView
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // AsyncTask calls onCancelled instead of this method for a cancelled task, so a recycled
        // row is not overwritten by a stale flag. A null bitmap leaves the current image, the
        // placeholder for list rows.
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                Log.d("MenuFlag", "flag set");
            }
        }
        else
            if (menuItemReference != null && bitmap != null) {
                Log.d("MenuFlag", "menuItemReference");
                final MenuItem item = menuItemReference.get();
                // Both references must still resolve; if either was collected the icon stays
                // unchanged.
                final Resources r = resourcesReference.get();
                if (item != null && r!=null) {
                    item.setIcon(new BitmapDrawable(r, bitmap));
                    Log.d("MenuFlag", "flag set");
                }
            }
    }
}
