/*
 * Stands in for the Android system around the app in tests. The constructor builds one real
 * AudioService, routes every bind to it and makes every MediaPlayer source report 1.5 s of media.
 * launch starts an activity as the launcher would and then calls settle. settle drains the queue
 * of started services, idling the main looper around each step so broadcasts and newly started
 * services are picked up. screenshot renders a laid-out view to a PNG.
 */
package com.mivorio.dev530702.app1074895;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app under Robolectric: starts screens by their launcher intents,
 * binds the real AudioService, runs the services the screens start and gives the media player
 * every track's media (1.5 s, as the bundled chime).
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once, so every bind and start in a test reaches this same service and its state.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /**
     * Rises with each AudioService start, as the system's start ids would.
     */
    private int startId;

    AndroidHost() {
        // Each data source reports 1500 ms of duration and no preparation delay, so playback needs
        // no real media files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
    }

    /**
     * The activities the manifest offers the launcher.
     */
    List<String> launcherActivities() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /**
     * Starts the screen with its launcher intent through create, start, resume and its first
     * layout, then lets the services it starts finish their work.
     */
    ActivityController<? extends Activity> launch(String className) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, className);
        // setup() takes the activity through create, start, post-create and resume; visible()
        // attaches its window so its views get measured.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().visible();
        settle();
        return controller;
    }

    /**
     * Runs every service started so far, as the system would, delivering the broadcasts in
     * between, until none is left.
     */
    void settle() {
        // Idles first so pending main-thread work, including work that starts services, runs
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService starts go to the shared instance rather than a new one, so its
                // state carries over.
                audio.get().onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    // Any other service must be an IntentService that declares onHandleIntent
                    // itself; reflection reaches the protected method from this package, and a
                    // missing method becomes IllegalStateException.
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    IntentService service = Robolectric.buildService(type, intent).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot run " + name, e);
                }
            }
            // Idles after each run so its broadcasts are delivered and any services it started are
            // queued for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes the window of an activity or a dialog as a PNG.
     */
    static void screenshot(View root, File file) throws IOException {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
