/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every state
 * change goes through setStatus. It keeps the status in a field, which feeds broadcast extras, and
 * in shared preferences, where the static readStatus helpers let other components poll it. The
 * last loaded or expanded playlist is held in a static field that EXPAND builds on and SAVE writes
 * out. A CANCEL intent is caught in onStartCommand on the main thread. It sets the volatile flags
 * that the worker checks after loading or expanding.
 */
package com.mivorio.dev530702.app1074895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628923_PlaylistManager extends IntentService {
	
	public Audio628923_PlaylistManager() {
		super("Audio628923_PlaylistManager");
	}
	
	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist.
	 * It is replaced after each successful load or expansion and is the source for EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and
	 * handlePlaylistNotLoaded read it for their STATUS extra, so a status must be set before
	 * either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. cancelled is only ever set to true, so it holds for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio628923_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before the file, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled read that throws nothing leaves the status at LOADING and returns
				// null; a failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// With the 86,400,000 ms default, a file stamped 90,000,000 ms ago gives
					// STALE. A timestamp in the future gives a negative age and is also STALE. A
					// max age of 0 or less skips the check.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the new playlist before handlePlaylistLoaded
						// caches and broadcasts it.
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
	 * Reads the status persisted by saveStatus, so any component with a context can poll it
	 * without the service instance. It returns UNKNOWN when nothing is stored. The stored text
	 * always comes from an enum name(), so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager", Context.MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	if (sharedPreferences.contains("STATUS")) {
	    		String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(statusString);
	    	}
	    }
	    
	    return status;
	}
	
	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * it to match.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.";
	}
	
	/**
	 * Lets callers choose the playlist that the next EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(Audio628923_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * Both steps are needed: the field feeds this instance's broadcasts, and the preference feeds
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);			
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager", Context.MODE_PRIVATE);
	    if (sharedPreferences != null) {
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    if (editor != null) {
			    editor.putString(key, status.name());
			    // commit writes synchronously before returning, which is acceptable because every
			    // caller runs on the worker thread.
			    editor.commit();
		    }
	    }
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from this extra, which is why every caller sets the status
		// first.
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		broadcastManager.sendBroadcast(intent);			
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last status written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every broadcast
		// path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish when the service is destroyed. A pending or running
		// load is marked cancelled, and so is an active expansion.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME");
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent,
				// because createLoadIntent always sets 0.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60 * 60 * 24));
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading and wins over a loaded playlist. A
					// cancelled load reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						handlePlaylistLoaded(playlist, filename);
					} else {
						// The status broadcast here is NOT_FOUND, STALE or ERROR_LOADING.
						handlePlaylistNotLoaded(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the cached playlist. It copies the id, title and metadata
				// into a new builder and adds tracks from four string-array resources named by the
				// intent extras.
				final Playlist originalPlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistID = null;
				if (originalPlaylist != null) {
					playlistID = originalPlaylist.id;
					Resources resources = this.getResources();
					int filesResourceId = intent.getIntExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME");
					// A missing filename is not the empty string, so it can still request a save,
					// which savePlaylist then reports as ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(saveFilename)) && intent.getBooleanExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before expansion started is reported here without
					// building anything.
					if (cancelled) {	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (originalPlaylist != null) {
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = originalPlaylist.description;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.author = originalPlaylist.author;
								expander.category = originalPlaylist.category;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						// The cache update and broadcast happen before the optional save. When
						// saving is requested, the status ends as SAVED or ERROR_SAVING rather
						// than EXPANDED.
						handlePlaylistExpanded(originalPlaylist, playlist);
						handlePlaylistExpanded(playlist, saveAfterExpanding, saveFilename);
					} else if (!cancelled) {	
						// A cancel before the expansion has already been reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {	
					// Without a cached playlist there is nothing to expand and no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME");
				final Playlist playlist = currentPlaylist;
				// Saves whatever playlist is cached when this request is handled. That may be the
				// result of an earlier LOAD or EXPAND in the queue.
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Caches the playlist and broadcasts its id and filename. A null playlist goes to the
	 * not-loaded broadcast instead.
	 */
	private void handlePlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Cache loaded playlist, so it can be sent by getCurrentPlaylist
			Audio628923_PlaylistManager.currentPlaylist = playlist;
			// Send filename of playlist file
			intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);			
		} else {
			handlePlaylistNotLoaded(playlist, filename);
		}
	}
	
	/**
	 * The STATUS extra carries the reason set in loadPlaylist, and the playlist argument is not
	 * read.
	 */
	private void handlePlaylistNotLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);			
	}
	
	/**
	 * Runs after the EXPANDED broadcast; with no save requested, the status stays EXPANDED.
	 */
	private void handlePlaylistExpanded(Playlist playlist, boolean saveAfterExpanding, String filename) {
		if (saveAfterExpanding) {
			savePlaylist(playlist, filename);
		}
	}
	
	/**
	 * AudioService is notified before the null check, so it gets the call even for a null
	 * playlist. The cache update and broadcast happen only for a non-null one.
	 */
	private void handlePlaylistExpanded(Playlist originalPlaylist, Playlist playlist) {
		setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded(playlist);
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Cache expanded playlist, so it can be sent by getCurrentPlaylist
			Audio628923_PlaylistManager.currentPlaylist = playlist;
			// Send ID of the expanded playlist
			intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);			
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL can reach the task the worker is running now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and builder again. The
				// CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
