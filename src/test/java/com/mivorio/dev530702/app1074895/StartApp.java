/*
 * Launches each launcher activity under Robolectric with native graphics and screenshots its decor
 * view. On the Audio628921 screen it also long-presses a row, picks the first menu entry and
 * screenshots the track-info dialog that opens. Each activity is torn down before the next one
 * starts.
 */
package com.mivorio.dev530702.app1074895;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start command (scripts/start.sh): starts every launcher screen as Android would and writes
 * a screenshot of each to target/screens/, and one of the first screen's track info on its live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void startEachScreen() throws Exception {
        AndroidHost host = new AndroidHost();
        // An empty list would let the loop pass without launching anything, so it fails here
        // instead.
        assertFalse(host.launcherActivities().isEmpty());
        for (String screen : host.launcherActivities()) {
            ActivityController<? extends Activity> controller = host.launch(screen);
            Activity activity = controller.get();
            AndroidHost.screenshot(activity.getWindow().getDecorView(),
                    new File("target/screens/" + activity.getClass().getSimpleName() + ".png"));
            if (screen.endsWith("Audio628921")) {
                RecyclerView recycler = activity.findViewById(R.id.recycler);
                // Adapter position 2 must already be laid out in the 640dp-high window; otherwise
                // findViewHolderForAdapterPosition gives null and the test throws.
                recycler.findViewHolderForAdapterPosition(2).itemView.performLongClick();
                ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                // getChildAt(0) needs the dialog's list to have laid out its rows.
                menu.performItemClick(menu.getChildAt(0), 0, menu.getAdapter().getItemId(0));
                host.settle();
                // The screenshot waits until the latest dialog has R.id.title_text, so it captures
                // the info dialog and not the menu.
                CacheTest.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
                AndroidHost.screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        new File("target/screens/Audio628921-live-stream-info.png"));
                ShadowDialog.getLatestDialog().cancel();
            }
            // This finishes the lifecycle in order, so a screen is destroyed before the next one
            // is launched.
            controller.pause().stop().destroy();
        }
    }
}
