package com.mivorio.dev530702.app1074895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev530702.app1074895.Playlist.PlaylistBuilder;
import com.mivorio.dev530702.app1074895.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service manages loading, expanding and saving Playlists. All operations run asynchronously.
 * <p/>
 * {@link #ACTION_LOAD} loads a playlist from the given filename. It keeps a reference to the loaded Playlist
 * in memory and broadcasts {@link #BROADCAST_PLAYLIST_LOADED} with the filename and the ID of the Playlist.
 * If the playlist was NOT loaded, it broadcasts {@link #BROADCAST_PLAYLIST_NOT_LOADED} with the filename and
 * the status.<br>
 * <p/>
 * {@link #ACTION_EXPAND} expands the current Playlist into Tracks and broadcasts
 * {@link #BROADCAST_PLAYLIST_EXPANDED}.
 * <p/>
 * {@link #ACTION_SAVE} saves the current Playlist to the given filename.
 * <p/>
 * {@link #ACTION_CANCEL} cancels the current operation.
 */
public class Audio628922_PlaylistManager extends IntentService {

    // Actions
    /**
     * Loads a Playlist from the given filename.
     * Specify the filename using extra {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.action.LOAD";
    /**
     * Expands the current Playlist into a list of tracks. The current playlist must be loaded first.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.action.EXPAND";
    /**
     * Saves the current playlist to the filename given with {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.action.SAVE";
    /**
     * Cancels the current operation.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.action.CANCEL";
    // Params
    /**
     * Playlist filename. Used with actions {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE}
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME";
    /**
     * Used with {@link #ACTION_LOAD}: if the playlist is stale (time difference > maximum age), it will not be
     * loaded and will be marked as STALE.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Array resource id. Used with {@link #ACTION_EXPAND}
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Array resource id. Used with {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Array resource id. Used with {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Array resource id. Used with {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * If true, the playlist will be saved after expanding it. Used with {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Return values
    /**
     * Returns the status of the Playlist being managed. Use {@link #EXTRA_STATUS} to read the status.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.ERROR";
    /**
     * Return status
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS";
    /**
     * Sent when {@link #ACTION_LOAD} succeeded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when {@link #ACTION_LOAD} did not load a playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * ID of the Playlist being reported.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev530702.app1074895.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Sent when {@link #ACTION_EXPAND} succeeded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when {@link #ACTION_SAVE} succeeded.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Name of the preferences file holding the status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager";
    /**
     * Preferences key of the status.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance within the process. It is replaced on a
     * successful load, on a successful expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null; // Current playlist shared across the service
    // load status variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistFile; // The current playlistFile being managed
    private volatile PlaylistBuilder expander; // The current expanded playlist being managed
    /**
     * Only ever set to true in this class, so one cancel affects every later intent handled by
     * this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio628922_PlaylistManager() {
        super("Audio628922_PlaylistManager");
    }

    /**
     * Passes 0 explicitly. Without the extra, onHandleIntent falls back to a 24 hour maximum age
     * (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio628922_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return i;
    }

    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed file. A failed read sets
     * ERROR_LOADING; if the loader reports cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null; // Playlist to load

        // At the moment, only one playlistFile can be managed at a time.
        playlistFile = new PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before read(), so the time spent reading is not counted. With a 24 h
                // maximum and a file stamped 25 h ago, the age is 90,000,000 ms and the file is
                // STALE. A timestamp in the future (negative age) is also STALE.
                long now = System.currentTimeMillis(); // Time now in millisecs
                playlistFile.load(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {

                    long ageMillisecs = now - playlistFile.timestamp; // The age of the playlistFile in millisecs

                    // If we're older than the maximum age, don't load it ("maxAgeMillisecs" of 0 means we ignore it)
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Setting the status will save it as well.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notified before onHandleIntent checks for cancellation and stores
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so callers without a service instance can check progress. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name. A missing key
     * gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String defaultStatus = PlaylistStatus.UNKNOWN.name();
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        return (settings != null && settings.contains(PREF_STATUS)) ? PlaylistStatus.valueOf(settings
                .getString(PREF_STATUS, defaultStatus)) : PlaylistStatus.valueOf(defaultStatus);
    }

    /**
     * Matches the prefix of the ACTION_ and BROADCAST_ strings, not the EXTRA_ keys, which lack
     * the Audio628922 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.";
    }

    /**
     * Set the current Playlist. Used for passing the Playlist object to this class, without setting the filename.
     *
     * @param currentPlaylist The current Playlist. Can be null.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio628922_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING with an
     * error broadcast. Replacing playlistFile lets onDestroy and cancel see the writer.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        boolean saved;
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistLoader(currentPlaylist);
            saved = playlistFile != null;
            if (saved) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written to preferences immediately, so readStatus reflects it from
     * anywhere in the app.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() is synchronous, so the status is stored before any broadcast that
                // follows. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * @return The current Playlist, or null if none was set, loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished work, except while saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get the step to run
        if (intent != null) {
            String filename;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename, so a bad request still passes through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 hours and applies when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading returns. A playlist read during a cancel is discarded, and
                // currentPlaylist keeps its previous value.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (result != null) {
                        if (result != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Once we've loaded successfully, keep the playlist object
                            currentPlaylist = result;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four array ids are needed. A missing extra yields 0, and getStringArray
                    // throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so saving can be requested with no
                    // filename. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;

                    // A cancel that arrived before this intent was handled stops the expand before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Create and process an expanded Playlist
                                expander = new PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    // Text arrays
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Values copied from the original playlist
                                    expander.source = playlist.source;
                                    expander.sourceType = playlist.sourceType;
                                    expander.options = playlist.options;
                                    expander.flags = playlist.flags;
                                    expander.ownerClassName = playlist.ownerClassName;

                                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build(), so an expand cancelled midway leaves currentPlaylist
                    // unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);

                            if (result != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Overwrite the original playlist with the expanded version
                                currentPlaylist = result;

                                i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // If the caller wanted to save after expanding, do it now.
                            if (saveAfterExpanding) {
                                // Runs after EXPANDED is stored and broadcast, so the final
                                // persisted status is SAVED or ERROR_SAVING.
                                savePlaylist(result, filename);
                            }
                        } else if (!cancelled) {
                            // A cancel before the expansion has already been reported above.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With a missing playlist or filename the status
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
            // Other actions do nothing
        }
    }

    /**
     * Called when commands are sent to the service. Only reacts to {@link #ACTION_CANCEL}, all other commands are
     * handled in {@link #onHandleIntent(android.content.Intent)}
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel acts here on the main thread. onHandleIntent handles intents one at a time, so a
        // queued cancel would only be seen after the current load or expand finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
