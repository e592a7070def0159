/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Every status change is written to
 * SharedPreferences, so the static getStatus helpers can read it from any context. The loaded or
 * expanded playlist is kept in a static field that other code reads and sets. Cancel intents are
 * acted on in onStartCommand on the main thread. There they set cancel flags on the loader or
 * expander that the worker is using. Expanding works on the current playlist, so it needs an
 * earlier load or setCurrentPlaylist; saving writes whatever is current.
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

public class Audio628921_PlaylistManager extends IntentService {

	private static final String PREFS_NAME			= "com.mivorio.dev530702.app1074895.Audio628921.PlaylistManager";

	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can
	 * match on it.
	 */
	private static final String PREFIX				= "com.mivorio.dev530702.app1074895.Audio628921.PlaylistManager.";

	private static final String ACTION_LOAD			= PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND		= PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL		= PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE			= PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED		= PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys use their own fixed strings rather than PREFIX, so senders and receivers must use
	 * these exact keys.
	 */
	private static final String EXTRA_FILENAME		= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE		= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID			= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER	= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID	= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS		= "com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS";
	
	private static final String STATUS_KEY			= "STATUS";
	
	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because they are written on the worker thread and read on the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set only by a cancel intent, and checked by load and expand handling after their work.
	 */
	private volatile boolean cancelled;
	
	/**
	 * This is the in-memory copy of the persisted status, and its name is sent with error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The field is static, so the playlist outlives this service instance and is shared through
	 * the getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	public Audio628921_PlaylistManager() {
		super("Audio628921_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write can finish, but a pending or running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must act here because onHandleIntent would queue it behind the work it is meant
		// to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Stored values always come from saveStatus as
	 * enum names, which valueOf parses back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String val = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(val);
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// Expanding counts as loading here too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio628921_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
		// however old it is.
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 hours, or 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel sources makes the result count as cancelled, even
					// when a playlist was loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can read it
							// at once.
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					}
					else {
						// The playlist is null with no exception. The status may be STALE, or
						// ERROR_LOADING if the loader failed; it is sent along so receivers can
						// tell these apart.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					} 
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expanded = null;
				if (playlist != null) {
					// The id is taken before expanding so error broadcasts can name the source
					// playlist.
					String templatePlaylistId = playlist.id;
					// Callers must supply all four string-array resource ids; an absent extra
					// reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving happens only when SAVE_AFTER is set and the filename is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander copies the metadata of the current playlist, then gets
							// its tracks from the four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.link = playlist.link;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								expanded = playlistExpander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// A cancel during building is checked first, then success, then a plain
					// failure.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, so the expanded playlist
						// reaches it before any receiver acts.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(i);
						}
						// savePlaylist moves the status on through SAVING to SAVED or ERROR_SAVING
						// and broadcasts that result.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					// A cancel before the expansion has already been reported above.
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load is not cancelled, has not failed and is fresh enough,
	 * with status FRESH. The other outcomes are STALE, ERROR_LOADING and NOT_FOUND. A cancelled
	 * load leaves the status as LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it while load
		// runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errStatus;
			try {
				// Age is measured from before loading. Example: maxAge 86,400,000 and a timestamp
				// 25 hours old give an age of 90,000,000, which is STALE. A timestamp in the
				// future is also STALE when maxAge is positive.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long lastModified = playlistLoader.timestamp;
					long age = now - lastModified;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, since FileNotFoundException is a
				// subclass of it.
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errStatus);
		}
		return playlist;
	}

	/**
	 * The status is updated in memory and persisted together, so broadcasts and getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced here, and onDestroy's SAVING check then keeps it from
			// being cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status name is always included, so receivers can tell which phase failed.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(statusKey, status.name());
				// commit is synchronous, so the status is stored before the broadcast that follows
				// it.
				ed.commit();
			}
		}
	}
}
