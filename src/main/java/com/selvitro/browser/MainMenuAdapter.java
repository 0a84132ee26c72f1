/*
 * Shows a Menu as RecyclerView rows and carries out each row's action when it is tapped. Until
 * setBaseMenu supplies a menu, getItemCount reports zero. Each item's id picks one of three row
 * layouts, and the same id is stored as the row's tag, which the shared click listener switches
 * on. Proxy and VPN taps change ProxySwitcher state and tint the supplied menu icon grey or in
 * colour, while tab taps are passed to the ITabManager. After any row tap, or a tap on the top
 * row's reload button, the optional ItemMenuClickListener is notified.
 */
package com.selvitro.browser;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;
import com.selvitro.browser.wzreg.ProxyServersListDialog;
import com.selvitro.browser.wzreg.ServerDescription;
import com.selvitro.browser.wzreg.ServersList;

import java.io.File;

class MainMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Source of the rows, in its own item order; while it is null the list is empty.
     */
    private Menu mMenu;


    /**
     * View types returned by getItemViewType; onCreateViewHolder uses them to pick a layout and to
     * decide whether the icon is hidden.
     */
    static final int TOP_MENU_ELEMENT = 0;
    static final int ICON_MENU_ELEMENT = 1;
    static final int STANDART_MENU_ELEMENT = 2;
    private Context mContext;
    private ITabManager mTabManger;
    /**
     * Icon outside the list whose colour filter tracks proxy and VPN state: a null filter shows it
     * in colour, a zero-saturation matrix shows it grey.
     */
    private ImageView mAppMenu;
    private ItemMenuClickListener mItemClickListener;


    /**
     * One listener shared by every non-top row; it finds the tapped item through the id that
     * onBindViewHolder stores as the view's tag.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ProxySwitcher proxySwitcher = ProxySwitcher.getInstance();
            switch ((Integer) v.getTag()) {
                case R.id.menu_mode:
                    // Toggles the proxy: an active proxy is cancelled and the icon is greyed,
                    // otherwise the current server's host and port are applied.
                    if (proxySwitcher.isProxyEnabled()) {
                        proxySwitcher.cancelProxy(mContext.getApplicationContext());
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        mAppMenu.setColorFilter(filter);
                    } else {
                        ServerDescription serverDescription = ServersList.getInstance().getCurrentServerDescr();
                        // With no current server the proxy is cancelled rather than set, and the
                        // icon stays grey; it is shown in colour only once a proxy is set.
                        if (serverDescription != null) {
                            proxySwitcher.setProxy(mContext.getApplicationContext(), serverDescription.host, serverDescription.port);
                            mAppMenu.setColorFilter(null);
                        } else
                            proxySwitcher.cancelProxy(mContext.getApplicationContext());
                    }
                    break;
                case R.id.menu_country_select:
                    // The activity takes the choice, also from a dialog the system re-created.
                    ProxyServersListDialog.getDialogInstanse(Utils.getDensity(mContext),
                            (ProxyServersListDialog.ServerSelectedListener) mContext).show(((AppCompatActivity) mContext).getSupportFragmentManager(), "ProxySrvList");
                    break;
                case R.id.menu_full_mode:
                    // Stopping the VPN re-applies the current server as a proxy when
                    // hasProxySwitchedOn reports true; starting the VPN shows the icon in colour.
                    if (proxySwitcher.isVPNEnabled(mContext.getApplicationContext())) {
                        proxySwitcher.stopVPN(mContext.getApplicationContext());
                        if (proxySwitcher.hasProxySwitchedOn(mContext.getApplicationContext())) {
                            ServerDescription serverDescription = ServersList.getInstance().getCurrentServerDescr();
                            if (serverDescription != null) {
                                proxySwitcher.setProxy(mContext.getApplicationContext(), serverDescription.host, serverDescription.port);
                            } else
                                proxySwitcher.cancelProxy(mContext.getApplicationContext());
                        }

                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        // a re-applied proxy keeps the button in colour
                        mAppMenu.setColorFilter(proxySwitcher.isProxyEnabled() ? null : filter);
                    } else {
                        proxySwitcher.startVPN(mContext.getApplicationContext());
                        mAppMenu.setColorFilter(null);
                    }
                    break;
                case R.id.menu_new_tab:
                    // The current tab's screenshot is saved before another tab or screen takes its
                    // place; the history and tab-selector cases below do the same.
                    mTabManger.saveCurrentWebviewScreenshot();
                    // Passing the count adds the tab after the last one: with tabs at indexes 0 to
                    // 2, the new tab is opened at index 3.
                    mTabManger.openNewTab(mTabManger.getTabsCount());
                    break;
                case R.id.menu_close_tabs:
                    // Once every tab is removed none is left, so a fresh tab is opened at index 0.
                    mTabManger.removeAllTabs();
                    mTabManger.openNewTab(0);
                    break;
                case R.id.menu_show_history:
                    mTabManger.saveCurrentWebviewScreenshot();
                    mTabManger.openHistoryTab();
                    break;
                case R.id.menu_show_tabs:
                    mTabManger.saveCurrentWebviewScreenshot();
                    mTabManger.openTabsSelector();
                    break;
            }
            // Runs after every row tap, including ids that no case above handles.
            if (mItemClickListener != null)
                mItemClickListener.onItemMenuClick();
        }
    };


    /**
     * The context should be the hosting activity, because the country row casts it. appMenu is the
     * icon that proxy and VPN taps tint.
     */
    public MainMenuAdapter(Context context, ITabManager tabManager, ImageView appMenu) {
        mContext = context;
        mTabManger = tabManager;
        mAppMenu = appMenu;

    }


    public Menu getBaseMenu() {
        return mMenu;
    }

    @Override
    public int getItemCount() {
        if (mMenu == null)
            return 0;
        return mMenu.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Classifies rows by item id rather than by position: top_item gets its own layout, and
        // the three proxy/VPN ids get icon rows.
        switch (mMenu.getItem(position).getItemId()) {
            case R.id.top_item:
                return TOP_MENU_ELEMENT;
            case R.id.menu_mode:
            case R.id.menu_country_select:
            case R.id.menu_full_mode:
                return ICON_MENU_ELEMENT;
            default:
                return STANDART_MENU_ELEMENT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuItem item = mMenu.getItem(position);

        // The top row has its own layout with no text or icon to bind: its Like button targets
        // the current tab URL on every bind, and its tag is set.
        if (getItemViewType(position) == TOP_MENU_ELEMENT) {
            ((TopLineViewHolder) holder).pageLikeBtn.setObjectIdAndType(mTabManger.getCurrentTabUrl(), LikeView.ObjectType.PAGE);
            holder.itemView.setTag(item.getItemId());
            return;
        }
        // Icon rows and standard rows both use StandartViewHolder, so this cast holds for every
        // row that is not the top row.
        TextView text = ((StandartViewHolder) holder).itemText;
        text.setText(item.getTitle());
        ImageView icon = ((StandartViewHolder) holder).itemIcon;
        // An icon row's holder may come from another icon row that hid its icon or moved its text.
        if (getItemViewType(position) == ICON_MENU_ELEMENT) {
            icon.setVisibility(View.VISIBLE);
            text.setGravity(Gravity.TOP | Gravity.START);
            text.setPadding(Utils.convertDpToPixels(mContext, 8), 0, 0, 0);
        }
        switch (item.getItemId()) {
            case R.id.menu_mode: {
                // The drawable shows the proxy state, and the icon is hidden while VPN is on; the
                // visibility reset above shows it again on a later bind.
                if (ProxySwitcher.getInstance().isProxyEnabled())
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_menu_proxy_on));
                else
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_menu_proxy_off));
                if (ProxySwitcher.getInstance().isVPNEnabled(mContext.getApplicationContext())) {
                    icon.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.menu_country_select: {
                ServerDescription serverDescr = ServersList.getInstance().getCurrentServerDescr();
                // This row right-aligns its text with 15dp end padding, unlike the 8dp start
                // padding the other icon rows get.
                text.setGravity(Gravity.END);
                text.setPadding(0, 0, Utils.convertDpToPixels(mContext, 15), 0);
                if (serverDescr != null) {
                    text.setText(serverDescr.name);
                    // The flag is read from the app's files directory as name_countryCode.png; for
                    // example, name Paris with code fr gives Paris_fr.png. Nothing is set when
                    // that file does not exist.
                    String flagPath = holder.itemView.getContext().getFilesDir().getAbsolutePath() + "/" + serverDescr.name + "_" + serverDescr.countryCode + ".png";
                    if (new File(flagPath).exists())
                        icon.setImageBitmap(BitmapFactory.decodeFile(flagPath));
                } else {
                    // With no current server, the default label and the bundled flag are shown.
                    text.setText(R.string.proxy_def_server);
                    icon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.def_proxy_flag));
                }
            }
            break;
            case R.id.menu_full_mode: {
                // The VPN row uses the same on/off drawables as the proxy row, chosen by VPN
                // state.
                if (ProxySwitcher.getInstance().isVPNEnabled(mContext.getApplicationContext()))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_menu_proxy_on));
                else
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_menu_proxy_off));
            }
            break;
        }
        holder.itemView.setTag(item.getItemId());

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // The top row inflates its own layout. The others share main_menu_item, and standard rows
        // hide the icon once here, because binding only ever makes icons visible on icon rows.
        if (viewType == TOP_MENU_ELEMENT) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.main_menu_top_item, parent, false);

            return new TopLineViewHolder(v);
        }
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_menu_item, parent, false);
        StandartViewHolder vh = new StandartViewHolder(v);
        if (viewType == STANDART_MENU_ELEMENT)
            vh.itemIcon.setVisibility(View.GONE);
        return vh;
    }

    /**
     * Does not call notifyDataSetChanged, so rows already shown change only once the caller
     * notifies the adapter.
     */
    public void setBaseMenu(Menu menu) {
        mMenu = menu;
    }

    public void setItemMenuClickListener(ItemMenuClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageViewHolder(View v) {
            super(v);
        }


    }

    /**
     * Holds the text and icon for both icon and standard rows; its constructor attaches the shared
     * click listener, so each of these rows is handled by mClickListener.
     */
    class StandartViewHolder extends RecyclerView.ViewHolder {

        TextView itemText;
        ImageView itemIcon;

        public StandartViewHolder(View v) {
            super(v);

            itemText = (TextView) v.findViewById(R.id.menu_item_text);
            itemIcon = (ImageView) v.findViewById(R.id.menu_item_icon);

            v.setOnClickListener(mClickListener);
        }

    }

    /**
     * Only the reload button of the top row is wired, through a TopLineClickListener that is given
     * this holder; the row view itself gets no listener.
     */
    class TopLineViewHolder extends RecyclerView.ViewHolder {

        LikeView pageLikeBtn;

        public TopLineViewHolder(View v) {
            super(v);

            pageLikeBtn = (LikeView) v.findViewById(R.id.page_like_btn);

            v.findViewById(R.id.menu_reload_btn).setOnClickListener(new TopLineClickListener(this));
        }

        /**
         * Reloads the current tab and then notifies the menu listener, just as a row tap does.
         */
        void onTopLineClick(View v) {
            mTabManger.reloadCurrentTab();
            if (mItemClickListener != null)
                mItemClickListener.onItemMenuClick();
        }

    }

    /**
     * Called after any menu action, from a row or from the reload button; it is set with
     * setItemMenuClickListener and may be left null.
     */
    interface ItemMenuClickListener {
        void onItemMenuClick();
    }
}
