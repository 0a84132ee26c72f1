/*
 * Callback that receives the list of servers once it has been downloaded.
 */
package com.selvitro.browser.wzreg;

import java.util.List;

public interface ServersListDownloadedListener {

    void onServersListDownload(List<ServerDescription> servers);
}
