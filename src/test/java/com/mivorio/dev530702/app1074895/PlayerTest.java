/*
 * Exercises the four playlist manager services, the audio service, the ringtone service and the
 * Playlist model under Robolectric. Services are built directly and their handlers called in the
 * test thread, so each step finishes before the next assertion. One receiver, registered through
 * listen, appends every matching local broadcast to broadcasts. last and states idle the main
 * looper before reading that list, because local broadcasts are delivered there. Most tests first
 * fix every media duration at 1000 ms with no preparation delay, so prepare, seek and completion
 * timings are predictable.
 */
package com.mivorio.dev530702.app1074895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Package prefix with a trailing dot; action, broadcast and extra names are built by appending
     * to it.
     */
    private static final String P = "com.mivorio.dev530702.app1074895.";
    /**
     * Every manager extra key starts with X, e.g. X + "FILENAME", and all four managers share this
     * one extra namespace while their action and broadcast names differ.
     */
    private static final String X = P + "PlaylistManager.extra.";

    private Application app;
    /**
     * Filled by the receiver in delivery order; tests clear it whenever a step must be judged on
     * its own broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A single receiver instance serves every test and every listen call, so it is
        // unregistered before each new filter.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never call listen.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private Intent last() {
        // Idling first delivers any queued local broadcasts. With none recorded, get(-1) throws
        // and the test fails.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Holds what differs between the four managers: the service class, the screen name behind its
     * action and resource names, and static accessors for the playlist slot the manager fills.
     */
    private static class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setTemplate;
        final Supplier<Playlist> current;
        final String screen;

        Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> setTemplate, Supplier<Playlist> current) {
            this.type = type;
            this.screen = screen;
            // For screen "Audio628921" this gives P + "Audio628921.PlaylistManager."; actions then
            // append "action." and broadcasts append "broadcast.".
            this.prefix = P + screen + ".PlaylistManager.";
            this.setTemplate = setTemplate;
            this.current = current;
        }
    }

    /**
     * Builds the full request a manager takes: file name, maximum age in milliseconds, the
     * save-after-expanding flag and four array resource ids.
     */
    private Intent request(Manager manager, String action, String fileName, long maxAge) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
        intent.putExtra(X + "FILENAME", fileName);
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        String[] kinds = {"files", "titles", "descriptions", "types"};
        String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < 4; i++) {
            // Ids are looked up by name, e.g. "Audio628922_track_titles" of type array.
            // getIdentifier returns 0 for a missing array, so a missing resource reaches the
            // manager as id 0 rather than failing here.
            intent.putExtra(X + extras[i], app.getResources().getIdentifier(manager.screen + "_track_" + kinds[i], "array", app.getPackageName()));
        }
        return intent;
    }

    private void run(Manager manager, String action, String fileName, long maxAge) {
        Intent intent = request(manager, action, fileName, maxAge);
        // create only runs onCreate; the overload below then delivers the intent.
        run(Robolectric.buildService(manager.type, intent).create(), intent);
    }

    /**
     * Hands the intent to the service's onHandleIntent, as IntentService does, then destroys it.
     */
    private static void run(ServiceController<? extends IntentService> controller, Intent intent) {
        try {
            // getDeclaredMethod looks only at the runtime class itself, so each manager must
            // declare onHandleIntent directly or this throws NoSuchMethodException.
            java.lang.reflect.Method handle = controller.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including an exception thrown inside the handler (wrapped as
            // InvocationTargetException), become test failures.
            throw new AssertionError(e);
        }
        // Destroying after the single intent mirrors an IntentService stopping once its queue is
        // empty. The idle then delivers broadcasts sent from the handler or from onDestroy.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Audio628924 keeps its list through setLoadedPlaylist and getLoadedPlaylist, while the
        // other three use the current-playlist accessors.
        List<Manager> managers = Arrays.asList(
                new Manager(Audio628921_PlaylistManager.class, "Audio628921", Audio628921_PlaylistManager::setCurrentPlaylist, Audio628921_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio628922_PlaylistManager.class, "Audio628922", Audio628922_PlaylistManager::setCurrentPlaylist, Audio628922_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio628923_PlaylistManager.class, "Audio628923", Audio628923_PlaylistManager::setCurrentPlaylist, Audio628923_PlaylistManager::getCurrentPlaylist),
                new Manager(Audio628924_PlaylistManager.class, "Audio628924", Audio628924_PlaylistManager::setLoadedPlaylist, Audio628924_PlaylistManager::getLoadedPlaylist));
        for (Manager manager : managers) {
            broadcasts.clear();
            // Re-registering with only this manager's five broadcast actions keeps earlier
            // managers' filters out of the record.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            String b = manager.prefix + "broadcast.";
            listen(b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_LOADED", b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
            // Each screen has its own file name, so files written for one manager do not affect
            // the next pass.
            String file = manager.screen + "_playlist.json";

            // 86400000 ms is one day. No file exists yet, so LOAD must report NOT_LOADED with
            // status NOT_FOUND.
            run(manager, "LOAD", file, 86400000L);
            assertEquals(b + "PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals("NOT_FOUND", last().getStringExtra(X + "STATUS"));

            // a PLAY that waits for the list is served by the expanded list
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            // The PLAY names the id screen + "/playlist" before any list with that id exists. The
            // assertSame further down shows the service later plays the list that EXPAND produces.
            audio.get().onStartCommand(command(audio.get().getPlayAction(), 0)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, manager.screen + "/playlist"), 0, 1);
            // The template carries only an id and a title; EXPAND fills in the tracks from the
            // array resources in the request.
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(manager.screen + "/playlist", "Template");
            manager.setTemplate.accept(template.build());
            run(manager, "EXPAND", file, 0);
            // EXPANDED is looked for anywhere in the record because SAVED follows it when
            // save-after-expanding is true.
            assertTrue(broadcasts.stream().anyMatch(i -> (b + "PLAYLIST_EXPANDED").equals(i.getAction())));
            assertEquals(b + "PLAYLIST_SAVED", last().getAction());
            Playlist expanded = manager.current.get();
            // The first expanded track's uri comes from the screen's files array.
            assertEquals("chime.ogg", expanded.getItem(0).uri);
            assertTrue(app.getFileStreamPath(file).exists());
            assertSame(expanded, audio.get().getPlaylist());
            audio.destroy();

            // A file saved moments ago is within the one-day age, so LOAD yields a new Playlist
            // object equal in id and shuffle order.
            run(manager, "LOAD", file, 86400000L);
            assertEquals(b + "PLAYLIST_LOADED", last().getAction());
            Playlist loaded = manager.current.get();
            assertNotSame(expanded, loaded);
            assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameShuffle(expanded));

            // Backdating the file by two days makes it older than the one-day maximum, so the next
            // LOAD reports STALE. A false return from setLastModified means the time was not
            // changed and fails here.
            assertTrue(app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            run(manager, "LOAD", file, 86400000L);
            assertEquals("STALE", last().getStringExtra(X + "STATUS"));

            // Deleting the file first shows that SAVE writes the list afresh rather than touching
            // an existing file.
            app.getFileStreamPath(file).delete();
            run(manager, "SAVE", file, 0);
            assertEquals(b + "PLAYLIST_SAVED", last().getAction());
            assertTrue(app.getFileStreamPath(file).exists());

            // a CANCEL started while the service holds a LOAD makes that LOAD report cancelled
            Intent cancel = new Intent(manager.prefix + "action.CANCEL", null, app, manager.type);
            Intent load = new Intent(manager.prefix + "action.LOAD", null, app, manager.type)
                    .putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
            // CANCEL reaches the instance through onStartCommand, then LOAD is handed straight to
            // onHandleIntent on that same instance, modelling a cancel that arrives while a LOAD
            // waits.
            run(Robolectric.buildService(manager.type, cancel).create().startCommand(0, 1), load);
            assertEquals(b + "ERROR", last().getAction());
            assertEquals("CANCELLED_LOADING", last().getStringExtra(X + "STATUS"));

            // and a CANCEL before an EXPAND is reported once, as cancelled
            broadcasts.clear();
            // The count of one shows the cancelled EXPAND sends neither EXPANDED nor SAVED.
            run(Robolectric.buildService(manager.type, cancel).create().startCommand(0, 1), request(manager, "EXPAND", file, 0));
            assertEquals(1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", last().getStringExtra(X + "STATUS"));

            // a file that cannot be read is not loaded, with ERROR_LOADING as the reason
            try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("{items".getBytes(StandardCharsets.UTF_8));
            }
            run(manager, "LOAD", file, 0);
            assertEquals(b + "PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals("ERROR_LOADING", last().getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void podcastEntryExpandsIntoItsEpisodes() throws IOException {
        // Port 0 lets the system pick a free loopback port, and base is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            // The feed has three items, but only two carry an audio enclosure.
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>One</title><enclosure url=\"" + base + "/1.ogg\" type=\"audio/ogg\"/></item>"
                    + "<item><title>Two</title><description>Second</description><enclosure url=\"" + base + "/2.ogg\" type=\"audio/ogg\"/></item>"
                    + "<item><title>No audio</title></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The second and third tracks are podcasts. The third feed is on port 1 of the
            // loopback address, where nothing is served.
            Playlist playlist = new Playlist.PlaylistBuilder("Audio628921/playlist_0", "Pods").addTracks(
                    new String[]{"chime.ogg", base + "/feed.xml", "http://127.0.0.1:1/none.xml"},
                    new String[]{"Chime", "Feed", "Gone"}, new String[]{"", "", ""},
                    new String[]{"asset", "podcast", "podcast"}).build();
            // Three tracks result: the asset plus the two episodes with enclosures. Neither the
            // item without audio nor the unreachable feed adds a track.
            assertEquals(3, playlist.size());
            assertEquals("Two", playlist.getItem(2).title);
            assertEquals(base + "/2.ogg", playlist.getItem(2).uri);
            // Episode entries become FILE items pointing at their enclosure urls.
            assertEquals(AudioItem.Type.FILE, playlist.getItem(1).type);
            assertTrue(Playlist.isExpandable(app, R.array.Audio628921_track_types, R.array.Audio628921_track_files));
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Builds a list with id "Audio628921/playlist_0" whose titles are "T0", "T1" and so on, one
     * per uri, all of type asset.
     */
    private Playlist assetList(String... uris) {
        String[] titles = new String[uris.length], types = new String[uris.length];
        Arrays.fill(types, "asset");
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "T" + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio628921/playlist_0", "List");
        // The description array holds only nulls.
        return builder.addTracks(uris, titles, new String[uris.length], types).build();
    }

    /**
     * Returns the EXTRA_STATE values of state broadcasts in order and clears the record, so each
     * call sees only what happened since the previous one.
     */
    private List<String> states() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        broadcasts.clear();
        return states;
    }

    private static Intent command(String action, int index) {
        // Actions that choose no track are sent with index -1.
        return new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    @Test
    public void audioServicePlaysPausesStopsMovesSeeksAndFails() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        listen(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR, AudioService.BROADCAST_TRACK_CHANGED);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // The binder returned by onBind holds a reference back to this same service.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // The third uri names no existing asset; it is used at the end to make preparation fail.
        Playlist playlist = assetList("chime.ogg", "chime.ogg", "missing.ogg");
        service.setPlaylist(playlist);

        service.onStartCommand(command(service.getPlayAction(), 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.stream().anyMatch(i -> "T1".equals(i.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT))));
        assertEquals(List.of("Preparing", "Playing"), states());
        // 1000 comes from the media info provider set at the top of the test.
        assertEquals(1000, service.getDuration());

        // Pausing and then playing the same index resumes it, so only Paused and Playing appear,
        // with no second Preparing.
        service.onStartCommand(command(service.getPauseAction(), -1), 0, 2);
        service.onStartCommand(command(service.getPlayAction(), 1), 0, 3);
        assertEquals(List.of("Paused", "Playing"), states());

        service.seekTo(400);
        // seekTo sends a position broadcast carrying the requested 400 ms.
        assertEquals(400, last().getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));

        // Previous from index 1 prepares index 0; next then returns to 1, and its states are only
        // drained.
        service.onStartCommand(command(service.getPreviousAction(), -1), 0, 4);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
        service.onStartCommand(command(service.getNextAction(), -1), 0, 5);
        states();
        assertEquals(1, playlist.getCurrentIndex());

        service.onStartCommand(command(service.getStopAction(), -1), 0, 6);
        assertEquals(List.of("Stopped"), states());
        // After a stop the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());

        service.onStartCommand(command(service.getPlayAction(), 2), 0, 7);
        // Index 2 is the missing asset, so preparation is followed straight by Stopped.
        assertEquals(List.of("Preparing", "Stopped"), states());
        controller.destroy();
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist saved = assetList("chime.ogg", "chime.ogg");
        // The list is saved under the file name the Audio628921 manager reads.
        new Playlist.PlaylistLoader(saved).save(app, "Audio628921_playlist.json");
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // The PLAY carries the list id, the wanted track title and a pending LOAD for that
        // manager. The service has no list yet, so it starts the load instead of playing.
        Intent play = command(service.getPlayAction(), 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_TITLE, "T1")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(app, 1,
                        Audio628921_PlaylistManager.createLoadIntent(app, "Audio628921_playlist.json"),
                        android.app.PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Nothing is playing, or even set, until the manager has loaded the file.
        assertNull(service.getPlaylist());
        // The intent the pending LOAD started, as recorded by the shadow application.
        Intent load = shadowOf(app).getNextStartedService();
        Audio628921_PlaylistManager manager = Robolectric.buildService(Audio628921_PlaylistManager.class, load).create().get();
        // Handled directly, then idling delivers the loaded broadcast; the service must take that
        // list and play the track titled "T1".
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPlaylist().isSamePlaylist(saved));
        assertEquals("T1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        controller.destroy();
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        listen(AudioService.BROADCAST_STATE_CHANGED);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Playlist playlist = assetList("chime.ogg", "chime.ogg");
        service.setPlaylist(playlist);
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // With two tracks, starting at index 1: ONE_TRACK replays index 1, ALL_TRACKS wraps to 0,
        // and OFF stays at 1 and stops.
        int[] expected = {1, 0, 1};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            service.onStartCommand(command(service.getPlayAction(), 1), 0, i);
            states();
            // Idling 1000 ms passes the 1000 ms duration, so the completion callback runs.
            ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(expected[i], playlist.getCurrentIndex());
            assertEquals(modes[i] == Playlist.RepeatMode.OFF ? List.of("Stopped") : List.of("Preparing", "Playing"), states());
            service.onStartCommand(command(service.getStopAction(), -1), 0, 9);
            states();
        }
        controller.destroy();
    }

    @Test
    public void setRingtoneServiceSetsTheDefaultSoundOrReportsAnError() throws IOException {
        // The ringtone service is run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioItem asset = new AudioItem("chime.ogg", "Chime", "", AudioItem.Type.ASSET);
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, asset)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio628921")
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
            // For each sound type, the default uri must then resolve to content with at least one
            // readable byte.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, last().getAction());
            try (java.io.InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertTrue(in.read(new byte[16]) > 0);
            }
        }
        // A stream and a file at a path that does not exist must both be refused with ERROR.
        AudioItem[] bad = {new AudioItem("http://localhost:8000/stream", "Radio", "", AudioItem.Type.STREAM),
                new AudioItem("/nowhere/gone.ogg", "Gone", "", AudioItem.Type.FILE)};
        for (AudioItem item : bad) {
            service.onHandleIntent(new Intent().putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            assertEquals(SetRingtoneService.BROADCAST_ERROR, last().getAction());
        }
    }

    @Test
    public void playlistRules() throws IOException {
        Playlist a = assetList("a.ogg", "b.ogg", "c.ogg");
        Playlist b = assetList("a.ogg", "b.ogg", "c.ogg");
        // identity: same list by id, same instance by matches, same order by hasSameShuffle
        assertTrue(a.isSamePlaylist(b) && !a.isSamePlaylist(null));
        assertTrue(a.matches(a) && !a.matches((Object) b));
        assertTrue(a.hasSameShuffle(b));
        // b's second item is found at index 1 in a. An item with the same uri but another title
        // gives -1, so item lookup compares more than the uri, while the String overload finds
        // "c.ogg" at 2.
        assertEquals(1, a.indexOf(b.getItem(1)));
        assertEquals(-1, a.indexOf(new AudioItem("b.ogg", "other", "", AudioItem.Type.ASSET)));
        assertEquals(2, a.indexOf("c.ogg"));
        // An index past the end gives null rather than throwing.
        assertNull(a.getItem(3));
        // The folder is the part of the id before the slash.
        assertEquals("Audio628921", a.folder);
        // index moves at both ends
        a.setCurrentIndex(2);
        // Before repeatMode is set, a manual next from the last index wraps to 0 while previous
        // from 0 stays at 0; only under ALL_TRACKS does previous wrap to index 2.
        a.moveToNext(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(0, a.getCurrentIndex());
        a.moveToPrevious();
        assertEquals(0, a.getCurrentIndex());
        a.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        a.moveToPrevious();
        assertEquals(2, a.getCurrentIndex());
        a.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, a completion at the last index cannot advance and returns false.
        assertFalse(a.moveToNext(Playlist.AdvanceTrigger.COMPLETED));
        // shuffling keeps the current track current
        for (int i = 0; i < 5; i++) {
            AudioItem current = a.getCurrentItem();
            a.shuffle();
            assertSame(current, a.getCurrentItem());
        }
        // the JSON round trip keeps order, modes and index
        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        new Playlist.PlaylistLoader(a).save(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist back = loader.createPlaylist(app);
        assertTrue(back.hasSameShuffle(a));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(a.getCurrentIndex(), back.getCurrentIndex());
        // a broken file fails, a missing one throws
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{items".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(app, "broken.json");
        // A file that cannot be parsed is reported through hasFailed rather than by throwing,
        // unlike a missing file.
        assertTrue(broken.hasFailed());
        try {
            new Playlist.PlaylistLoader().load(app, "absent.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (java.io.FileNotFoundException expected) {
            // as the managers expect
        }
    }
}
