package com.selvitro.browser.wzreg;

import java.util.List;

/**
 * Process-wide holder of the server list and the selected index. The instance is created lazily,
 * without locking.
 */
public class ServersList {
    private int mCurrentServer = 0;
    private String mFlagUrlTemplate;
    private List<ServerDescription> mServersList;
    private static ServersList instance;

    private ServersList() {}

    public static ServersList getInstance() {
        if (instance == null)
            instance = new ServersList();

        return instance;
    }

    public int getServersCount() {
        if(mServersList == null)
            return 0;

        return mServersList.size();
    }

    public ServerDescription getServerDescr(int pos){
        // Out-of-range positions give null.
        if(pos >=0 && pos <= mServersList.size() -1)
            return mServersList.get(pos);
        else
            return null;
    }

    public void setServersList(List<ServerDescription> serversList){
        mServersList = serversList;
    }

    public void setFlagUrlTemplate(String tmpl){
        mFlagUrlTemplate = tmpl;
    }

    public int getCurrentServerNum(){
        return mCurrentServer;
    }

    /**
     * Not checked against the list size: getCurrentServerDescr gives null for a position past a
     * later, shorter list.
     */
    public void setCurrentServerNum(int pos){
        mCurrentServer = pos;
    }

    public ServerDescription getCurrentServerDescr() {
        // Null when no list is set, the list is empty or the current position is outside it.
        if (mServersList != null && mServersList.size() > 0)
            return getServerDescr(mCurrentServer);
        else
            return null;
    }
}
