/*
 * Tracks which remote audio URIs have been downloaded to local files for the currently selected
 * cache file, and drives downloads, deletions and the saving and loading of that map through
 * separate helper services. Clients either bind and call the public methods or send action intents
 * to onStartCommand. The work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, whose local broadcasts return to the four inner receivers registered in
 * onCreate. Those receivers update the shared state (cache, currentFile, savingFile, loadingFile,
 * pendingFile, downloadingKeys) and re-broadcast each outcome under this class's BROADCAST_
 * actions. A foreground notification stays up while downloads run, and the map is saved once the
 * last one ends or the service is destroyed.
 */
package com.mivorio.dev530702.app1074895;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoLoader {

	/**
	 * Maps each cache file name to its map. It is created lazily in putCache, so getCache returns
	 * null until the first put. Being static, it outlives any single service instance.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Actions handled by onStartCommand. ACTION_START and ACTION_SET_ITEM are accepted but trigger
	 * no work.
	 */
	public static final String ACTION_START = "com.mivorio.dev530702.app1074895.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev530702.app1074895.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev530702.app1074895.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev530702.app1074895.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev530702.app1074895.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev530702.app1074895.AudioCache.action.DELETE";
	/**
	 * Local broadcast actions this service sends. Every one carries CATEGORY_DEFAULT and goes
	 * through localBroadcastManager.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev530702.app1074895.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Extra keys used both in requests to the helper services and in the broadcasts exchanged with
	 * them.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev530702.app1074895.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev530702.app1074895.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev530702.app1074895.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev530702.app1074895.extra.ERROR_MESSAGE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev530702.app1074895.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev530702.app1074895.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev530702.app1074895.extra.ACCEPT_HEADER";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev530702.app1074895.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev530702.app1074895.extra.TOTAL_BYTES";
	public static final String EXTRA_STATUS = "com.mivorio.dev530702.app1074895.extra.STATUS";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev530702.app1074895.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev530702.app1074895.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev530702.app1074895.extra.MERGE_AND_DELETE";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev530702.app1074895.extra.AUDIO_CACHE_FILENAME";
	/**
	 * An empty string means no save is running. startSaver skips a name equal to this one, and the
	 * saver receiver ignores replies for any other name.
	 */
	private String savingFile; //Filename being saved
	/**
	 * Stays set until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply for the same name clears
	 * it. Until then, startLoader will not start that name again.
	 */
	private String loadingFile; //Filename being loaded
	/**
	 * Empty means no file has been chosen. Save and load requests without a file name fall back to
	 * this only when it is non-empty.
	 */
	private String currentFile = ""; //Filename of current cache map
	/**
	 * Each saver outcome (saved, cancelled or error) starts a load of this name and then empties
	 * it. startLoader and a plain LOADED reply also empty it when they reach the same name.
	 */
	private String pendingFile = ""; //Filename to load after save finished
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Rises once for each download that showStartForeground starts and falls as each download
	 * ends. It is clamped at zero, and reaching zero saves a changed map and leaves the
	 * foreground.
	 */
	private int activeForegroundCount;
	/**
	 * URIs whose download was started or reported as running; set to null when it becomes empty.
	 * isDownloading reads it, so startDownload returns early for a URI that is already running.
	 */
	private Set<String> downloadingKeys;
	/**
	 * Example: a change at t=1000 and a save started at t=1200 give lastSaveTime 1200 once SAVED
	 * arrives. A further change at t=1300 leaves 1300 > 1200, so the map still counts as changed.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
    /**
     * Set in onCreate before any receiver is registered. LocalBroadcastManager delivers only
     * inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver means it is not registered. onCreate registers each one only when it is
     * null, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handed to every AudioCacheMap this service uses. A successful deletion is reported as
	 * BROADCAST_DELETED; a failure becomes BROADCAST_ERROR with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (key, path, success) -> {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        };

	//Current cache map
	private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

	/**
	 * The fixed capacity given to every AudioCacheMap created here.
	 */
	static int getMaxCacheSize() {
		return 1024;
	}

	/**
	 * Hands this instance to a ServiceBinder, so bound clients call the public methods directly
	 * rather than sending intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// in getNotificationBuilder. The channel uses low importance, no lights or vibration, and
		// is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel ("audio_cache", name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// The field initializer has already built a map, so this replaces it only if it is null or
		// the shared EMPTY instance. Attaching statusListener is what makes later item changes
		// mark the map as unsaved.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
		cache.statusListener = statusListener;
        // Each receiver listens to the broadcasts of one helper service. The action strings here
        // must match the ones its onReceive compares against.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared here so that no stale name blocks startSaver.
                savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1074895.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * The receivers are unregistered first so that no late reply reaches a dying service.
	 * saveIfChanged has to run while cache is still set, because it passes cache to startSaver.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay in the static caches map after this service is gone. Its listeners are
		// detached so it stops calling back into this instance. setCurrentFile attaches new
		// listeners when a map is reused.
		if (cache != null) {
		    cache.statusListener = null;
		    cache.deleteListener = null;
        }
        cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service with a null intent after
	 * killing it; work is restarted only by new requests.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
            String action = intent.getAction();
            if (action.equals(ACTION_START)) {
                //Do nothing
            } else if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing or empty name falls back to currentFile. If both are empty, the name
				// stays empty and startSaver ignores it.
				if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// With ONLY_IF_CHANGED the save runs only when lastChangeTime is later than
				// lastSaveTime. Otherwise it always runs, unless that file is already being saved.
				if (onlyIfChanged) {
					if (isChangedSinceSave()) {
						saveFile(fileName);
					}
				} else {
					saveFile(fileName);
				}
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
                // startLoader ignores an empty name and a name that is already loading.
                startLoader(fileName);
            } else if (action.equals(ACTION_SET_ITEM)) {
				//Not handled here
            } else if (action.equals(ACTION_DOWNLOAD)) {
                // A missing OVERWRITE extra means false, so a file that is already on disk is
                // reported as already cached rather than downloaded again.
                startDownload(intent.getStringExtra(EXTRA_FROM_URI),
								intent.getBooleanExtra(EXTRA_OVERWRITE, false),
								intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
								intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (action.equals(ACTION_DELETE)) {
                deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
            }
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when a client binds
	 * again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		//True causes onRebind to be called instead of onBind
		return true;
	}

	/**
	 * An optional extra receiver of status changes. statusListener calls it after sending its
	 * broadcast, but only when it is not null.
	 */
	private TrackInfoLoader.CacheStatusListener listener;

	/**
	 * Every status change records lastChangeTime, which makes isChangedSinceSave true. That lets
	 * the next saveIfChanged or ONLY_IF_CHANGED request write the map. It also broadcasts
	 * STATUS_CHANGE with the enum name and the key under the FILE extra.
	 */
	private TrackInfoLoader.CacheStatusListener statusListener = (key, status) -> {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra("com.mivorio.dev530702.app1074895.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
		};

    /**
     * An empty name is ignored, and the current name does nothing. If a file was already current,
     * its map is stored and saved before the switch, with no merge. On the first selection,
     * clearCache is true, so unsaved items are merged, but only when the new file's map is already
     * in caches. With no cache, as after onDestroy, the file is simply made current.
     */
    public final void switchFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFile)) {
					return;
				} else {
					if (currentFile != null && currentFile.length() > 0) {
						saveCurrent();
						setCurrentFile(fileName, false);
					} else {
						setCurrentFile(fileName, true);
					}
				}
			} else {
				setCurrentFile(fileName, false);
			}
		}
    }

    /**
     * Returns true when a download is started, already running or already on disk; false for no
     * cache, an empty URI or no connection. Each download started raises activeForegroundCount,
     * and the receivers lower it when the download ends.
     */
    public final boolean startDownload(String fromUri, boolean allowOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
    	// This is checked before the null checks, so a URI already in downloadingKeys returns true
    	// even when cache is null. A null URI is never found there.
    	if (isDownloading(fromUri)) {
            return true;
		}
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Without overwrite, an item the map marks as downloaded whose file still exists is set to
        // READY and reported as ALREADY_IN_CACHE. If the file is gone, the method falls through
        // and downloads it again.
        if (!allowOverwrite && cache.isDownloaded(fromUri)) {
            String fileName = cache.getFilePath(fromUri);
			File pathFile = new File(fileName);
			if (pathFile.exists()) {
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, fileName);
				return true;
			}
        }
        // Returns false without having changed any state yet.
        if (!ConnectionChecker.isAvailable()) {
            return false;
        }
        // The notification is shown before the download starts, and the count rises once for each
        // download. Its text stays empty until the first PROGRESS reply fills in the file name.
        Notification notification = getNotificationBuilder()
		        .setContentText("")
		        .build();
		showForegroundNotification(notification);
        // The status, directory and path are set up before the intent is built. That way TO_PATH
        // carries the path the map has just stored.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        File pathFolder = new File(cache.getDirectory());
		pathFolder.mkdirs();
		String filePath = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, filePath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
		downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// currentFile travels with the request and comes back in the reply. That is how
		// FileDownloaderReceiver tells replies for the current file from replies for another cache
		// file.
		downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
		downloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> invalidMimeTypes = new ArrayList<String>();
        invalidMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev530702.app1074895.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
        startService(downloadIntent);
        // The URI is added after the service starts. The DOWNLOADING reply adds it again, which
        // has no effect because this is a set.
        addDownloading(fromUri);
        return true;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING, and sends them to FileDownloader as a
     * CANCEL action with the current file name. Any CANCELLED reply that follows is handled in
     * FileDownloaderReceiver, which lowers the foreground count.
     */
    public final void cancelDownload(String fromUri) {
    	if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState itemStatus = cache.getStatus(fromUri);
        if (itemStatus != CacheItem.CacheState.QUEUED && itemStatus != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent cancelIntent = new Intent("com.mivorio.dev530702.app1074895.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
		cancelIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TIMESTAMP", System.currentTimeMillis());
		cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
		startService(cancelIntent);
    }

    /**
     * Returns false when there is no cache, the URI is empty, there is no connection, or the item
     * is not marked as downloaded. Otherwise it returns true at once. The deletion itself runs in
     * FileDeleteTask, and its callback reports the result later, so true does not mean the file is
     * gone yet.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		if (!ConnectionChecker.isAvailable()) {
			return false;
		}
		if (!cache.isDownloaded(fromUri)) {
			return false;
		}
		final String fileName = cache.getFilePath(fromUri);
		// An item marked as downloaded but with no path returns true without any change to its
		// flags.
		if (fileName == null || fileName.length() <= 0) {
			return true;
		}
		File pathFile = new File(fileName);
		if (pathFile.exists()) {
			new FileDeleteTask(deleted -> {
                if (deleted) {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, fileName);
                } else {
                    String message = getString(R.string.unable_to_delete_file, fileName);
                    broadcastErrorMessage(fromUri, message);
                }
            }).execute(fileName);
		} else {
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheState.READY);
		}
    	return true;
    }

	/**
	 * Skips empty names, names marked as not found, and the current file. The loader is started
	 * with MERGE_AND_DELETE, so its reply goes to the merge branch of AudioCacheLoaderReceiver.
	 * loadingFile is not set, so this load is not tracked there.
	 */
	public final void loadAndMerge(String fileName) {
		if (fileName.length() <= 0 || isMarkedNotFound(this, fileName)) {
			return;
		} else if (fileName.equals(currentFile)) {
			return;
		}
		Intent startIntent = new Intent(this, AudioCacheLoader.class);
		startIntent.putExtra(EXTRA_FILENAME, fileName);
		startIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(startIntent);
	}

	/**
	 * This and the item accessors below fall back to empty defaults when cache is null, as after
	 * onDestroy, instead of failing.
	 */
	public final CacheItem getItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean isInCache(String fromUri) {
		if (cache != null) {
			return cache.contains(fromUri);
		} else {
			return false;
		}
	}

	/**
	 * This and the other setters do nothing when cache is null. Any status they change still
	 * reaches statusListener through the map.
	 */
	public final void setItemSizeStatus(String fromUri, int size, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setSizeAndStatus(fromUri, size, status);
		}
	}

	public final void setItemSize(String fromUri, int size) {
		if (cache != null) {
			cache.setSize(fromUri, size);
		}
	}

	public final void setItemFlag(String fromUri, boolean flag) {
		if (cache != null) {
			cache.setDownloaded(fromUri, flag);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	public final boolean isAvailable(String fromUri) {
		if (cache != null) {
			return cache.isDownloaded(fromUri);
		} else {
			return false;
		}
	}

	public final String getFilePath(String fromUri) {
		if (cache != null) {
			return cache.getFilePath(fromUri);
		} else {
			return "";
		}
	}

	/**
	 * The full path of a cached file: a name is taken as inside the cache directory, a full path
	 * stays as it is, and an empty name gives "".
	 */
	public final String getFullPath(String fileName) {
		// Example: "a.mp3" with directory "/data/cache" gives "/data/cache/a.mp3". "/sd/a.mp3" is
		// returned unchanged.
		if (fileName == null || fileName.length() == 0 || fileName.startsWith("/")) {
			return fileName == null ? "" : fileName;
		}
		return new File(getDirectory(), fileName).getPath();
	}

	/**
	 * Stores where playback of the item resumes, in the "AudioCacheService" preferences under
	 * "position_" plus the URI.
	 */
	public final void setResumePosition(String itemUri, int position) {
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background.
		getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
				.putInt("position_" + itemUri, position).apply();
	}

	public final String getFileName(String fromUri) {
		if (cache != null) {
			return cache.getFileName(fromUri);
		} else {
			return "";
		}
	}

	/**
	 * A plain download: no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean downloadFile(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	public final String getDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		}
	}

	/**
	 * The comparison is strict, so a change stamped at exactly the save start time counts as
	 * saved.
	 */
	private boolean isChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves only when there are unsaved changes. startSaver still skips the save if currentFile is
	 * empty, cache is null, or the same file is already being saved.
	 */
	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			long currentTime = System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	/**
	 * The map is stored under the current name before the save. After switchFile moves on, the old
	 * map can then still be reached through getCache.
	 */
	private void saveCurrent() {
		putCache(currentFile, cache);
		saveFile(currentFile);
	}

	/**
	 * Returns null for an empty name, before any put, or for a name that was removed.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (caches != null) {
				return caches.get(fileName);
			}
		}
		return null;
	}

	/**
	 * ConcurrentHashMap does not accept null values, so a null map is turned into a removal. An
	 * empty or null name is ignored.
	 */
	public static void putCache(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cacheMap != null) {
					caches.put(fileName, cacheMap);
				} else {
					caches.remove(fileName);
				}
			}
		}
	}

	/**
	 * These helpers differ only in action and extras. All of them send through
	 * localBroadcastManager with CATEGORY_DEFAULT.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

	final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

	final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.mivorio.dev530702.app1074895.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * Sends no message and an empty FILE extra, for failures that are not tied to one item.
	 */
	final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev530702.app1074895.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

	final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

	final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the map under the name before starting the saver, and records saveStartTime. The
	 * saver receiver copies that time into lastSaveTime once SAVED arrives. ContextCompat uses
	 * startForegroundService from Android O onward and startService before that.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
			return;
		} else if (fileName.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(fileName, cacheMap);
		intent.putExtra(EXTRA_FILENAME, fileName);
		savingFile = fileName;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * The same notification id is used every time, so there is one notification however many
	 * downloads run. It is removed only when activeForegroundCount reaches zero.
	 */
	private void showForegroundNotification(Notification notification) {
		activeForegroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void saveFile(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * A name equal to loadingFile is skipped until a reply clears it. If the name was pending,
	 * starting it here clears pendingFile.
	 */
	final void startLoader(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				loadingFile = fileName;
				startService(intent);
				if (fileName.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * If caches has no map for the name, a new empty map is registered and the loader is started.
	 * The later plain LOADED reply calls this again with clearCache true. If the map found then
	 * differs from the working map, the working map's items are merged into it before it replaces
	 * cache.
	 */
	private void setCurrentFile(String fileName, boolean clearCache) {
    	AudioCacheMap cacheMap = getCache(fileName);
		if (cacheMap == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
			cache.statusListener = statusListener;
            putCache(fileName, cache);
    		startLoader(fileName);
		} else {
		    // A stored map may have no listeners, or ones from an earlier instance, so both are
		    // set again here.
		    cacheMap.deleteListener = deleteListener;
		    cacheMap.statusListener = statusListener;
			if (clearCache && cache != null && cacheMap != cache) {
				cacheMap.merge(cache);
			}
			cache = cacheMap;
		}
		currentFile = fileName;
	}

	/**
	 * The builder is created once and reused, so each PROGRESS update changes the same builder.
	 * setOnlyAlertOnce stops those updates from alerting again, and setOngoing keeps the
	 * notification from being swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is created on the first add and dropped again by the receivers once it becomes
	 * empty.
	 */
	private void addDownloading(String fromUri) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(fromUri);
    }

    final boolean isDownloading(String fromUri) {
		if (downloadingKeys == null || fromUri == null) {
			return false;
		} else {
			return downloadingKeys.contains(fromUri);
		}
	}

	/**
	 * Reads the "notfound_" + name flag from the "AudioCacheService" preferences, for example
	 * "notfound_old.cache". No method in this class removes that key, so a marked file stays
	 * skipped by loadAndMerge.
	 */
	private static boolean isMarkedNotFound(Context context, String fileName) {
		boolean result = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				String fileKey = "notfound_" + fileName;
				result = prefs.getBoolean(fileKey, false);
			}
		}
		return result;
	}

	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String fileKey = "notfound_" + fileName;
					editor.putBoolean(fileKey, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Ignores any reply whose file name is not the one being saved. All three outcomes clear
	 * savingFile and then start a pending load. Only SAVED moves lastSaveTime forward, so after a
	 * cancel or error the map still counts as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(savingFile)) {
					return;
				}
				// lastSaveTime is the time the save started, so changes made while it was in
				// flight still count as unsaved.
				lastSaveTime = saveStartTime;
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				// savingFile is cleared before the pending load starts, so that a later save of
				// any file is not blocked.
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoader(pendingFile);
					pendingFile = "";
				}
			} else if ("com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(savingFile)) {
					return;
				}
				broadcastCancelled(fileName);
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoader(pendingFile);
					pendingFile = "";
				}
			} else if ("com.mivorio.dev530702.app1074895.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || !fileName.equals(savingFile)) {
					return;
				}
				broadcastError();
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					startLoader(pendingFile);
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. A merge load, from loadAndMerge, folds another file's map into
	 * the working map. A plain load, from startLoader, installs the current file's map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// The loaded map, found in caches under the other name, receives the working map
				// through merge. It then becomes cache and is stored under currentFile. The other
				// file is then deleted, marked as not found, and removed from caches, so it is
				// never merged twice.
				if (merge) {
					boolean changed = false;
					if (fileName != null && fileName.length() > 0) {
						if (!fileName.equals(currentFile)) {
							AudioCacheMap cacheMap = getCache(fileName);
							if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if (cacheMap != cache && cache != null) {
									cacheMap.merge(cache);
								}
								cache = cacheMap;
								putCache(currentFile, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									//Result of the deletion is ignored
									new FileDeleteTask(param -> {
                                    }).execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0) {
									if (caches != null) {
										caches.remove(fileName);
									}
								}
								changed = true;
							}
						}
					}
					// lastChangeTime is stamped only when a merge actually happened, so that the
					// combined map gets saved later.
					if (changed) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				} else {
					// A plain load is applied only if its file is still current; a reply for any
					// other file only ends its load, so that file can be loaded again.
					if (fileName.equals(currentFile)) {
						setCurrentFile(fileName, true);
						if (fileName.equals(pendingFile)) {
							pendingFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					} else if (fileName.equals(loadingFile)) {
						loadingFile = "";
					}
				}
            } else if ("com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
			} else if ("com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing file in a merge load is only marked, so loadAndMerge does not ask for
				// it again. In a plain load, it is reported as an error and ends that load.
				if (merge) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
            } else if ("com.mivorio.dev530702.app1074895.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors during a merge load are dropped without a broadcast or any state change.
				if (!merge) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
            }
		}
	}

	/**
	 * A reply counts for this service if it names the current file, or if the working map already
	 * contains the URI. Its audio file name comes from the EXTRA_AUDIO_CACHE_FILENAME that
	 * startDownload and cancelDownload attach.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrent = (audioFileName != null && audioFileName.equals(currentFile));
			// The URI is added again because a download can be reported here even if this instance
			// did not start it.
			if ("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (isCurrent || cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					addDownloading(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			// The map is marked first, then autoplay fires. After that the URI leaves
			// downloadingKeys, DOWNLOADED is broadcast, and the foreground count is lowered.
			if ("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (isCurrent || cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// A PendingIntent that has been cancelled meanwhile throws
								// CanceledException. It is ignored, and the download still counts
								// as finished.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								//Do nothing
							}
						}
					}
					// Worked out before the removal below, which would otherwise make
					// isDownloading return false.
					boolean wasDownloading = (isCurrent || isDownloading(fromUri));
					if (downloadingKeys != null) {
						downloadingKeys.remove(fromUri);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					if (wasDownloading) {
						// Example: two downloads give a count of 2. The first DOWNLOADED leaves 1
						// and the notification stays. The second brings it to 0, saves a changed
						// map and removes the notification.
						activeForegroundCount--;
						if (activeForegroundCount <= 0) {
							activeForegroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A reply for another cache file is passed to AudioCacheUpdater as SET_DOWNLOADED.
				// It carries the original extras plus the file name, KEY and PATH. The updater's
				// reply comes back to AudioCacheUpdaterReceiver.
				if (!isCurrent && audioFileName != null) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					if (audioFileName == null || audioFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
						return;
					}
					Intent downloadedIntent = new Intent("com.mivorio.dev530702.app1074895.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						downloadedIntent.putExtras(intent.getExtras());
					}
					downloadedIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioFileName);
					downloadedIntent.putExtra("com.mivorio.dev530702.app1074895.extra.KEY", fromUri);
					downloadedIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PATH", toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
				}
            } else if ("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				} else if (!isCurrent && !cache.contains(fromUri)) {
                    return;
                }
                long downloadedBytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				String fileName = "";
				if (toPath != null) {
					fileName = toPath;
					int lastSlash = fileName.lastIndexOf('/');
					if (lastSlash < 0) {
						lastSlash = fileName.lastIndexOf('\\');
					}
					if (lastSlash >= 0) {
						fileName = fileName.substring(lastSlash + 1);
					}
				}
				Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)totalBytes, (int)downloadedBytes, false)
						.build();
				// Posting under the startForeground id updates the foreground notification in
				// place.
				notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                } else if (!isCurrent && !cache.contains(fromUri)) {
                    return;
                }
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				boolean wasDownloading = (isCurrent || isDownloading(fromUri));
				if (downloadingKeys != null) {
					downloadingKeys.remove(fromUri);
					if (downloadingKeys.isEmpty()) {
						downloadingKeys = null;
					}
				}
				if (wasDownloading) {
					activeForegroundCount--;
					if (activeForegroundCount <= 0) {
						activeForegroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
            } else if ("com.mivorio.dev530702.app1074895.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                } else if (!isCurrent && !cache.contains(fromUri)) {
                    return;
                }
				// The item is marked ERROR, and the downloader's message is passed on when there
				// is one. Otherwise a generic error with no message is sent.
				cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    broadcastError();
                }
				boolean wasDownloading = (isCurrent || isDownloading(fromUri));
				if (downloadingKeys != null) {
					downloadingKeys.remove(fromUri);
					if (downloadingKeys.isEmpty()) {
						downloadingKeys = null;
					}
				}
				if (wasDownloading) {
					activeForegroundCount--;
					if (activeForegroundCount <= 0) {
						activeForegroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
            }
		}

	}

	/**
	 * Handles replies for downloads that belonged to another cache file. The foreground count is
	 * lowered only if the URI is still in downloadingKeys, because only then was it counted here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev530702.app1074895.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				String toPath = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.PATH");
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							//Do nothing
						}
					}
				}
				// DOWNLOADED is broadcast in both branches. The branches differ only in the set
				// and count cleanup.
				boolean wasDownloading = isDownloading(fromUri);
				if (wasDownloading) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(fromUri);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					activeForegroundCount--;
					if (activeForegroundCount <= 0) {
						activeForegroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(fromUri, toPath);
				}
			}
			// A cancel lowers the count for a tracked URI but sends no broadcast.
			if ("com.mivorio.dev530702.app1074895.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				boolean wasDownloading = isDownloading(fromUri);
				if (wasDownloading) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(fromUri);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					activeForegroundCount--;
					if (activeForegroundCount <= 0) {
						activeForegroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			// An error gets the same cleanup as a cancel and sends no error broadcast.
			if ("com.mivorio.dev530702.app1074895.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				boolean wasDownloading = (isDownloading(fromUri));
				if (wasDownloading) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(fromUri);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					activeForegroundCount--;
					if (activeForegroundCount <= 0) {
						activeForegroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

}
