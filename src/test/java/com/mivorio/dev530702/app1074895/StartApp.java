package com.mivorio.dev530702.app1074895;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: starts every launcher screen as Android would and writes a screenshot of
 * each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void startEachScreen() throws Exception {
        AndroidHost host = new AndroidHost();
        assertFalse(host.launcherActivities().isEmpty());
        for (String screen : host.launcherActivities()) {
            ActivityController<? extends Activity> controller = host.launch(screen);
            AndroidHost.screenshot(controller.get(), new File("target/screens/" + controller.get().getClass().getSimpleName() + ".png"));
            controller.pause().stop().destroy();
        }
    }
}
