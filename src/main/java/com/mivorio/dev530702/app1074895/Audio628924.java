/*
 * Presents a playlist of audio tracks as a RecyclerView list under a playback control bar, and
 * drives a bound AudioService by sending it start intents for play, pause, stop, previous and
 * next. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio628924_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist that is handed to the service. AudioServiceReceiver mirrors playback broadcasts onto
 * the seek bar, time labels, title and play/pause buttons, but only while the service holds this
 * activity's playlist. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Shuffle and repeat modes persist in a private
 * preferences file, and the row context menu sets tracks as system sounds through a settings and
 * storage permission flow, shares them, or manages their downloads.
 */
package com.mivorio.dev530702.app1074895;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener: onClick serves the control-bar buttons, while onItemClick and
 * onCreateItemContextMenu are called for list rows through AudioListAdapter, which refreshList
 * creates with this activity passed three times.
 */
public class Audio628924 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemLongClickListener {

	private static boolean debugEnabled = true;
	/**
	 * Static, so one instance is shared by every Audio628924 activity; isParentReachable is its
	 * only user here and queries it with the key "material".
	 */
	private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();

    /**
     * Last toolbar swatch that was not -1; it stays unchanged when a later swatch arrives as -1.
     */
    private int getToolbarColor;

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int contentSwatch) {
		// A toolbar swatch of -1 means none was found, so the control bar keeps the background
		// from its layout; the content swatch is passed on in either case, and applyThemeColors
		// treats its own -1 by deriving a foreground color from the toolbar theme.
		if ( toolbarSwatch != -1 ) {
            getToolbarColor = toolbarSwatch;
            // findViewById returns null when the controls are not in the view hierarchy, so the
            // background is set only when the bar is found.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if ( musicControls != null ) {
                musicControls.setBackgroundColor(getToolbarColor);
            }
        }
		applyThemeColors(contentSwatch);
	}

	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
	    return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio628924_activity_title);
    }

    @Override
	protected boolean isDetailActivity() {
	    return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Reconciles the audio cache's record of every playlist item with the files on disk and with
	 * the player's state, off the UI thread, and reports through its Boolean result whether any
	 * record changed. The activity field must be assigned before execute, since doInBackground
	 * dereferences it before any null check.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Audio628924 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updatesMade = false;
			// Both the playlist and the cache service are needed; if either is null nothing is
			// touched and the task returns false, so onPostExecute leaves the list alone.
			if ( activity.playlist != null && activity.audioCache != null ) {
				// The limits are read once per run, so every item in one pass is judged against
				// the same network and download conditions even if connectivity changes midway.
				boolean networkLimitsSatisfied = ConnectionChecker.networkLimitsSatisfied();
				boolean downloadLimitsSatisfied = ConnectionChecker.downloadLimitsSatisfied();
				if ( activity.audioService != null ) {
					int count;
					// The service's current item counts only when the service holds this same
					// playlist; otherwise AudioItem.empty() is what each row is compared against.
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = (isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					count = activity.playlist.size();
					// The cancellation check in the loop condition lets onStop's cancel(true) end
					// the pass between items rather than after the whole list.
					for ( int i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if ( audioItem != null ) {
							String itemId = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameItem(nowPlaying);

							if ( activity.audioCache.isInCache(itemId) ) {
								CacheItem cacheItem = activity.audioCache.getItem(itemId);

								// An item flagged as available keeps its flag only when the
								// network limits hold and its non-empty file name resolves to an
								// existing file under the cache path. For example, a record with
								// file name "track.mp3" whose file was deleted has its flag
								// cleared and sets updatesMade.
								if ( cacheItem.fileAvailable ) {
									boolean queueItem = false;
									if ( networkLimitsSatisfied && activity.audioCache != null ) {
										if ( cacheItem.fileName != null ) {
											if ( cacheItem.fileName.length() > 0 ) {
												File f = new File(activity.audioCache.getFullPath(cacheItem.fileName));
												if ( f.exists() ) {
													queueItem = true;
												}
											}
										}
									}

									if ( !queueItem ) {
										activity.audioCache.setItemFlag(itemId, false);
										updatesMade = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									// A DOWNLOADED record not yet flagged available is flagged
									// when the same file checks pass and is otherwise reset to
									// NONE; either way it counts as an update.
									boolean queueItem = false;
									if ( networkLimitsSatisfied && activity.audioCache != null ) {
										if ( cacheItem.fileName != null ) {
											if ( cacheItem.fileName.length() > 0 ) {
												File f = new File(activity.audioCache.getFullPath(cacheItem.fileName));
												if ( f.exists() ) {
													queueItem = true;
												}
											}
										}
									}

									if ( queueItem ) {
										activity.audioCache.setItemFlag(itemId, true);
									} else {
										activity.audioCache.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
									updatesMade = true;
								}

								// The state is read from the record fetched at the start of this
								// item, before the updates above were made.
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when the download limits
								// allow it, only for remote items and never for live streams;
								// starting a download does not set updatesMade.
								if ( downloadLimitsSatisfied && status == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isRemote() ) {
										if ( !audioItem.type.isLiveStream() ) {
											activity.audioCache.downloadFile(audioItem.uri);
										}

									}
								} else if ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) {
									// A PLAYING or STREAMING marker left on a row that is not the
									// service's current track of this list is turned into STOPPED.
									if ( !isPlayingList || !isCurrentTrack ) {
										activity.audioCache.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
										updatesMade = true;
									}
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; any other service state leaves
							// the record as it is.
							if ( isPlayingList && isCurrentTrack ) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCache.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCache.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
									}
									updatesMade = true;
								} else if ( activity.audioService.isPaused() ) {
									activity.audioCache.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
									updatesMade = true;
								}
							}
						}
					}


				} else {
					// No media service
					int count = activity.playlist.size();
					// Without a bound player only the file reconciliation runs; playing-state
					// markers and queued downloads are left untouched in this branch.
					for ( int i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if ( audioItem != null ) {
							String itemId = audioItem.uri;

							if ( activity.audioCache.isInCache(itemId) ) {
								CacheItem cacheItem = activity.audioCache.getItem(itemId);

								if ( cacheItem.fileAvailable ) {
									boolean queueItem = false;
									if ( networkLimitsSatisfied && activity.audioCache != null ) {
										if ( cacheItem.fileName != null ) {
											if ( cacheItem.fileName.length() > 0 ) {
												File f = new File(activity.audioCache.getFullPath(cacheItem.fileName));
												if ( f.exists() ) {
													queueItem = true;
												}
											}
										}
									}

									if ( !queueItem ) {
										activity.audioCache.setItemFlag(itemId, false);
										updatesMade = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean queueItem = false;
									if ( networkLimitsSatisfied && activity.audioCache != null ) {
										if ( cacheItem.fileName != null ) {
											if ( cacheItem.fileName.length() > 0 ) {
												File f = new File(activity.audioCache.getFullPath(cacheItem.fileName));
												if ( f.exists() ) {
													queueItem = true;
												}
											}
										}
									}

									if ( queueItem ) {
										activity.audioCache.setItemFlag(itemId, true);
									} else {
										activity.audioCache.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
									updatesMade = true;
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.audioCache;
			}
			// The boolean is autoboxed into the Object result that onPostExecute unboxes.
			return updatesMade;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast unboxes the Boolean from doInBackground, which returns one on every path.
			boolean updatesMade = (boolean) result;

			// A cancelled task leaves the list untouched so no refresh reaches an activity that
			// has stopped.
			if ( isCancelled() ) {
				return;
			}

			if ( updatesMade ) {
				// A change to any single record refreshes the whole list rather than individual
				// rows.
				if ( activity.recyclerView != null ) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	private PlaylistCacheTask cacheSyncTask;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing; several paths
	 * compare it with the no_track string to decide whether the title may be replaced or cleared,
	 * and it is saved as "StatusText".
	 */
	private String statusText;
	/**
	 * URI whose info lookup last failed; isNewBadUrl compares against it so a failed live stream
	 * is not queried again. It is written from posted UI runnables and from the asset-open failure
	 * path, and survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	private View trackInfoView;
	/**
	 * The running metadata lookup; cleared when a result arrives, cancelled by the progress
	 * dialog's cancel listener and by onDestroy.
	 */
	ItemInfoTask metadataTask;
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it when the progress dialog is
	 * shown, and it is saved as a parcelable so onCreate can tell a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track info dialog is shown; set just before showDialog and cleared by the
	 * dialog's OK button or a cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied after the description text is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, filled from a lookup result and saved one by one across
	 * recreation; onPrepareDialog hides each section whose value is null or empty.
	 */
	String trackInfoTitle;


	String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Obtained in playerConnection.onServiceConnected and dropped in onDestroy; almost every use
	 * checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Obtained in cacheConnection.onServiceConnected; while it is null, the download and delete
	 * menu actions reach AudioCacheService through start intents instead.
	 */
	private AudioCacheService audioCache;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Every receiver in this activity is registered on this local broadcast manager, so only
	 * in-process broadcasts reach them.
	 */
	private LocalBroadcastManager localBroadcast;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Resource id of the app label, -1 until onCreate resolves it; used for the share text
	 * fallback.
	 */
	int appLabelRes = -1;
	/**
	 * A sound request held across the write-settings screen and the permission dialog: pendingType
	 * holds the internal codes 1 for ringtone, 2 for notification and 3 for alarm, not
	 * RingtoneManager constants, and pendingTrack holds the row; -1 in both means nothing is
	 * pending.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Foreground color for the control bar; applyThemeColors replaces it, and accentColor is
	 * derived from it.
	 */
	private int defaultColor = (int) 0xDFFFFFFF;
	private int accentColor = (int) 0xDFFFFFFF;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect, and
	 * serviceBinding from a bindService call until onStop; together they keep onStart from binding
	 * twice and tell onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the four optional context menu entries; onCreateItemContextMenu adds an entry
	 * only when its switch is on, and onContextItemSelected checks it again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is forced into the toolbar; when false it is removed from the
	 * options menu.
	 */
	private boolean showShareItem = true;
    private boolean blinkVisible = false;
	/**
	 * Whether the playlist comes through the playlist manager rather than straight from resources;
	 * onRestart and onStop act only when it is true, and it is saved across recreation.
	 */
	private boolean playlistExpandable;
    /**
     * Set on a fresh launch not started from the notification and cleared once auto-play has been
     * decided, so the first track starts at most once.
     */
    private boolean autoPlayOnStart;
	private boolean configRetained;
    private android.view.MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the menu item exists;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefresh;

	// Toggles the current time text on and off while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			// blinkVisible holds the visibility to apply on this tick and is then flipped.
			// Starting from false, the first tick hides the time, the second shows it, and so on.
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The pause button is shown only when playing is true and the service holds this activity's
	 * playlist; in every other case the play button is shown. Both buttons are looked up lazily
	 * because their fields may still be null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
	    boolean show = playing && isPlayingCurrentPlaylist();

        if ( playButton == null ) {
            playButton = findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( show ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( show ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Sets defaultColor from the given swatch, or for -1 from the toolbar theme's foreground
	 * color; if the toolbar theme attribute does not resolve, defaultColor keeps its previous
	 * value. accentColor is then the toolbar theme's disabled shade of that color, so defaultColor
	 * must be settled first.
	 */
	private void applyThemeColors(int currentColor) {
		TextView tv;
		ImageView iv;
		if ( currentColor == -1 ) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if ( toolbarTheme != 0 ) {
				currentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				defaultColor = currentColor;
			}
		} else {
			defaultColor = currentColor;
		}
		accentColor = defaultColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getDisabledColor(ThemeUtils.createThemedContext(this, toolbarTheme), defaultColor);
		}

		// Play, pause, previous, next, the title and both time labels take the full color; the
		// shuffle and repeat indicators start dimmed, and updateShuffleIcon and updateRepeatIcon
		// recolor them by mode.
		iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(defaultColor);
		}

		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(defaultColor);
		}
		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.indicator_shuffle);
		if ( iv != null ) {
			iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.indicator_repeat);
		if ( iv != null ) {
			iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(defaultColor);
		}
	}

	/**
	 * Lazy lookup; the text is dropped silently when the view is not in the layout.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Takes RingtoneManager type constants, whose values 1, 2 and 4 are ringtone, notification and
	 * alarm, not the internal codes 1 to 3; any other value throws. For example, setTrackAsSound
	 * with TYPE_ALARM passes 4 and gets the alarm_sound string.
	 */
	private String getSoundTypeName(final int type) {
		final int resId;

		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * A named private preferences file holding the shuffle and repeat modes; the list position
	 * uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev530702.app1074895.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns OFF when nothing has been stored; a stored string that names no RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode retVal = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			retVal = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return retVal;
	}

	/**
	 * Same scheme for the shuffle mode, stored under "PLAYLIST_MODE" with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode retVal = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			retVal = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return retVal;
	}


	/**
	 * The stored preference wins; only when none could be read does the mode come from the
	 * playlist, then from the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();

		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			} else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();

		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * SHUFFLE shows the icon in the full color and SEQUENTIAL the plain icon in the dimmed accent
	 * color; any other mode also falls back to the plain icon in the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = findViewById(R.id.indicator_shuffle);
		if ( ib != null ) {
			int color;
			switch ( shuffleMode ) {
				case SHUFFLE:
					color = defaultColor;
					break;
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF is drawn dimmed, while ALL_TRACKS and ONE_TRACK end in the full color, ONE_TRACK with
	 * its own repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if ( iv != null ) {
			int color;
			switch ( repeatMode ) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, updates the icon and commits the mode
	 * synchronously to the preferences; a toast appears only for a non-empty message, and the
	 * options menu passes null so it shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ( msg != null ) {
			if ( msg.length() > 0 ) {
				showToast(msg);
			}
		}
	}

	/**
	 * The local playlist is reshuffled first, so the service's playlist, when there is one, is
	 * reshuffled only if hasSameShuffle reports it differs from the new local order, or when there
	 * is no local playlist. Switching to SEQUENTIAL sets the mode on both without reshuffling
	 * either.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		Playlist pcl = null;
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		if ( audioService != null ) {
			pcl = audioService.getPlaylist();
		}
		if ( pcl != null ) {
			pcl.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				if ( ( playlist != null && !pcl.hasSameShuffle(playlist) ) || ( playlist == null ) ) {
					pcl.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ( msg != null ) {
			if ( msg.length() > 0 ) {
				showToast(msg);
			}
		}
	}

	/**
	 * One Toast instance is reused, so repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null) {
			if (msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}


	/**
	 * Sets the playlist track at the given position as a ringtone, notification sound or alarm sound.
	 * @param position index of the track in the playlist.
	 * @param type sound type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
	 */
	private void setTrackAsSound(int position, int type) {
		AudioItem item;

		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and for a ringtone a device with a phone radio; each failure shows its own long toast.
		// For example, a notification sound on a device without telephony still proceeds.
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				if ( playlist.isValidIndex(position) ) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ( hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE ) {

                            // The work is handed to SetRingtoneService with the item, the playlist
                            // folder and the type; its broadcasts come back to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);

                        } else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
	 * with request code 50, which onActivityResult picks up, while the negative button or a cancel
	 * clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int track) {
		pendingType = type;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI names this app, so the settings screen opens on
								// its own entry.
								intent.setData(Uri.parse("package:com.mivorio.dev530702.app1074895"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	/**
	 * The same listener serves both buttons, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Before Android M apps need no runtime grant to write system settings, so the answer there is
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean retVal = true;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			retVal = android.provider.Settings.System.canWrite(this);
		}
		return retVal;
	}

	/**
	 * Remembers the request and asks for storage permission, with a rationale dialog first when
	 * the system advises one. The type 1 to 3 doubles as the request code so
	 * onRequestPermissionsResult can map it back; if permission is already granted, the sound is
	 * set at once and the pending values are cleared.
	 */
	private void applyWithStoragePermission(final int type, final int track) {
		pendingType = type;
		pendingTrack = track;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio628924.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;

									default:
										pendingType = -1;
										pendingTrack = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Maps the internal codes to RingtoneManager types; any other code sets nothing.
			switch ( type ) {
				case 1:
					setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * onCreate passes 86,400,000, one day, or 0 while track info is showing or pending.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.action.LOAD", null, Audio628924.this, Audio628924_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628924_playlist.json");
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncWithService(Playlist loaded) {
		// Does nothing unless both the service and the loaded playlist exist.
		if ( audioService != null && loaded != null ) {
			Playlist serviceList = audioService.getPlaylist();

			if ( serviceList != null ) {
				Playlist.ensureInitialized();
				// When the service's list does not match the activity's playlist, it is replaced
				// only if it is the same playlist as the loaded one; a different playlist in the
				// service is left alone and the method returns early.
				if ( !serviceList.matches(playlist) ) {
					if ( !serviceList.isSamePlaylist(loaded) ) {
						return;
					}
					// The service's index is trusted only if it points at the service's current
					// item; otherwise that item is looked up in the loaded list, first as an item
					// and then by URI. For example, a track at index 3 that sits at index 5 after
					// reloading resolves to 5, while a track no longer listed yields -1 and leaves
					// the loaded index unchanged.
					int currentTrack = serviceList.getCurrentIndex();
					if ( currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()) ) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if ( nowPlaying != null ) {
							currentTrack = loaded.indexOf(nowPlaying);
							if ( currentTrack == -1 ) {
								currentTrack = loaded.indexOf(nowPlaying.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if ( loaded.isValidIndex(currentTrack) ) {
						loaded.setCurrentIndex(currentTrack);
					}
				}
				// The loaded list takes over the service's playback state so the UI reads the same
				// state after the swap.
				loaded.playbackState = audioService.getState();
			}
			// Reached also when the service has no playlist, in which case the loaded list is
			// handed over as it is; the resume position is reset in both cases.
			audioService.setPlaylist(loaded);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's, is synced with the service and redrawn, and a failed load falls back to
	 * expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				Playlist pcl = null;
				boolean playerActive = false;

				// Check if the player is active on this playlist
				if ( audioService != null ) {
					Playlist current;

					current = audioService.getPlaylist();
					// Tested against the old playlist, before the field is replaced below, so it
					// records whether the player was on the list being reloaded or had no list at
					// all.
					if ( current == null || current.isSamePlaylist(playlist) ) {
						playerActive = true;
					}
				}

				// The modes are read before the field is replaced, so the user's current choices
				// are applied to the freshly loaded list.
				Playlist.RepeatMode r = getRepeatMode();
				Playlist.ShuffleMode m = getShuffleMode();
				pcl = Audio628924_PlaylistManager.getLoadedPlaylist();

				if ( pcl != null ) {
					playlist = pcl;
					playlist.repeatMode = r;
					playlist.shuffleMode = m;

					syncWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after loading writes back the list with its modes and the index
					// chosen in syncWithService.
					savePlaylist();
					// playerActive can only be true when audioService was non-null above.
					if ( playerActive ) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					// A paused player on this list gets its blinking time display back after the
					// controls are redrawn.
					if ( audioService != null && isPlayingCurrentPlaylist() ) {
						if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
							if ( blinker != null ) {
								blinker.start();
							}
						}
					}
				}
			} else if ( "com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No saved list within the age limit, so the playlist is rebuilt from the resource
				// arrays; the result returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ( "com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Handled like PLAYLIST_LOADED, but without a save, since the expand request asks
				// the manager to save, and without redrawing the playback controls; the spinner is
				// hidden at the end even when no playlist was delivered.
				Playlist pcl = null;
				boolean playerActive = false;

				// Check if the player is active on this playlist
				if ( audioService != null ) {
					Playlist current;

					current = audioService.getPlaylist();
					if ( current == null || current.isSamePlaylist(playlist) ) {
						playerActive = true;
					}
				}

				Playlist.RepeatMode r = getRepeatMode();
				Playlist.ShuffleMode m = getShuffleMode();
				pcl = Audio628924_PlaylistManager.getLoadedPlaylist();

				if ( pcl != null ) {
					playlist = pcl;
					playlist.repeatMode = r;
					playlist.shuffleMode = m;

					syncWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if ( playerActive ) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshItem();
			} else if ( "com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if ( "com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// The status extra carries a PlaylistStatus name; only ERROR_EXPANDING has an
				// effect, hiding the spinner, and a name matching no constant makes valueOf throw.
				String statusValue = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS");
				PlaylistStatus status;

				if ( statusValue != null ) {
					status = PlaylistStatus.valueOf(statusValue);
					switch ( status ) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The playlist is published to the manager before the service starts, so the save request
	 * writes this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.action.SAVE", null, Audio628924.this, Audio628924_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628924_playlist.json");
		Audio628924_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Always yields "audio_event".
	 */
	private static String getEventCategory() {
		return "Audio".toLowerCase() + "_event";
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !"com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.mivorio.dev530702.app1074895.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reads the activity's own preferences, so the position is kept per activity; with nothing
	 * stored the list scrolls to the top.
	 */
	private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int i;

			i = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(i);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state and current index when a playlist exists; nothing is written
	 * without a layout manager.
	 */
	private void saveListPosition() {
        int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
	}

	/**
	 * True only when the service is bound and holds the same playlist as this activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
	    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	/**
	 * Mirrors the player's local broadcasts onto the control bar and the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays a different playlist, so another
			// list's progress never shows here.
			if ( !isPlayingCurrentPlaylist() ) {
				return;
			}

			if ( "com.mivorio.dev530702.app1074895.broadcast.STATE_CHANGED".equals(action) ) {
				String playerState = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.STATE");
				intent.getIntExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState constant name; a null or unknown value
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
				switch ( state ) {
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if ( blinker != null ) {
							blinker.start();
						}
						break;

					// Stopped resets the seek bar and time, shows play, stops the blink and clears
					// the title unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// While preparing, the title shows the coming track and the pause button is
					// already offered.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
                }
				// Rows show per-track playback state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
            } else if ( "com.mivorio.dev530702.app1074895.broadcast.POSITION_CHANGED".equals(action) ) {
				// The position is applied only while the seek bar field is set; it is in the same
				// unit as the duration used as the bar's maximum.
				int position = 0;
				if ( seekBar != null ) {
					position = intent.getIntExtra("com.mivorio.dev530702.app1074895.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
            } else if ( "com.mivorio.dev530702.app1074895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String text = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text is blanked while the service is
				// stopped and the title already shows something other than no_track.
				if ( text == null || text.length() == 0 ) {
					text = getString(R.string.no_track);
				} else {
					if ( audioService != null && ( audioService.getState() == AudioService.PlaybackState.Stopped ) ) {
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
            } else if ( "com.mivorio.dev530702.app1074895.broadcast.TRACK_CHANGED".equals(action) ) {

            } else if ( "com.mivorio.dev530702.app1074895.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.ERROR_MESSAGE");
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
            }
		}
	}

	/**
	 * Acts only once the time view has been found, and forces it visible so a stop mid-blink never
	 * leaves the time hidden.
	 */
	private void stopBlink() {
		if ( blinker != null ) {
			if ( currentTimeView != null ) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Looks the seek bar up again each time because onStop clears the field. With the service on
	 * this playlist it loads duration, position and title, starts the one-second progress loop
	 * while playing and listens for user drags; otherwise every control is reset to its idle
	 * state.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ( audioService != null && isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled(true);

				if ( audioService.hasCurrentTrack() ) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or it shows nothing
					// or the no_track text, so an error message set earlier stays visible.
					if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by code arrives with fromUser false
						// and is ignored. The time label follows a drag even when the service is
						// on another list, though only the current list seeks.
						if (fromUser) {
							// Set the media player position
							if ( audioService != null ) {
								if ( isPlayingCurrentPlaylist() ) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
            } else {
				// Disabled, zeroed and titled no_track; the list is redrawn so no row keeps a
				// playing mark.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
	}
	/**
	 * Moves the playlist to the row, hands the playlist to the service and sends it a play intent
	 * with that index. The row is read through the adapter, so nothing plays when there is no
	 * adapter or no item at the index.
	 */
	private void playTrackAt(int currentTrack) {

		if ( playlist != null ) {
			playlist.setCurrentIndex(currentTrack);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem ai = null;
		if ( adapter != null ) {
			ai = (AudioItem) ((AudioListAdapter) adapter).getItem(currentTrack);
		}

		if ( ai != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", currentTrack);
				startService(intent);
				// Clearing the cached view forces the next setTrackTitle to look it up again.
				trackTitleView = null;
				// When not yet bound, the same intent binds the service and onServiceConnected
				// redraws the controls; when bound they are redrawn now.
				if ( !serviceBound ) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so comparisons against it still
	 * hold.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if ( trackTitleView == null ) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(trackTitle);
		}
    }

	/**
	 * Runs when a bindService call from onStart or playTrackAt completes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service comes from the binder's reference, which the null checks below allow to
			// be empty.
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			refreshPlaybackUi();

			if ( audioService != null ) {
				if ( isPlayingCurrentPlaylist() ) {
					if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinker != null ) {
							blinker.start();
						}
					}
				}
			}

			if ( playlist != null ) {
				if ( audioService != null ) {
					Playlist serviceList;

					serviceList = audioService.getPlaylist();

					// An empty service simply receives this playlist. When it already holds the
					// same playlist, the activity adopts the service's instance so both share one
					// index and state, and the adapter shows that instance.
					if ( serviceList == null || serviceList.size() == 0 ) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					} else {
						if ( playlist.isSamePlaylist(serviceList) ) {
							playlist = serviceList;

							audioService.resumePosition = 0;
							audioService.setAutoResume(false);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if ( adapter != null ) {
								((AudioListAdapter) adapter).setPlaylist(serviceList);
							}
						}
					}

					// An explicit track from the launch intent wins over autoPlayOnStart. Both are
					// cleared so auto-play happens only once. refreshList does the same when the
					// playlist arrives after the service has connected, and like it starts only
					// when the service is stopped, or paused on another playlist.
					boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean mayAutoPlay = audioService.isStopped() || ( audioService.isPaused() && !currentList );
					if ( autoPlayIndex >= 0 ) {

						if ( mayAutoPlay ) {
							playTrackAt(autoPlayIndex);
						}

						autoPlayIndex = -1;
						autoPlayOnStart = false;
					} else if ( autoPlayOnStart ) {

						if ( mayAutoPlay ) {
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
			// The modes may now come from the service, so both indicators are redrawn.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; it keeps the service's reference and prepares its data
	 * files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			// switchFile runs before loadAndMerge, so the file is selected before this activity's
			// cache file is merged.
			audioCache.switchFile("audio_cache.dat");

			audioCache.loadAndMerge("Audio628924_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the service drops the track info loader as well.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	private boolean cacheBound;
	/**
	 * Track index from the launch extra "AutoPlayTrack", -1 when none; consumed by whichever of
	 * refreshList and onServiceConnected runs once both the playlist and the service are ready.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Updates the seek bar and time once per second; it reschedules itself only while the service
	 * is playing, so the loop ends on pause or stop, or once onStop has cleared the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			int currentPosition = 0;

			if (audioService != null) {
                if ( seekBar != null ) {
					currentPosition = audioService.getCurrentPosition();
					if ( currentPosition != -1 ) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
            }
        }
	};
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
	 * counts as a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm;
		boolean hasService = true;

		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if ( tm != null ) {
			if ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
				hasService = false;
			}
		}

		return hasService;
	}

	/**
	 * May be called from a lookup callback off the UI thread; the task fields are cleared at once
	 * and the dialog work is posted to the UI handler. For a stream with info, a title "Radio" and
	 * song "Song" give "Radio", a blank line, then "Song" as the dialog title.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
		metadataTask = null;
		pendingItem = null;
		if ( uiHandler != null ) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					String line;

					removeDialog(DIALOG_PROGRESS);
					// StreamInfo.empty() is compared by identity as the marker of a failed lookup;
					// the listener and bitrate lines are filled only for a real result.
					if ( info != null && info != StreamInfo.empty() ) {
						line = System.getProperty("line.separator");
                        if ( info.getSongTitle().length() > 0 ) {
                            trackInfoTitle = audioItem.title + line + line + info.getSongTitle();
						} else {
                            trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
								getString(R.string.metadata_max_listeners, info.maxListeners) + line +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
                        trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
                    // A failed lookup records the URL, so it is not queried again.
                    if ( info == StreamInfo.empty() && isNewBadUrl(audioItem.uri) ) {
                        lastBadUrl = audioItem.uri;
                    }
				}
			});
		}
	}

    /**
     * A null URI counts as already bad, so it never starts a lookup; any other URI is new unless
     * it equals lastBadUrl, which holds only the most recent failure.
     */
    private boolean isNewBadUrl(String itemId) {
        boolean retVal = false;

        if (itemId != null) {
            retVal = !itemId.equals(lastBadUrl);
        }

        return retVal;
    }

	/**
	 * Managed dialog ids for showDialog and removeDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_PROGRESS = 3;
	/**
	 * Context menu group ids; each entry's item id is the row position, which
	 * onContextItemSelected reads back.
	 */
	private final static int CONTENTS_RINGTONE = 1;
	private final static int CONTENTS_NOTIFICATION_SOUND = 2;
	private final static int CONTENTS_ALARM_SOUND = 3;
	private final static int CONTENTS_SHARE = 4;

	/**
	 * Only a valid index gets a menu; the track info entry needs an item, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if ( item != null ) {
					menu.setHeaderTitle(item.title);
					// group 6: track info
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}


				if ( ringtoneEnabled && hasPhoneService() ) {
					menu.add(CONTENTS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if ( notificationEnabled ) {
					menu.add(CONTENTS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if ( alarmEnabled ) {
					menu.add(CONTENTS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if ( shareEnabled ) {
					menu.add(CONTENTS_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id is the row position carried from onCreateItemContextMenu; -1 means the entry did
	 * not come from a row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if ( itemId == -1 ) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		Intent intent;

		switch ( item.getGroupId() ) {
			case 6:
				// Track info
				if ( playlist != null ) {
					audioItem = playlist.getItem(itemId);
					if ( audioItem != null ) {
						pendingItem = audioItem;
						// The lookup itself starts in onPrepareDialog, which reads pendingItem.
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case CONTENTS_RINGTONE:
				if ( ringtoneEnabled ) {
					// Write-settings permission is secured first; storage permission then follows
					// in applyWithStoragePermission, with the codes 1, 2 and 3 standing for
					// ringtone, notification and alarm.
					if ( canWriteSettings() ) {
						applyWithStoragePermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				break;

			case CONTENTS_NOTIFICATION_SOUND:
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						applyWithStoragePermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				break;

			case CONTENTS_ALARM_SOUND:
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						applyWithStoragePermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				break;

			case CONTENTS_SHARE:
				if ( shareEnabled ) {
					intent = null;
					String itemText = "";

					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if ( audioItem != null ) {
							// describeNowPlaying already wraps the text in listening_to; an empty
							// result falls back to the app's share name.
							itemText = describeNowPlaying(audioItem);
							if ( itemText.length() == 0 ) {
								itemText = getString(R.string.listening_to, AppLabelResolver.getShareName(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( intent != null ) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download the track and play it when ready
				if ( playlist != null ) {
					audioItem = playlist.getItem(itemId);
					if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
						// Each PendingIntent gets its own request code from the generator, so the
						// play and load intents stay distinct.
						int requestCode = RequestCodeGenerator.next();
						String title = audioItem.title;
						// The play intent carries the row, the playlist id, the manager's action
						// prefix and a pending load intent; it is wrapped in a PendingIntent and
						// handed to the cache service with the download request.
						Intent playIntent = new Intent("com.mivorio.dev530702.app1074895.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_MANAGER_PREFIX", Audio628924_PlaylistManager.getActionPrefix());
						if ( title != null && !title.isEmpty() ) {
							playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TITLE", title);
						}
						Intent loadIntent = Audio628924_PlaylistManager.createLoadIntent(this, "Audio628924_playlist.json");
						playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent playService = PendingIntent.getService(this, requestCode, playIntent, 0);
						if ( playService != null ) {
							// A bound cache service is called directly; otherwise the same request
							// goes through a start intent that carries the pending play intent as
							// an extra.
							if ( audioCache != null ) {
								audioCache.startDownload(audioItem.uri, false, true, playService);
							} else {
								intent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY_INTENT", playService);
								startService(intent);
							}
							getEventCategory();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download the track
				if ( playlist != null ) {
					audioItem = playlist.getItem(itemId);
					if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
						// Same split as the download-and-play case, with auto-play off.
						if ( audioCache == null ) {
							intent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCache.downloadFile(audioItem.uri);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				// Cancel the download
				if ( playlist != null && audioCache != null ) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both groups play the row.
			case 14:
			case 15:
				playTrackAt(itemId);
				getEventCategory();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause, like stop below, is sent only when the row is the service's current track
				// of this playlist.
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;

			case 17:
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;

			// The current track is also rewound in the player; any other row only has its stored
			// resume position cleared, and only when the cache service is bound. The list is
			// redrawn whenever something was reset.
			case 18:
				// Reset the playback position of the track
				if ( audioService != null && playlist != null ) {
					boolean done = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if ( audioCache != null ) {
							audioCache.setResumePosition(playlist.getItemUri(itemId), 0);
						}
						done = true;
					} else if ( audioCache != null ) {
						audioCache.setResumePosition(playlist.getItemUri(itemId), 0);
						done = true;
					}
					if (done) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the downloaded file
				if ( playlist != null ) {
					audioItem = playlist.getItem(itemId);
					if ( audioItem != null ) {
						// Without a bound cache service the delete goes through a start intent.
						if ( audioCache == null ) {
							intent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCache.deleteCached(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when a null check meant nothing was done.
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" and skips empty parts. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". A shareable URL is appended after a space.
	 * Without a title only the URL is used. A non-empty result passes through the listening_to
	 * string; "" lets the caller fall back to the app's name.
	 */
	private String describeNowPlaying(AudioItem item) {
		String itemText = "";

		if (item != null) {
			if ( item.title != null && item.title.length() > 0 ) {
				// The parts present are joined inside parentheses; album only gives "T (B)", while
				// no artist, album or year gives the bare title.
				if (( item.artist != null && item.artist.length() > 0) ||
						( item.album != null && item.album.length() > 0) ||
						( item.year != null && item.year.length() > 0) ) {
					itemText += item.title + " (";
					if (item.artist != null && item.artist.length() > 0) {
						itemText += item.artist;
						if (item.album != null && item.album.length() > 0) {
							itemText += ", " + item.album;
						}
						if (item.year != null && item.year.length() > 0) {
							itemText += ", " + item.year;
						}
					} else if (item.album != null && item.album.length() > 0) {
						itemText += item.album;
						if (item.year != null && item.year.length() > 0) {
							itemText += ", " + item.year;
						}
					} else if (item.year != null && item.year.length() > 0) {
						itemText += item.year;
					}
					itemText += ")";
				} else {
					itemText = item.title;
				}
				if ( item.isRemote() ) {
					if ( itemText.length() > 0 ) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			} else {
				// Without a title the URI alone is used, whether or not the item is remote.
				if ( item.uri != null && item.uri.length() > 0 ) {
					itemText = item.uri;
				}
			}
		}
		return itemText.length() == 0 ? "" : getString(R.string.listening_to, itemText);
	}

	@Override
	public void onItemClick(int position) {
		// RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		// Analytics category and title; nothing is reported here
		getEventCategory();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the broadcast manager and controls exist before onStart registers
		// receivers and the buttons are wired; saved state is restored before the auto-play
		// decision; colors are applied last, once every themed view is present.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628924_activity_title);

		// Inflate playback controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The controls must be inflated before the buttons below are looked up, because the
		// buttons live in that layout. NO_ID lets the inflated root keep the id from its own
		// layout.
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if ( playButton == null ) {
			playButton = findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null ) {
			pauseButton = findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
        }

        ImageButton ib = findViewById(R.id.prev);
        if ( ib != null ) {
            ib.setOnClickListener(this);
		}
        ib = findViewById(R.id.next);
        if ( ib != null ) {
            ib.setOnClickListener(this);
        }
		ib = findViewById(R.id.indicator_shuffle);
		if ( ib != null ) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.indicator_repeat);
		if ( ib != null ) {
			ib.setOnClickListener(this);
		}

		// The layout must provide the recycler, since it is used without a null check here and in
		// later methods.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appLabelRes == -1 ) {
			appLabelRes = AppLabelResolver.resolve(this);
		}

		boolean showingInfo = false;

		if ( savedInstanceState != null ) {
			// A pending lookup counts as showing info too, which sets the playlist cache window to
			// 0 below.
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null ) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startedBy = getIntent();
		boolean forceReset = false;

		if ( startedBy != null ) {
			// Read from the launch intent and dropped below unless this is a fresh launch.
			autoPlayIndex = startedBy.getIntExtra("AutoPlayTrack", -1);
			if ( startedBy.getBooleanExtra("fromNotification", false) ) {
				forceReset = true;
			}
		}

		// The first track, or the explicit one, auto-plays only on a fresh launch that did not
		// come from the notification.
		autoPlayOnStart = ( savedInstanceState == null && !forceReset );
		if ( !autoPlayOnStart ) {
			autoPlayIndex = -1;
		}

		// When the manager is not already loading, an expandable playlist is requested from it and
		// a fixed one is built from the resource arrays at once. While it is loading, a recreated
		// activity keeps its restored flags and waits for the broadcast, showing the spinner if an
		// expansion is running.
		if ( !Audio628924_PlaylistManager.isLoading(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628924_track_types, R.array.Audio628924_track_files);
			if ( playlistExpandable ) {
				needRefresh = true;
				long cacheWindow = 0;

				// One day, 86,400,000 ms, only when no info dialog is showing or pending;
				// otherwise the window stays 0.
				if ( !showingTrackInfo ) {
					if ( !showingInfo ) {
						cacheWindow = 24 * 60 * 60 * 1000;
					}
				}
				loadPlaylist(cacheWindow);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same name as the one expandPlaylist gives its builder.
				builder.name = "Audio628924/playlist_3";

				Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Audio628924_track_files, R.array.Audio628924_track_titles, R.array.Audio628924_track_descriptions, R.array.Audio628924_track_types);
				filled.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();

				playlist = filled.build();

				refreshList();
			}
		} else {
			if ( savedInstanceState == null ) {
				// Computed only on a fresh start; a recreated activity already restored both flags
				// from its saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio628924_track_types, R.array.Audio628924_track_files);
				needRefresh = playlistExpandable;
			}

			if ( Audio628924_PlaylistManager.isExpanding(this) ) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout llContentAd = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, llContentAd);

		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}

		// Derives the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	private int lastRotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout llContentAd = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, llContentAd);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. Auto-play runs here only when both playlist and service are ready, so whichever of
	 * this and onServiceConnected comes last starts it. For example, autoPlayIndex 2 with a
	 * stopped service plays row 2 and clears both the index and the flag; a service already
	 * playing this list plays nothing, but both are still cleared.
	 */
	private void refreshList() {
		if ( recyclerView == null ) {
			return;
		}

		RecyclerView.Adapter adapter;

		if ( recyclerView.getAdapter() == null ) {
			adapter = new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio628924);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if ( adapter != null ) {
				((AudioListAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ( playlist == null || audioService == null ) {
			return;
		}

		if ( autoPlayIndex >= 0 ) {
			boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
			if ( audioService.isStopped() || ( audioService.isPaused() && !currentList ) ) {
				playTrackAt(autoPlayIndex);
			}
			autoPlayIndex = -1;
		} else if ( autoPlayOnStart ) {
			boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
			if ( audioService.isStopped() || ( audioService.isPaused() && !currentList ) ) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		autoPlayOnStart = false;
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * The refresh item stays only while needRefresh is set, and a spinner requested before the
	 * menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( showShareItem ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
            menu.removeItem(R.id.share);
		}

		if ( needRefresh ) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if ( refreshSpinning ) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * With the menu item present the progress view replaces it at once; otherwise the request is
	 * remembered in refreshSpinning for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Also clears a remembered request, so a later menu creation shows no spinner.
	 */
	private void hideRefreshItem() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Publishes an empty playlist carrying the name, modes and owner to the manager, then asks it
     * to expand the resource arrays and save the result; the outcome arrives as PLAYLIST_EXPANDED
     * or ERROR, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628924_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio628924/playlist_3";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio628924_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628924_track_files);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628924_track_titles);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628924_track_descriptions);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628924_track_types);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628924_playlist.json");
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

	/**
	 * Managed dialogs are built once here and reused until removeDialog; onPrepareDialog fills
	 * them on every show. The info view is kept in a field so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling a running lookup drops it and removes the dialog, so the next
						// showDialog builds and prepares a fresh one.
						if ( metadataTask != null ) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}


		return dialog;
	}

	/**
	 * Fills the track info dialog, or for the progress dialog starts the lookup that ends in
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if ( showingTrackInfo ) {
				// Each section below, artist, album, year, listener info and description, is shown
				// with its heading and rule only when its text is non-empty and hidden otherwise;
				// the title falls back to track_has_no_title.
				if ( trackInfoView != null ) {
				    TextView textView;
					// populate the views, set the value of every view.
                    textView = trackInfoView.findViewById(R.id.title_text);
					if ( textView != null ) {
						String s = trackInfoTitle;
						if ( s == null || s.length() == 0 ) {
							s = getString(R.string.track_has_no_title);
						}
						textView.setText(s);
					}
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( heading != null ) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null ) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null ) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null ) {
                            line.setVisibility(View.GONE);
                        }
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( heading != null ) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null ) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null ) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null ) {
                            line.setVisibility(View.GONE);
                        }
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( heading != null ) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null ) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null ) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null ) {
                            line.setVisibility(View.GONE);
                        }
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( textView != null ) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( textView != null ) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
                            // Scroll to stored position
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollview != null ) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; it is restored only when there is a description.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}
                }
            }
        } else if ( id == DIALOG_PROGRESS ) {
            // Live streams use the stream lookup unless their URL last failed, in which case the
            // title-only dialog is shown at once. Assets and other files use the file lookup,
            // whose null result likewise ends in the title-only dialog.
            final AudioItem item = pendingItem;

            if ( item != null ) {
                if ( item.type.isLiveStream() ) {
                    if ( isNewBadUrl(item.uri) ) {
                        pendingItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new PlaylistResolver.PlaylistCallback() {
                            @Override
                            public void onResult(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        });
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback fileCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // A null result is treated as a failed lookup, which also records the
                            // URI as bad.
                            if ( trackInfo == null ) {
                                showTrackInfo(item, StreamInfo.empty());
                                return;
                            }
                            metadataTask = null;
                            pendingItem = null;
                            if ( uiHandler != null ) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // The file's own title wins, with the playlist title as
                                        // the fallback.
                                        if ( trackInfo.title != null && trackInfo.title.length() > 0 ) {
                                            trackInfoTitle = trackInfo.title;
                                        } else {
                                            trackInfoTitle = item.title;
                                        }
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if ( item.isAsset() ) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                        metadataTask = assetTask;
                        try {
                            String path;

                            path = item.uri;
                            // Assets are opened relative to the playlist folder when one is set;
                            // folder "music" and URI "a.mp3" give "music/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ioE) {
                            ioE.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            lastBadUrl = item.uri;

                            if ( uiHandler != null ) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // The URL was just recorded as bad, so the toast appears.
                                        if ( !isNewBadUrl(item.uri) ) {
                                            // Show bad file message
                                            showToast(getString(R.string.no_track_info));
                                        }

                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                        metadataTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else if ( uiHandler != null ) {
                // With nothing pending, the progress dialog is removed and a no-info toast is
                // shown.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        showToast(getString(R.string.no_track_info));
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries matching the current modes every time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        /* Check the appropriate item */
		android.view.MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			android.view.SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			android.view.SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int menuId;
				Playlist.RepeatMode r = getRepeatMode();
				switch (r) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if ( menuItem != null ) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries leave handled false, so the superclass also receives them; the repeat
	 * entries act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		AudioItem audioItem;
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.share:
				Intent intent;
				String itemText;
				itemText = "";
				// Prefers the service's now-playing text, adding the URL for remote items;
				// otherwise describes the playlist's current item. Either way an empty text falls
				// back to the app's share name.
				if ( audioService != null && audioService.hasCurrentTrack() ) {
					String s = audioService.getNowPlayingText();
					if ( s != null ) {
						if ( s.length() > 0 && !s.equals(getString(R.string.no_track)) ) {
							itemText = getString(R.string.listening_to, s);
						}
					}
					audioItem = audioService.getCurrentItem();
					if ( audioItem != null ) {
						if ( audioItem.isRemote() ) {
							if ( itemText.length() > 0 ) {
								itemText += " ";
							}
							itemText += audioItem.uri;
						}
					}
				} else {
					if ( playlist != null ) {
						if ( playlist.getCurrentIndex() != -1 ) {
							audioItem = playlist.getCurrentItem();
							itemText = describeNowPlaying(audioItem);
						}
					}
				}
				if ( itemText.length() == 0 ) {
					itemText = getString(R.string.listening_to, AppLabelResolver.getShareName(this, appLabelRes));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, itemText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop: {
				if ( audioService != null ) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			    handled = true;
			    break;
            }

			case R.id.refresh: {
				// The position is saved first so the expanded list, redrawn through refreshList,
				// returns to the same row.
				saveListPosition();
				expandPlaylist();

				getEventCategory();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}
		if ( !handled ) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or 0 without a
	 * playlist. Previous and next go to the service when it plays this list; otherwise they only
	 * move the playlist's own cursor and redraw the rows.
	 */
	@Override
	public void onClick(View sender) {
        if ( sender != null ) {
            Intent intent;

            switch ( sender.getId() ) {
                case R.id.play:
                    if ( audioService != null ) {

                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventCategory();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if ( audioService != null ) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if ( audioService != null ) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if ( isPlayingCurrentPlaylist() ) {
                        if ( audioService != null ) {
                            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else if ( playlist != null ) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if ( isPlayingCurrentPlaylist() ) {
                        if ( audioService != null ) {
                            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else if ( playlist != null ) {
                        playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two modes; any mode other than SEQUENTIAL counts as on
                    // and is turned off.
                    if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				case R.id.indicator_repeat:
					String msg;
					Playlist.RepeatMode r = getRepeatMode();
					switch (r) {
						case OFF:
							r = Playlist.RepeatMode.ONE_TRACK;
							msg = getString(R.string.repeating_current_song);
							setRepeatMode(r, msg);
							break;
						case ONE_TRACK:
							r = Playlist.RepeatMode.ALL_TRACKS;
							msg = getString(R.string.repeating_all_songs);
							setRepeatMode(r, msg);
							break;
						case ALL_TRACKS:
							r = Playlist.RepeatMode.OFF;
							msg = getString(R.string.repeat_is_off);
							setRepeatMode(r, msg);
							break;
						default:
							break;
					}
					break;
            }
        }
    }

    @Override
    public void onPause() {
		// The list position is saved on every pause, so a recreated or restarted activity scrolls
		// back to it.
		super.onPause();

		saveListPosition();
		configRetained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Only expandable playlists react: an EXPANDED status re-runs the expansion, a SAVED status
	 * reloads with a one-day limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.reset();

			PlaylistStatus status = Audio628924_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
    public void onResume() {
		super.onResume();

    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * pendingItem is written only while a lookup is running, and the scroll only while the info
     * dialog is up, read from the live view; onCreate defaults the scroll to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo ) {
            if ( trackInfoView != null ) {
                final View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if ( scrollview != null ) {
                    trackInfoScrollY = scrollview.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player unless already bound or binding, and registers each
     * receiver once; onStop unregisters and nulls them, so each start pairs with one stop. The
     * closing redraw shows idle controls until the service connects.
     */
    @Override
    public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent svcIntent = new Intent("com.mivorio.dev530702.app1074895.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1074895.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev530702.app1074895.Audio628924.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}


		refreshPlaybackUi();
	}

	@Override
    public void onStop() {
		super.onStop();

		// Saved on stop unless the manager is already saving, so the list and its modes persist.
		if ( playlistExpandable && !Audio628924_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The cache task is cancelled so it stops between items and leaves the list alone after
		// stop.
		if ( cacheSyncTask != null) {
			cacheSyncTask.cancel(true) ;
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection is released too.
		if ( serviceBound || serviceBinding ) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

        // Also clears any remembered spinner request.
        hideRefreshItem();
	}

    	@Override
	public void onDestroy() {
		// A running lookup is cancelled and the service reference dropped before the superclass
		// tears down.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}

	/**
	 * Request codes 1 to 3 come from applyWithStoragePermission; the remembered row is applied
	 * only when the first result is a grant, and the pending request is cleared in every case,
	 * including a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Code 50 is the return from the write-settings screen: if writing is now allowed and a
	    // request is still pending, it continues to the storage permission step; otherwise the
	    // request is dropped.
	    switch (requestCode) {
            case 50:
				// Returning from the system "modify system settings" screen
				if ( canWriteSettings() ) {
					if ( pendingType != -1 && pendingTrack != -1 ) {
						applyWithStoragePermission(pendingType, pendingTrack);
					}
				} else {
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
			default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
