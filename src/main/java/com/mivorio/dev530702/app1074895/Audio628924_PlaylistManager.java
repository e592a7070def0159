/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each
 * step records a PlaylistStatus both in the volatile status field and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving helpers can answer from any
 * ContextWrapper. A playlist that loads or expands successfully is kept in the static
 * loadedPlaylist, which EXPAND and SAVE then read, so a successful LOAD must come first. CANCEL is
 * caught in onStartCommand on the main thread and sets flags that the worker checks after loading
 * or building.
 */
package com.mivorio.dev530702.app1074895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628924_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any single service instance; setLoadedPlaylist replaces it after each
     * successful load or expand.
     */
    static private Playlist loadedPlaylist;

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also reuses loader for its save loader.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistBuilder expander;

    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expand.
     */
    volatile private boolean cancelled;

    public Audio628924_PlaylistManager() {
        super("Audio628924_PlaylistManager");
    }

    static public String getActionPrefix() {
        return "com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String inputPlaylistFilename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio628924_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", inputPlaylistFilename);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }

    /**
     * Returns UNKNOWN when setStatus has never stored the key; otherwise the last committed status
     * is read back by its enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; //default
        SharedPreferences pref = context.getSharedPreferences(
                "com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            String name = "STATUS";
            if (pref.contains(name)) {
                status = PlaylistStatus.valueOf(pref.getString(name,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //handle cancel right away instead of queueing it behind other intents
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Be sure to cancel playlist managers if we get destroyed.
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, loader holds the save loader created in savePlaylist, so only a load
            // loader is cancelled here.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME");
            // One day applies when the extra is absent; createLoadIntent always sends 0, which
            // skips the age check.
            long maxAge = intent.getLongExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;
            if ((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            else {
                playlist = loadPlaylist(fileName, maxAge);
            }
            // Any one of the three signals (service flag, loader state, expander state) routes
            // this request to the cancelled branch.
            if (!cancelled
                &&
                ((loader == null) || !loader.isCancelled()) //if your loader is not set to be cancelled
                &&
                ((expander == null) || !expander.isCancelled()) //& your expander is not set to be cancelled
            ) {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced before the broadcast goes out, so receivers
                        // calling getLoadedPlaylist get this playlist.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {  //playlist not loaded
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, and it is sent along so receivers can tell these cases apart.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {  //user cancelled
                // A cancelled loader returns null with status still LOADING, so the status is
                // changed here before broadcastError copies it into the intent.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static playlist once so the rest of this branch works on one reference
            // even if setLoadedPlaylist is called elsewhere.
            final Playlist originalPlaylist = loadedPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = originalPlaylist.id;
            // Each resource id defaults to 0 when its extra is missing; the four arrays are passed
            // together to addTracks.
            int filesResId = intent.getIntExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev530702.app1074895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            final String fileName = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME");
            // An empty file name turns saving off; a null one still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(fileName) ? false :
                intent.getBooleanExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                playlist = null;
            }
            else if (originalPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The builder is stored in the expander field so a CANCEL arriving during
                    // addTracks or build can reach it.
                    expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        //we need to copy our metadata to the new playlist
                        final Playlist.PlaylistBuilder builder = expander;
                        builder.title = originalPlaylist.title;
                        builder.imageUrl = originalPlaylist.imageUrl;
                        builder.description = originalPlaylist.description;
                        builder.author = originalPlaylist.author;
                        builder.ownerClassName = originalPlaylist.ownerClassName;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }

            // Success needs both a built playlist and an expander that was not cancelled while
            // building.
            if (((expander == null) || !expander.isCancelled()) && (playlist != null)) { //if your expander is not set to be cancelled
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast is sent and before the static playlist
                // is replaced.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE writes the
                    // expanded version.
                    setLoadedPlaylist(playlist);
                    //NOTE: do NOT broadcast fileName since it's replacing the input playlist fileName
                    broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist, fileName);
                }
            }
            else {  //playlist not expanded
                if ((expander != null) && expander.isCancelled()) { //if cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // A cancel before the expansion has already been reported above.
                else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME");
            // Without a prior successful load or expand, loadedPlaylist is null and savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, fileName);
        }
        else if ((getActionPrefix() + "action.CANCEL").
                equals(action)) {
            //cancel is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the stored
     * data is not too old; every other path returns null after setting a status, except a cancel,
     * which leaves it unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled load returns null without changing the status, so it stays LOADING;
                // a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long currentDate = startTime;
                    // Age is measured from when the load started; for example, start 100000 and
                    // timestamp 40000 give 60000 ms, which is fresh under the one-day default.
                    long lastDate = currentDate - loader.timestamp;
                    // A negative age means the stored timestamp is later than the load start, and
                    // that is treated as stale as well.
                    if ((maxAgeMillis > 0) && ((lastDate < 0) || (lastDate > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist and a null or empty name are all reported the same way, with no file
        // written.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds a save loader wrapping this playlist, which onDestroy
            // does not cancel while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra copies the current status field, so callers must call setStatus before
     * this; null arguments are simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously on the calling thread, so readStatus sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(
                "com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
