/*
 * Shows downloaded bookmarks as a grid of icon-and-title tiles and reports a tapped tile's URL to
 * the hosting MainActivity. onAttach sizes the grid from the screen width, builds the adapter and
 * starts loader 0. Results from that BookmarksLoader arrive in onLoadFinished and replace the list
 * the adapter reads. Each icon comes from a PNG cached under the app's files directory and named
 * after the bookmark title; otherwise Picasso downloads it into the view holder, which writes it
 * to that file on a background thread.
 */
package com.selvitro.browser.startpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.selvitro.browser.MainActivity;
import com.selvitro.browser.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class StartPageFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<ArrayList<StartPageFragment.BookmarkDescr>> {

    private BookmarksAdapter mBookmarksAdapter;
    /**
     * Read directly by the adapter; becomes null when the loader delivers a failed load, which
     * getItemCount treats as empty.
     */
    private ArrayList<BookmarkDescr> mBookmarksDescr = new ArrayList<>();
    private OnBookmarkClickListener mBookmarkListener;
    /**
     * Column count: 3 until setColumns reads the resource value, which must happen before
     * onCreateView builds the GridLayoutManager.
     */
    private int mSpan = 3;
    /**
     * Edge in pixels of the square size Picasso resizes icons to; stays 0 if setColumns returns
     * early.
     */
    private int mPreviewSize;

    public static StartPageFragment getInstance() {
        return new StartPageFragment();
    }

    private void setColumns() {

        WindowManager windowManager   = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Without a window manager, mSpan and mPreviewSize keep their defaults.
        if (windowManager == null) {
            return;
        }

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        mSpan = getResources().getInteger(R.integer.start_page_columns);
        // Two thirds of one column after an 8-pixel total margin and 10 pixels per column: 1080
        // pixels and 3 columns give (1072 / 3) - 10 = 347 by integer division, then 347 / 1.5
        // truncates to 231.
        mPreviewSize = (int) twoThirdsOf(
                ((displayMetrics.widthPixels - 8) / mSpan) - 10);
    }

    private float twoThirdsOf(int i) {
        return  i / 1.5f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Comes before the adapter and the view are built, because the grid reads mSpan and
        // binding reads mPreviewSize.
        setColumns();

        mBookmarksAdapter = new BookmarksAdapter();

        // The fragment receives the callbacks itself; onCreateLoader supplies the BookmarksLoader
        // for id 0.
        getLoaderManager().initLoader(0, null, this);
        // The assignment compiles because MainActivity implements OnBookmarkClickListener; any
        // other host activity makes this cast throw ClassCastException.
        mBookmarkListener = (MainActivity) context;
    }

    @Override
    public Loader<ArrayList<BookmarkDescr>> onCreateLoader(int id, Bundle args) {
        return new BookmarksLoader(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_page, container, false);

        RecyclerView gridView = (RecyclerView) view.findViewById(R.id.quick_start_grid);

        gridView.setLayoutManager(new GridLayoutManager(getContext(), mSpan));
        gridView.setAdapter(mBookmarksAdapter);

        return view;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<BookmarkDescr>> loader,
                               ArrayList<BookmarkDescr> data) {
        // A failed load passes null here, and the adapter then reports no items.
        mBookmarksDescr = data;
        mBookmarksAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<BookmarkDescr>> loader) {
        // Clears the delivered list in place; a null list, as after a failed load, is left alone.
        if (mBookmarksDescr != null) {
            mBookmarksDescr.clear();
            mBookmarksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One tile: a title shown under the icon and also used as the cached icon's file name, a full
     * icon URL, and the page URL sent to the listener on click.
     */
    static class BookmarkDescr {
        String description;
        String imageUrl;
        String url;
    }

    /**
     * Binds tiles to the fragment's mBookmarksDescr and keeps downloaded icons in a bookmarks
     * folder of internal storage.
     */
    class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BookmarkPlaceHolder> {
        private static final String BOOKMARKS_DIR = "bookmarks";
        LayoutInflater mInflater;
        private File mBookmarksDir;

        BookmarksAdapter() {
            // Built in onAttach, where getContext is already set.
            mBookmarksDir = new File(getContext().getFilesDir(), BOOKMARKS_DIR);
            if (!mBookmarksDir.exists()) {
                mBookmarksDir.mkdir();
            }

            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            // Null and empty both give 0, so the grid stays empty until a successful load.
            return mBookmarksDescr == null
                   || mBookmarksDescr.size() == 0
                   ? 0
                   : mBookmarksDescr.size();
        }

        @Override
        public void onBindViewHolder(BookmarkPlaceHolder holder, int position) {
            BookmarkDescr tmpDescr = mBookmarksDescr.get(position);
            // The title becomes the file name, so two bookmarks with the same title share one
            // cached icon.
            File          dataFile = new File(mBookmarksDir,
                                              tmpDescr.description);
            // A title that resolves outside the folder, such as one containing "../", gets no
            // cache file, so its icon is downloaded on each bind and never saved.
            if (!isInsideBookmarksDir(dataFile)) {
                dataFile = null;
            }

            // Set before either branch so the click handler and the Picasso callbacks use this
            // position's bookmark, and onBitmapLoaded writes to this bookmark's file.
            holder.setDataFile(dataFile, tmpDescr);

            // Use the cached icon if present, otherwise download it
            if (dataFile != null && dataFile.exists()) {
                // a download still running for this holder's earlier bookmark must not land here
                Picasso.with(getContext()).cancelRequest(holder);
                // decodeFile returns null when the file can't be decoded.
                Bitmap bitmap = BitmapFactory.decodeFile(dataFile.getAbsolutePath());
                BitmapDrawable drawFromFile = new BitmapDrawable(getResources(), bitmap);

                holder.mIcon.setCompoundDrawablesWithIntrinsicBounds(null, drawFromFile, null, null);
                holder.mIcon.setText(mBookmarksDescr.get(position).description);
            } else {
                // The holder is the Picasso Target, so onPrepareLoad, onBitmapLoaded or
                // onBitmapFailed set its icon; equal width and height keep every tile square.
                Picasso.with(getContext())
                        .load(mBookmarksDescr.get(position).imageUrl)
                        .resize(mPreviewSize, mPreviewSize)
                        .into(holder);
            }
        }

        private boolean isInsideBookmarksDir(File file) {
            try {
                // The trailing separator keeps a sibling such as bookmarks2 from passing the
                // prefix test; canonical paths resolve ".." and symbolic links first.
                String base = mBookmarksDir.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException ex) {
                // A path that can't be resolved counts as outside, so no cache file is used.
                return false;
            }
        }

        @Override
        public BookmarkPlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.start_page_item, parent, false);
            return new BookmarkPlaceHolder(view);
        }

        /**
         * One tile, acting as Picasso target and click listener for its TextView, whose top
         * compound drawable holds the icon.
         */
        class BookmarkPlaceHolder extends RecyclerView.ViewHolder
                implements Target,
                View.OnClickListener {
            TextView     mIcon;
            BookmarkDescr mDescr;

            /**
             * Cache file for the bound bookmark, or null when its title resolved outside the
             * bookmarks folder.
             */
            private File targetFile;

            public BookmarkPlaceHolder(View itemView) {
                super(itemView);

                mIcon = (TextView) itemView.findViewById(R.id.start_page_quick_icon);
                mIcon.setOnClickListener(this);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mIcon.setCompoundDrawablesWithIntrinsicBounds(null, errorDrawable, null, null);
                // mDescr comes from setDataFile, which onBindViewHolder calls before it starts the
                // load.
                mIcon.setText(mDescr.description);
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                BitmapDrawable drawable = new BitmapDrawable(mIcon.getResources(), bitmap);
                mIcon.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mIcon.setText(mDescr.description);

                // Cache freshly downloaded icons on disk
                if (from == Picasso.LoadedFrom.NETWORK && targetFile != null) {
                    // Only network loads are written, so icons served from Picasso's own caches
                    // aren't saved again; PNG is lossless, so the quality value 100 has no effect.
                    new Thread(() -> {
                        try {
                            OutputStream stream =
                                    new BufferedOutputStream(
                                            new FileOutputStream(targetFile));
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                            stream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }).start();
                }
            }

            @Override
            public void onClick(View view) {
                // Sends the page URL of the bookmark last bound to this holder.
                mBookmarkListener.onBookmarkClick(mDescr.url);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                mIcon.setCompoundDrawablesWithIntrinsicBounds(null, placeHolderDrawable, null, null);
            }

            /**
             * Called by onBindViewHolder before the icon is set or requested.
             */
            public void setDataFile(File file, BookmarkDescr descr) {
                targetFile = file;
                mDescr = descr;
            }
        }
    }

    /**
     * Implemented by the host activity; receives the URL of the tapped tile.
     */
    public interface OnBookmarkClickListener {
        void onBookmarkClick(String url);
    }
}
