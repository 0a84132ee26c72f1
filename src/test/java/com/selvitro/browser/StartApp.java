/*
 * Launches MainActivity with its permissions granted and waits until the server list has entries
 * and the grid's last bookmark shows its icon. It then prints the tab counter, URL field, bookmark
 * titles and current server, and renders the window's decor view into a PNG. Waiting first means
 * the prints and the picture show the loaded screen rather than a half-filled one.
 */
package com.selvitro.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selvitro.browser.wzreg.ServersList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches MainActivity under Robolectric as its host would, lets it
 * settle, prints what the screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start(true).get();
        RecyclerView grid = activity.findViewById(R.id.quick_start_grid);
        // Index 1 of getCompoundDrawables is the top drawable, where a bookmark's icon sits; only
        // the last child's icon is part of the condition.
        Host.settle(() -> ServersList.getInstance().getServersCount() > 0 && grid.getChildCount() > 0
                && ((TextView) grid.getChildAt(grid.getChildCount() - 1)).getCompoundDrawables()[1] != null);

        System.out.println("tabs: " + ((TextView) activity.findViewById(R.id.tabControl)).getText());
        System.out.println("url field: \"" + ((TextView) activity.findViewById(R.id.urlEditor)).getText() + "\"");
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println("bookmark: " + ((TextView) grid.getChildAt(i)).getText());
        System.out.println("servers: " + ServersList.getInstance().getServersCount()
                + ", current: " + ServersList.getInstance().getCurrentServerDescr().name);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the capture covers the whole window.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // no target directory exists there.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
