/*
 * Runs each test once for every screen name in screens(), launching that activity through
 * AndroidHost and driving it the way a listener would: row taps, toolbar and context menus, seek
 * bar, dialogs and rotation. Tests that recreate or relaunch the activity reassign activity, so
 * later view lookups reach the new instance. Playback is checked on the AudioService from
 * host.audio, and persisted state through shared preferences and the screen's saved playlist file.
 * The fixed 360 by 640 dp configuration keeps layout-dependent results the same between runs.
 */
package com.mivorio.dev530702.app1074895;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * What each screen does for a listener: every screen is started by its launcher intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each screen name also becomes the displayed test name through "{0}".
        return Arrays.asList(new Object[][]{{"Audio628921"}, {"Audio628922"}, {"Audio628923"}, {"Audio628924"}});
    }

    private final String screen;
    private AndroidHost host;
    private ActivityController<? extends Activity> controller;
    private AppCompatActivity activity;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws ClassNotFoundException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AndroidHost();
        // The activity class name is the package followed by the screen name, e.g. the package
        // plus "Audio628923".
        controller = host.launch("com.mivorio.dev530702.app1074895." + screen);
        activity = (AppCompatActivity) controller.get();
    }

    /**
     * The return type is inferred at the call site, so a view of the wrong type fails with
     * ClassCastException there.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Measures and lays out the list at 720 by 1280 pixels first, because a RecyclerView has no
     * view holders before layout. A position without a laid-out holder ends in a
     * NullPointerException.
     */
    private View row(int position) {
        RecyclerView recycler = view(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses the row and picks the context menu entry with this title.
     */
    private void contextMenu(int position, int titleRes) {
        assertTrue(row(position).performLongClick());
        // The long press must open an AlertDialog listing the menu entries; any other dialog fails
        // the cast.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = ((android.app.AlertDialog) menu).getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their shown text, so the title resource must resolve to
            // exactly the label in the menu.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    @Test
    public void startShowsTitleRowsAndControls() {
        // The title string is looked up by name, e.g. "Audio628921_activity_title".
        int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
        RecyclerView recycler = view(R.id.recycler);
        // At least three rows, the first titled "Chime"; row 1 and row 2 are used by the other
        // tests.
        assertTrue(recycler.getAdapter().getItemCount() >= 3);
        assertEquals("Chime", ((AudioItem) ((AudioListAdapter) recycler.getAdapter()).getItem(0)).title);
        // Launching the screen has already written its playlist file.
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertNotNull(view(id));
        }
    }

    @Test
    public void rowAndControlsPlayPauseMoveSeekAndStop() {
        AudioService service = host.audio.get();
        // Stops any playback started at launch so the row tap starts from a stopped service; 99 is
        // only a start id.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 99);
        host.settle();
        row(1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Chime (download)", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(text(R.id.track_title).contains("Chime (download)"));
        // The total time shows the track length as minutes and seconds.
        assertEquals("0:01", text(R.id.time_total));
        // the playback notification opens this screen
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Play after a pause and a rotation resumes where it paused
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        view(R.id.pause).performClick();
        host.settle();
        assertTrue(service.isPaused());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 700);
        // Recreating models a rotation; the new activity must show Play and resume from the paused
        // position rather than from 0.
        controller.recreate();
        host.settle();
        activity = (AppCompatActivity) controller.get();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        view(R.id.play).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= paused);

        // Next from row 1 reaches "Live radio" and previous comes back.
        view(R.id.next).performClick();
        host.settle();
        assertEquals("Live radio", service.getCurrentItem().title);
        view(R.id.prev).performClick();
        host.settle();
        assertEquals("Chime (download)", service.getCurrentItem().title);

        SeekBar seekBar = view(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is driven in the order a drag produces: start, a user change to 1000, then
        // stop.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1000);
        listener.onProgressChanged(seekBar, 1000, true);
        listener.onStopTrackingTouch(seekBar);
        host.settle();
        assertEquals("0:01", text(R.id.time_current));

        // The stop menu item must stop the service, not just pause it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayLeavesRecreationAndRunningPlaybackAlone() {
        AudioService service = host.audio.get();
        // a track asked for by the launching intent plays then, and not again after a rotation
        controller.pause().stop().destroy();
        service.onStartCommand(new Intent(service.getStopAction()), 0, 99);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(activity, activity.getClass().getName());
        controller = Robolectric.buildActivity(activity.getClass(), new Intent(launch).putExtra("AutoPlayTrack", 1)).setup();
        host.settle();
        assertEquals("Chime (download)", service.getCurrentItem().title);
        // Stopping before the rotation shows that the recreated activity, which still holds the
        // AutoPlayTrack extra, does not start playback again.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 100);
        controller.recreate();
        host.settle();
        assertTrue(service.isStopped());

        // a fresh launch whose list arrives before the service connects leaves a playing track alone
        activity = (AppCompatActivity) controller.get();
        row(1).performClick();
        host.settle();
        controller.pause().stop().destroy();
        ComponentName audio = new ComponentName(activity, AudioService.class);
        // Marked unbindable, so the relaunch's bind does not connect by itself. The last recorded
        // connection is then connected by hand after the activity has settled, so the list is in
        // place before the service connects.
        shadowOf(activity.getApplication()).declareComponentUnbindable(audio);
        controller = Robolectric.buildActivity(activity.getClass(), launch).setup();
        host.settle();
        List<ServiceConnection> bound = shadowOf(activity.getApplication()).getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceConnected(audio, service.onBind(new Intent()));
        host.settle();
        // The track started from row 1 before the relaunch must still be the one playing.
        assertTrue(service.isPlaying());
        assertEquals("Chime (download)", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        // The modes are kept in preferences named after AudioActivity, shared by every screen.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev530702.app1074895.AudioActivity", 0);
        view(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));

        android.widget.ImageView repeat = view(R.id.indicator_repeat);
        view(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
        // The indicator shows the repeat-one drawable while ONE_TRACK is on.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));
        // Choosing a mode in the menu reaches the running service as well as the preferences.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
    }

    @Test
    public void shareFromMenuAndRow() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The menu share text names the first track, "Chime".
        assertEquals(activity.getString(R.string.listening_to, "Chime"), share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_share);
        Intent rowShare = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, rowShare.getAction());
        // A row share also appends the track's uri after the title.
        assertEquals(activity.getString(R.string.listening_to, "Chime (download)") + " http://localhost:8000/chime.ogg",
                rowShare.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoFromRowSurvivesRotation() throws IOException {
        // Robolectric keys file descriptor sources by this string, so metadata registered under
        // the asset's start offset is what the retriever finds for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/chime.ogg")) {
            DataSource source = DataSource.toDataSource("asset at " + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        }
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Polls until the info dialog has its artist field in place.
        CacheTest.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Mivorio", String.valueOf(((TextView) info.findViewById(R.id.artist_text)).getText()));
        assertEquals("Chime", String.valueOf(((TextView) info.findViewById(R.id.title_text)).getText()));

        controller.recreate();
        host.settle();
        activity = (AppCompatActivity) controller.get();
        // After the rotation the info dialog is shown again with the same content.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Mivorio", String.valueOf(((TextView) again.findViewById(R.id.artist_text)).getText()));
        again.cancel();

        // Row 2 is the live stream; its info shows the title and hides the shoutcast line.
        contextMenu(2, R.string.audio_context_menu_track_info);
        CacheTest.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog stream = ShadowDialog.getLatestDialog();
        assertEquals("Live radio", String.valueOf(((TextView) stream.findViewById(R.id.title_text)).getText()));
        assertEquals(View.GONE, stream.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Grants or withdraws the write-settings grant that setting a sound needs.
     */
    private void allowWriteSettings(boolean allowed) {
        // Storage permission is granted in both cases; only the write-settings app-op changes
        // between allowed and errored.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) activity.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsSoundFromRow() {
        allowWriteSettings(true);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, android.media.RingtoneManager.TYPE_ALARM));

        // A live stream cannot become a sound, and the toast names the kind of sound asked for.
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With write settings refused, choosing a ringtone asks first, and its positive button
        // opens the system write-settings screen for a result.
        allowWriteSettings(false);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void setARemoteTrackAsAlarmSound() throws Exception {
        byte[] served;
        // The server returns the bytes of the bundled asset, so the alarm's content can be
        // compared with them exactly.
        try (java.io.InputStream in = activity.getAssets().open(screen + "/chime.ogg")) {
            served = in.readAllBytes();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/chime.ogg", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        try {
            // the saved list, read back when the app next starts, points the download row at this server
            controller.pause().stop().destroy();
            host.settle();
            host = new AndroidHost();
            Path saved = activity.getFileStreamPath(screen + "_playlist.json").toPath();
            // Replaces the saved list's original host and port with the loopback server's address,
            // so the download row points at this server.
            Files.write(saved, new String(Files.readAllBytes(saved), StandardCharsets.UTF_8)
                    .replace("localhost:8000", "127.0.0.1:" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
            controller = host.launch("com.mivorio.dev530702.app1074895." + screen);
            activity = (AppCompatActivity) controller.get();
            allowWriteSettings(true);
            contextMenu(1, R.string.audio_context_menu_alarm_sound);
            android.net.Uri alarm = android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, android.media.RingtoneManager.TYPE_ALARM);
            try (java.io.InputStream in = activity.getContentResolver().openInputStream(alarm)) {
                // The alarm's content must equal the served bytes exactly.
                assertArrayEquals(served, in.readAllBytes());
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * The spinner a menu item shows as its action view, when it is in the window.
     */
    private static ProgressBar spinner(View view) {
        // SeekBar is a ProgressBar too, so it is excluded; the first other ProgressBar in a
        // depth-first walk is returned.
        if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
            return (ProgressBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = spinner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void refreshExpandsAgain() {
        // Clearing the manager's preferences makes the STATUS read at the end come only from this
        // refresh.
        activity.getSharedPreferences("com.mivorio.dev530702.app1074895." + screen + ".PlaylistManager", 0).edit().clear().commit();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // A single idle leaves the refresh in progress, so its spinner must be showing; after
        // settle it is gone and STATUS reads SAVED.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        assertTrue(spinner(decor).isAttachedToWindow() && spinner(decor).isShown());
        host.settle();
        assertNull(spinner(decor));
        assertEquals("SAVED", activity.getSharedPreferences("com.mivorio.dev530702.app1074895." + screen + ".PlaylistManager", 0)
                .getString("STATUS", ""));
    }

    @Test
    public void nowPlayingTextSoundNamesAndSavedModes() throws ClassNotFoundException {
        // the now-playing text of an untagged track is its title
        contextMenu(0, R.string.audio_context_menu_share);
        // The share text of an untagged track uses its title, "Chime".
        assertEquals(activity.getString(R.string.listening_to, "Chime"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // the saved modes come back with the screen
        activity.getSharedPreferences("com.mivorio.dev530702.app1074895.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // The screen is closed and playback stopped, so the relaunch restores the modes from the
        // saved preferences.
        controller.pause().stop().destroy();
        host.audio.get().onStartCommand(new Intent(host.audio.get().getStopAction()), 0, 99);
        activity = (AppCompatActivity) host.launch("com.mivorio.dev530702.app1074895." + screen).get();
        // Both saved modes must reach the audio service after the relaunch.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
    }
}
