package com.selvitro.browser;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensWithToolbarAndOneStartTab() {
        MainActivity a = Host.start(true).get();
        assertEquals("1", ((TextView) a.findViewById(R.id.tabControl)).getText().toString());
        Host.settle(() -> com.selvitro.browser.wzreg.ServersList.getInstance().getServersCount() > 0);
    }
}
