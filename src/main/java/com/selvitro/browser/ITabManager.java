/*
 * Declares what a tab host must do: open, count, clear and reload tabs, take page-load callbacks,
 * open URLs, and show history or the tab selector.
 */
package com.selvitro.browser;

import android.graphics.Bitmap;

import com.selvitro.browser.history.HistoryDB;

public interface ITabManager {
    /**
     * MainMenuAdapter passes getTabsCount() here to add a tab after the last, and 0 after
     * removeAllTabs.
     */
    void openNewTab(int position);

    int getCurrentTabIndex();

    int getTabsCount();

    boolean isTabLoading();

    void removeAllTabs();

    void saveCurrentWebviewScreenshot();

    String getCurrentTabUrl();

    String getDefaultUrl();

    void reloadCurrentTab();

    void onTitleLoaded(String title);

    void onPageStarted(String url, Bitmap favicon);

    void onPageFinished(String url);

    void onPageLoading(int percents);

    void openUrl(String url, boolean newTab);

    HistoryDB getHistoryDBInstance();

    void openTabsSelector();

    void openHistoryTab();

    void stopTabLoading();
}
