/*
 * Checks the ServersList singleton's bounds. An index inside the list returns that entry and one
 * outside returns null. The list and current index stay in the singleton between calls, so each
 * step builds on what the one before it left.
 */
package com.selvitro.browser;

import static org.junit.Assert.*;

import com.selvitro.browser.wzreg.ServerDescription;
import com.selvitro.browser.wzreg.ServersList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The server list's bounds, which the menu and the country dialog rest on. */
public class ServersListTest {
    @Test
    public void positionsOutsideTheListAndAnEmptyListGiveNoServer() {
        ServersList list = ServersList.getInstance();
        ServerDescription first = new ServerDescription();
        ServerDescription second = new ServerDescription();
        list.setServersList(Arrays.asList(first, second));
        list.setCurrentServerNum(1);
        assertSame(second, list.getCurrentServerDescr());
        assertSame(first, list.getServerDescr(0));
        assertNull(list.getServerDescr(-1));
        assertNull(list.getServerDescr(2));
        // The current index stays 1 while the list shrinks to one entry, so it now points past the
        // end.
        list.setServersList(Arrays.asList(first));
        assertNull(list.getCurrentServerDescr());
        list.setServersList(new ArrayList<>());
        assertNull(list.getCurrentServerDescr());
        assertEquals(0, list.getServersCount());
        // A null list counts as empty: no current server and a count of zero.
        list.setServersList(null);
        assertNull(list.getCurrentServerDescr());
        assertEquals(0, list.getServersCount());
    }
}
