/*
 * Supplies the server list dialog with rows that show each server's name, its country flag and a
 * check mark on the current server. Row data comes from the ServersList singleton. Each flag is
 * loaded by a DownloadCountryFlagTask started from loadBitmap. loadBitmap first puts an
 * AsyncDrawable into the row's ImageView; it holds the placeholder and a weak link to the task.
 * When a recycled row is bound again, cancelPotentialWork reads that drawable and cancels the task
 * unless it already loads the same URL. Flags are cached as PNG files in the app's files
 * directory.
 */
package com.selvitro.browser.wzreg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitro.browser.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ProxyServersListAdapter extends BaseAdapter {

    /**
     * The country code fills the first slot and the density name the second; for example de and
     * xhdpi are inserted in that order.
     */
    static final String urlTemplate = "https://api.proxyapp.example/app/images/icon_flag_%s_%s.png";
    private LayoutInflater lInflater;
    /**
     * Weak, so the adapter does not keep the context alive; loadBitmap and the check-mark code
     * skip their work once it is collected.
     */
    private WeakReference<Context> mContext;
    private String mDpiName;
    /**
     * Shown while a flag loads, and for rows whose cache path falls outside mDir.
     */
    private Bitmap mPlaceHolderBitmap;
    /**
     * Absolute path of the app's files directory: the base for cache files and the reference for
     * isInsideDir.
     */
    private String mDir;

    ProxyServersListAdapter(Context context, String dpiName) {
        mDpiName = dpiName;
        mContext = new WeakReference<>(context);
        lInflater = (LayoutInflater) mContext.get()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPlaceHolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.permission_images);
        mDir = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns true if the current download has been canceled or if there was no download in
     * progress on this image view.
     * Returns false if the download in progress deals with the same url. The download is not
     * stopped in that case.
     */
    static boolean cancelPotentialWork(String url, ImageView imageView) {
        final DownloadCountryFlagTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapUrl = bitmapWorkerTask.url;
            // A task that has not yet reached doInBackground still has a null url and is cancelled
            // too, even if it was queued for the same flag.
            if ((bitmapUrl == null) || bitmapUrl.isEmpty() || !bitmapUrl.equals(url)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Follows the row's current drawable back to its task. Returns null when the drawable is not
     * an AsyncDrawable or the task has been collected.
     */
    private static DownloadCountryFlagTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private String getUrl(String countryCode) {
        return String.format(urlTemplate, countryCode, mDpiName);
    }

    /**
     * Canonical paths resolve .. and links, and the file must sit directly in mDir. For example,
     * with mDir /data/files, name ../x and code de, the path resolves to /data/x_de.png; its
     * parent /data differs, so the result is false.
     */
    private boolean isInsideDir(String path) {
        try {
            File base = new File(mDir).getCanonicalFile();
            File file = new File(path).getCanonicalFile();
            return base.equals(file.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Placeholder drawable that also carries a weak link to the task loading the real flag, so the
     * ImageView itself records which load it is waiting for.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<DownloadCountryFlagTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             DownloadCountryFlagTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        public DownloadCountryFlagTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    @Override
    public int getCount() {
        // Zero while ServersList has no list set.
        return ServersList.getInstance().getServersCount();
    }

    @Override
    public Object getItem(int position) {
        // Null for a position outside the current list.
        return ServersList.getInstance().getServerDescr(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;
        // A new row is inflated and its child views are stored in a ViewHolder tag; recycled rows
        // reuse them without further lookups.
        if(view==null){
            holder = new ViewHolder();
            view = lInflater.inflate(R.layout.item_countries_list, parent, false);
            holder.flag = (ImageView) view.findViewById(R.id.country_flag_img);
            holder.name = (TextView) view.findViewById(R.id.country_name);
            holder.selected = (ImageView) view.findViewById(R.id.country_selected_img);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ServerDescription server = (ServerDescription) getItem(position);

        holder.name.setText(server.name);
        // For example, name Berlin and code de give mDir/Berlin_de.png.
        String path = mDir + "/" + server.name + "_" + server.countryCode + ".png";

        if (isInsideDir(path)) {
            loadBitmap(getUrl(server.countryCode), path, holder.flag);
        } else {
            // A null url never matches, so this always cancels the task the recycled row still
            // carries; its late result then cannot replace the placeholder set next.
            cancelPotentialWork(null, holder.flag);
            holder.flag.setImageBitmap(mPlaceHolderBitmap);
        }

        // Only the row at the current server index gets the check; every other row clears it, so a
        // recycled row does not keep an old one.
        if (position == ServersList.getInstance().getCurrentServerNum() ) {
            Context ctx = mContext.get();
            // If the context was collected, the current row keeps whatever check image the
            // recycled view already had.
            if (ctx != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    holder.selected.setImageDrawable(
                        ctx.getDrawable(R.drawable.ic_icon_check_active));
                else
                    holder.selected.setImageDrawable(
                            ctx.getResources().getDrawable(R.drawable.ic_icon_check_active));
        } else
            holder.selected.setImageDrawable(null);

        return view;
    }

    /**
     * Does nothing when the same URL is already loading into this view, or when the context has
     * been collected.
     */
    void loadBitmap(String url, String fileName, ImageView imageView) {
        if (cancelPotentialWork(url, imageView)) {
            Context ctx = mContext.get();
            if (ctx != null) {
                final DownloadCountryFlagTask task = new DownloadCountryFlagTask(imageView);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(ctx.getResources(), mPlaceHolderBitmap, task);
                // This links the view to the new task, so a later bind of the same row can find
                // and cancel it.
                imageView.setImageDrawable(asyncDrawable);
                // The shared thread pool lets several flags load in parallel instead of one after
                // another on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, fileName);
            }
        }
    }


    class ViewHolder {
        ImageView flag;
        TextView name;
        ImageView selected;
    }
}
