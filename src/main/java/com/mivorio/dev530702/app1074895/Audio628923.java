/*
 * Runs an audio playlist screen: it obtains a playlist, lists it in a RecyclerView and mirrors
 * AudioService playback in a control bar with seek bar, play and pause, shuffle and repeat
 * indicators. Playlists are either built straight from resource arrays or, when expandable,
 * requested from Audio628923_PlaylistManager with LOAD, EXPAND or SAVE intents whose results come
 * back as local broadcasts. onStart binds the player and registers three receivers, and onStop
 * undoes both. onServiceConnected and showPlaylist reconcile the screen's playlist with the
 * service's and run any pending auto-play, whichever finishes last. Context menu actions set
 * ringtones after permission steps, share, manage cached downloads or open a track info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * Acts as the click listener for the control bar buttons wired in onCreate, and as the adapter's
 * item click and context-menu listener; showPlaylist passes this activity three times to the
 * AudioListAdapter constructor.
 */
public class Audio628923 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemLongClickListener {
    private static boolean enabled = true;
    /**
     * Static, so one instance serves every Audio628923 activity; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentNavigation parentChecker = new MivorioActivity.ParentNavigation();
    /**
     * Last background colour received in onToolbarSwatchReady; it stays 0 until a colour other
     * than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * tell an idle title from a real one, and it survives recreation under the "StatusText" key.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers a receiver only when this is null, and
     * onStop unregisters it and nulls it, so repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection. Most cache actions in onContextItemSelected fall back to
     * starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * Same register-once rule as audioServiceReceiver, here for the RINGTONE_SET and ERROR
     * broadcasts of SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels it; the task's loops check isCancelled() between items, so a cancelled pass
     * stops at the next item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, kept across recreation under "TrackInfoScrollY" and
     * reset to 0 whenever fresh info is shown.
     */
    int scrollY;
    /**
     * These six strings are what dialog 2 displays. fillTrackInfo or the metadata callback writes
     * them and onPrepareDialog reads them, so they must be set before showDialog(2).
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. onPrepareDialog for dialog 3 reads it to start the
     * lookup, and it is saved as a Parcelable so a recreated activity can run the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    ItemInfoTask trackInfoTask;
    /**
     * URL of the last stream whose lookup returned StreamInfo.empty(); isNewBadHtml compares
     * requests against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist: such a playlist goes through
     * the playlist manager, is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification, and cleared once
     * auto-play has been tried in onServiceConnected or showPlaylist.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The refresh spinner was requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu calls showRefreshMenuItem when it finds this set.
     */
    private boolean progressRefreshing;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and it is
     * saved under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackInfoDialogTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it with AppLabelResolver; it supplies the app name used as the
     * fallback share text.
     */
    int appLabelRes = -1;
    /**
     * Ringtone request waiting for a permission answer: type 1, 2 or 3 plus the playlist index, or
     * -1 for none. Permission dialogs, onActivityResult and onRequestPermissionsResult read and
     * clear this pair.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated messages replace the shown text
     * instead of queueing up.
     */
    private Toast toast = null;
    /**
     * Full icon and text colour of the control bar; accentColor is the dimmed variant used for
     * inactive shuffle and repeat. applyThemeColors resets both.
     */
    private int defaultIconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested marks
     * a bind in flight, so onStart and playTrack each bind at most once.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase: true means the next blinker tick makes the time text visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; it is used to touch dialogs from metadata callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation sampled once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent or when
     * auto-play is not allowed. It takes precedence over auto-playing track 0.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Reconciles the bound player with this screen in three steps: refresh the controls, adopt or
     * hand over the playlist, then run any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() may yield null; every playlist step below checks audioService
            // before use.
            Audio628923.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio628923.this.serviceBound = true;
            // The controls are refreshed first, so seek bar and title show the service's state
            // before any playlist or auto-play changes.
            Audio628923.this.updateSeekBarAndTimes();
            if (Audio628923.this.audioService != null && Audio628923.this.isPlayingThisPlaylist()
                    && Audio628923.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio628923.this.startBlinking();
            }
            if (Audio628923.this.playlist != null && Audio628923.this.audioService != null) {
                Playlist servicePlaylist = Audio628923.this.audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the local
                // instance, so index and state are shared with the service and the adapter shows
                // the service's copy. A different playlist keeps playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio628923.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio628923.this.playlist = servicePlaylist;
                        Audio628923.this.audioService.resumePosition = 0;
                        Audio628923.this.audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio628923.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist receives this screen's playlist with
                    // resume and auto-resume off, so nothing plays until a play request.
                    Audio628923.this.audioService.setPlaylist(Audio628923.this.playlist);
                    Audio628923.this.audioService.resumePosition = 0;
                    Audio628923.this.audioService.setAutoResume(false);
                }

                // A requested track index wins over the generic auto-play of track 0. Both flags
                // are cleared so a later reconnect does not start playback again. As in
                // refreshList, either starts only when the service is stopped, or paused on
                // another playlist, so running playback is not interrupted.
                AudioService service = Audio628923.this.audioService;
                boolean mayAutoPlay = service.isStopped()
                        || service.isPaused() && !Audio628923.this.playlist.isSamePlaylist(service.getPlaylist());
                if (Audio628923.this.autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        Audio628923.this.playTrack(Audio628923.this.autoPlayTrackIndex);
                    }
                    Audio628923.this.autoPlayTrackIndex = -1;
                    Audio628923.this.autoPlayPending = false;
                } else if (Audio628923.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        Audio628923.this.playTrack(0);
                    }
                    Audio628923.this.autoPlayPending = false;
                }
            }

            // Runs on every connection so the indicators show the saved modes, which
            // getShuffleMode and getRepeatMode read first.
            Audio628923.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; audioService keeps its last reference until onDestroy
            // clears it.
            Audio628923.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio628923.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio628923.this.cacheBound = true;
            // On every connection the service is first switched to "audio_cache.dat" and then
            // "Audio628923_cache.dat" is loaded and merged, always in this order.
            Audio628923.this.cacheService.switchFile("audio_cache.dat");
            Audio628923.this.cacheService.loadAndMerge("Audio628923_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio628923.this.cacheBound = false;
            Audio628923.this.trackInfoDialogTask = null;
        }
    };
    // Toggles the current time text to make it blink while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // setCurrentTimeText finds the time view lazily, so early ticks may see null and do
            // nothing.
            if (Audio628923.this.currentTimeView == null) {
                return;
            }

            // Each tick applies the current phase and then flips it, so two ticks make one
            // hidden-and-shown cycle.
            if (Audio628923.this.blinkVisible) {
                Audio628923.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Audio628923.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio628923.this.blinkVisible = !Audio628923.this.blinkVisible;
        }
    });
    /**
     * Polls the service once a second while playing: each run re-posts itself with
     * postDelayed(1000) only if isPlaying(), so the chain ends by itself after pause or stop.
     * updateSeekBarAndTimes starts it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio628923.this.audioService == null) return;

            if (Audio628923.this.seekBar == null) return;

            int currentPosition = Audio628923.this.audioService.getCurrentPosition();
            // getCurrentPosition() returns -1 when there is no position; the time text then reads
            // 0:00.
            if (currentPosition != -1) {
                Audio628923.this.seekBar.setProgress(currentPosition);
                Audio628923.this.setCurrentTimeText(TimeFormat.format(currentPosition));
            } else {
                Audio628923.this.seekBar.setProgress(currentPosition);
                Audio628923.this.setCurrentTimeText("0:00");
            }

            if (Audio628923.this.audioService.isPlaying()) {
                Audio628923.this.seekBar.postDelayed(Audio628923.this.seekBarUpdater, 1000L);
            }
        }
    };

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable URI
     * adds " " plus the URI. With no title the URI alone is used. With neither, or a null item,
     * the result is "", so the caller falls back to the app's name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of artist, album and year is
                // non-empty, with the parts joined by ", " in that order. Example: title "Song",
                // no artist, album "B" and year "2001" give "Song (B, 2001)"; a bare title gives
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title += ")";
                }

                // Remote items also carry their URI after a space; for example title "Song" with
                // uri "u" gives "Song u". Local items use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string; empty text stays "", which
        // callers detect with length() == 0.
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * True only for a non-null URL that differs from the last failed one. Example: after a lookup
     * of "u" returned empty info, a second request for "u" gives false, and dialog 3 shows empty
     * info without querying again.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * type is 1 ringtone, 2 notification or 3 alarm, and maps to the RingtoneManager types. type
     * is also the permission request code, so onRequestPermissionsResult can map back. Every path
     * must reset the pending pair to -1 once finished or abandoned.
     */
    private void requestPermissionAndSetAudio(int type, int track) {
        // The pair is stored first because every branch except the already-granted one finishes
        // later, in a dialog or permission callback, and needs it then.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // When storage access is already granted, the ringtone is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showPermissionDialog passes this one listener to both buttons, so which
                        // tells them apart.
                        switch (which) {
                            // Only the positive button keeps the pending request alive for the
                            // permission result.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio628923.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio628923.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio628923.this.pendingPermissionType = -1;
                                Audio628923.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio628923.this.pendingPermissionType = -1;
                                Audio628923.this.pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio628923.this.pendingPermissionType = -1;
                        Audio628923.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }

            // No rationale is needed, so the permission is requested directly; the pair stays set
            // until onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already granted: the work runs now and the pair is cleared at once. A type
        // outside 1 to 3 does nothing but still clears it.
        switch (type) {
            case 1: {
                this.setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Uses the same pending pair for the system write-settings permission, which is granted on a
     * settings screen rather than a runtime dialog. The positive button opens that screen with
     * request code 50, and onActivityResult resumes through requestPermissionAndSetAudio, which
     * then checks storage access.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app's entry on the settings screen, so it
                        // must match the app's package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev530702.app1074895"));
                        Audio628923.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio628923.this.pendingPermissionType = -1;
                        Audio628923.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio628923.this.pendingPermissionType = -1;
                Audio628923.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and for ringtones a telephony radio. The work is then handed to
     * SetRingtoneService. ringtoneType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
     * because getRingtoneTypeName throws on anything else.
     */
    private void setAsRingtoneOrSound(int track, int ringtoneType) {
        if (Audio628923.isExternalStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An out-of-range index gives null, which ends in the error toast below.
            AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only TYPE_RINGTONE is refused on devices without a phone radio; notification and
                // alarm sounds still go ahead.
                if (!this.canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService does the file work. It receives the item, the playlist's
                // folder and the type, and reports with RINGTONE_SET or ERROR broadcasts that
                // onStart registers for.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(serviceIntent);
                return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; while the controls do not exist the text is simply
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode in three places, service, local playlist and indicator, then stores the
     * enum name under "REPEAT_MODE", which loadSavedRepeatMode turns back with valueOf. commit()
     * writes synchronously. A null or empty message shows no toast; the options menu paths pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled. The service copy is reshuffled only when there is no local
     * playlist or hasSameShuffle(this.playlist) returns false.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only turning shuffle on reorders the list; switching to SEQUENTIAL just records the
            // mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist;
        if (audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very instance reshuffled above, as after
                // onServiceConnected adopts the service's playlist, that instance already has its
                // new order.
                if (this.playlist == null || !playlist.hasSameShuffle(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key loadSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so it must switch on which; the cancel listener
     * covers back presses and outside taps, which trigger neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When the refresh item exists, its action view becomes a progress spinner at once. Otherwise
     * progressRefreshing records the request and onCreateOptionsMenu calls back here after
     * inflating. For example, expandPlaylist can run from a broadcast before the menu exists; the
     * flag is set and the spinner appears once the menu is built.
     */
    private void showRefreshMenuItem() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.menu_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        this.progressRefreshing = startWhenReady;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text; later calls only update the text of this single
            // instance.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastInfo;
        // StreamInfo is compared by reference with StreamInfo.empty(), so only that exact object
        // counts as no data.
        if (info != null && info != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line; for example item "Radio" and
            // song "Tune" give "Radio", an empty line, then "Tune".
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline from status !=
            // 0, current and unique listeners, peak, maximum and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineBreak)
                    .append(this.getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineBreak)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineBreak)
                    .append(this.getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineBreak)
                    .append(this.getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared so onPrepareDialog hides those rows for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item first, so onSaveInstanceState no longer saves a pending lookup.
     * Posting to uiHandler keeps the dialog work on the main thread, whatever thread the metadata
     * callback runs on.
     */
    void showTrackInfoAsync(final AudioItem item, final StreamInfo result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes first, then the fields are filled, and only then is
                    // dialog 2 shown, because onPrepareDialog reads those fields as the dialog
                    // appears.
                    Audio628923.this.removeDialog(3);
                    Audio628923.this.fillTrackInfo(item, result);
                    Audio628923.this.scrollY = 0;
                    Audio628923.this.showingTrackInfo = true;
                    Audio628923.this.showDialog(2);
                    // A failed lookup records the URL, so it is not queried again.
                    if (result == StreamInfo.empty() && Audio628923.this.isNewBadHtml(item.uri)) {
                        Audio628923.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * getFullPath resolves the stored name through the cache service before the existence check.
     * No cache service, or a null or empty name, counts as absent.
     */
    private boolean isCachedFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFullPath(path)).exists();
    }

    /**
     * Passes the loaded playlist to the service while keeping the service's place in it. If the
     * service holds another instance of the same playlist (isSamePlaylist), its current index is
     * carried over. If the service plays an unrelated playlist, the method returns without
     * touching the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the current item is searched in the loaded list,
                    // first as an item and then by URI; if it sits at index 5 there, index becomes
                    // 5. No current item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found leaves the loaded playlist's own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the loaded playlist so rows can show
                // it.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // Reached unless the early return above fired; the service then holds the loaded
            // instance with its resume position reset.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Stops the blinking and leaves the time visible. Stopping mid-blink could otherwise leave it
     * hidden.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRefreshing = false;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gate for most UI updates: true only when both objects exist and the service's playlist is
     * the same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        Audio628923.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id selects the action, which is how
     * onContextItemSelected reads the choice back. Group 6 opens track info and needs a real item;
     * groups 1 to 4 are ringtone, notification, alarm and share, each behind its switch, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }

        if (!this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            // A null item still gets the other entries, under a generic header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneMenuEnabled && this.canSetRingtone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio628923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio628923.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The saved preference decides first. loadSavedShuffleMode returns null only when no
     * SharedPreferences object exists, since a missing key yields SEQUENTIAL, so the playlist and
     * service values are used only then. A stored name matching no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: saved value, which defaults to OFF, then playlist, then
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return this.getString(resId);
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The text is recorded in statusText before display, so it is kept even while the view is
     * missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions the check is skipped
     * and the result is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE is a device without a telephony radio, where ringtones are refused. A
     * missing TelephonyManager counts as capable.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist shell with name, modes and owner class through the manager's static
     * setter, then asks the manager to expand it from the four resource arrays and save the result
     * to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which hides the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio628923_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio628923/playlist_2";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio628923_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628923_track_files);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628923_track_titles);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628923_track_descriptions);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628923_track_types);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628923_playlist.json");
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenuItem();
    }

    /**
     * The adapter is created once; later calls only swap its playlist. After the scroll position
     * is restored, auto-play runs only when both playlist and service exist. Example: the service
     * connects while the playlist is still loading, so onServiceConnected skips auto-play; the
     * later PLAYLIST_LOADED broadcast calls this method, which then plays.
     */
    private void showPlaylist() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio628923));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist == null) {
            return;
        }

        if (this.audioService == null) {
            return;
        }

        if (this.autoPlayTrackIndex >= 0) {
            boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Mirrors the condition used in onServiceConnected; the requested index is cleared
            // whether or not it played.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                this.playTrack(this.autoPlayTrackIndex);
            }

            this.autoPlayTrackIndex = -1;
        } else {
            if (!this.autoPlayPending) {
                return;
            }

            boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                this.playTrack(0);
            }
        }

        // Reached after either branch unless the early return fired, so auto-play is attempted
        // only once.
        this.autoPlayPending = false;
    }

    /**
     * The mode settings live in a named preferences file; the list position uses getPreferences
     * instead, a file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev530702.app1074895.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences == null) return;

        // Row 0 is used when nothing has been saved.
        int position = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with
        // an empty list or one very tall row; 0 is stored then.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == -1) {
            position = 0;
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putInt("listIndex", position);
        // Playback state and current index are written next to the list position whenever a
        // playlist exists.
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        if (preferences == null) {
            return null;
        }
        return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        if (preferences == null) {
            return null;
        }

        return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Finds the seek bar if needed and zeroes progress and time text, without touching its enabled
     * state or maximum.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * The local index moves first, even if the method returns early. The item is looked up through
     * the adapter at the same position, so adapter rows must match playlist indexes; without an
     * item or a service nothing is sent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (this.audioService == null) {
            return;
        }

        // The service receives this playlist with no resume and no auto-resume before the play
        // intent carries the index.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", position);
        this.startService(intent);
        // Clearing titleView makes updateSeekBarAndTimes treat the title as stale and rewrite it
        // from getNowPlayingText.
        this.titleView = null;
        // Already bound: the controls are refreshed now. Otherwise the bind uses the same intent
        // and onServiceConnected refreshes them.
        if (this.serviceBound) {
            this.updateSeekBarAndTimes();
            return;
        }

        this.bindRequested = true;
        // bindRequested keeps onStart from binding a second time before onServiceConnected
        // arrives.
        this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * Callers pass 86400000 ms, which is 24 hours, or 0 from onCreate when a track info dialog was
     * involved. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.action.LOAD", null, this, Audio628923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628923_playlist.json");
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.action.SAVE", null, this, Audio628923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628923_playlist.json");
        // The playlist is published through the static setter before the SAVE intent starts.
        Audio628923_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * color -1 means none was given: the foreground colour of the toolbar theme is used, and if
     * that attribute is missing the previous defaultIconColor stays. -1 is also the int value of
     * opaque white, 0xFFFFFFFF, so a white colour takes this path as well. accentColor becomes the
     * theme's disabled variant of the icon colour, or the icon colour itself.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.defaultIconColor = color;
            }
        } else {
            this.defaultIconColor = color;
        }

        this.accentColor = this.defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getDisabledColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.defaultIconColor);
        }

        // Playback buttons, title and times get the full colour; shuffle and repeat start dimmed
        // with accentColor until updateShuffleIndicator and updateRepeatIndicator recolour them.
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.defaultIconColor);
        }

        TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.defaultIconColor);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * Redraws the whole control bar from the service. The seek bar is searched again on each call
     * because onStop drops the reference. Controls are live only while the service plays this
     * playlist; otherwise everything returns to an idle look and the list redraws.
     */
    private void updateSeekBarAndTimes() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            // With a current track the bar takes the duration as maximum, plus progress and both
            // time texts; for example duration 65000 and position 5000 give maximum 65000 and
            // progress 5000, with the texts from TimeFormat.format.
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only if its view was dropped, nothing was shown yet, or it
                // reads no_track, so a title set by a broadcast is not overwritten.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                int duration = this.audioService.getDuration();
                this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // The once-a-second updater is started only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // A new listener is set on each call. Only user drags seek, and only while this
            // playlist still plays, but the time text follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio628923.this.audioService != null) {
                        if (Audio628923.this.isPlayingThisPlaylist()) {
                            Audio628923.this.audioService.seekTo(progress);
                        }

                        Audio628923.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }

        // Idle look: disabled bar, zero times, the play button, the no_track title and no
        // blinking.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Exactly one of the two buttons ends up visible. The pause button shows only when playing is
     * true and the service is playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }

        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }

        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * SEQUENTIAL shows the shuffle icon dimmed, SHUFFLE keeps the current drawable at full colour,
     * and any other mode falls back to the dimmed icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        int color;
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (newMode) {
            case SEQUENTIAL: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.accentColor;
                break;
            }
            case SHUFFLE: {
                color = this.defaultIconColor;
                break;
            }
            default: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * ending at full colour; OFF shows the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        int color;
        ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        switch (newMode) {
            case ONE_TRACK: {
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.defaultIconColor;
                break;
            }
            case ALL_TRACKS: {
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.defaultIconColor;
                break;
            }
            case OFF: {
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.accentColor;
                break;
            }
            default: {
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The result code is not
        // consulted; the permission is read again, and when granted the pending request resumes
        // only if both pending values are set.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestPermissionAndSetAudio(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the service this playlist with resume reset and starts the current index, or
        // 0 without a playlist. Unlike playTrack it neither binds nor turns off auto-resume.
        if (id == R.id.play) {
            if (this.audioService == null) return;

            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int trackIndex = 0;
            if (this.playlist != null) {
                trackIndex = this.playlist.getCurrentIndex();
            }

            playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);
            Audio628923.getEventName();
            this.getActivityTitleForAnalytics();
            return;
        }

        if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the list redraws, so the highlighted row changes
            // without starting playback.
            if (this.isPlayingThisPlaylist()) {
                Intent advanceTrack = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(advanceTrack);
            } else {
                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) {
                        return;
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent advanceTrack = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(advanceTrack);
            } else {
                if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) {
                        return;
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and confirms with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; two taps from OFF
            // reach ALL_TRACKS.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set in onCreateItemContextMenu, so -1 marks an
        // entry from elsewhere, which the superclass handles.
        int playlistIndex = menuItem.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The group id picks the action. For groups 1 to 3 the write-settings permission is
        // checked first, and storage permission follows in requestPermissionAndSetAudio; each
        // group is gated by its menu switch.
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSetAudio(1, playlistIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, playlistIndex);
                    }
                }

                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSetAudio(2, playlistIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, playlistIndex);
                    }
                }

                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSetAudio(3, playlistIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, playlistIndex);
                    }
                }

                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String shareMessage = this.buildNowPlayingText(item);
                            // buildNowPlayingText returns "" for an item with neither title nor
                            // URI; the app's share name is used then.
                            if (shareMessage.length() == 0) {
                                shareMessage = this.getString(R.string.listening_to, AppLabelResolver.getShareName(this, this.appLabelRes));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null) return true;

                // Dialog 3, the progress dialog, starts the lookup in onPrepareDialog from
                // trackInfoItem, so the item must be set before showDialog.
                trackInfoItem = item;
                showDialog(3);

                return true;
            }

            case 11: {
                if (playlist == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null || !item.isRemote() || item.type.isLiveStream()) return true;

                // PendingIntents whose intents are equal by filterEquals, which ignores extras,
                // and that share a request code are the same PendingIntent, so each one here gets
                // a fresh code from RequestCodeGenerator.
                int pendingIntentId = RequestCodeGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String trackTitle = item.title;
                // The wrapped PLAY intent becomes the cache service's auto-play intent. It carries
                // the track index, the playlist id, the manager's action prefix, an optional title
                // and a PendingIntent that loads the saved playlist.
                Intent startDownloadIntent = new Intent("com.mivorio.dev530702.app1074895.audio.action.PLAY", null, this, AudioService.class);

                startDownloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", playlistIndex);
                startDownloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null) {
                    startDownloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                startDownloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_MANAGER_PREFIX", Audio628923_PlaylistManager.getActionPrefix());

                if (trackTitle != null && !trackTitle.isEmpty()) {
                    startDownloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TITLE", trackTitle);
                }

                Intent loadIntent = Audio628923_PlaylistManager.createLoadIntent(this, "Audio628923_playlist.json");
                startDownloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, startDownloadIntent, 0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A connected cache service is called directly; otherwise a DOWNLOAD intent
                // carrying the same URI and auto-play PendingIntent starts it.
                if (cacheService != null) {
                    cacheService.startDownload(item.uri, false, true, autoPlayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    this.startService(downloadIntent);
                }

                Audio628923.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }

            case 12: {
                if (playlist == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null || !item.isRemote() || item.type.isLiveStream()) return true;

                // A download without auto-play; when no cache service is connected, the service is
                // started with an intent instead.
                if (cacheService == null) {
                    Intent downloadIntent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
                cacheService.downloadFile(item.uri);
                break;
            }

            case 13: {
                if (playlist == null) return true;
                // Cancelling needs the connected cache service; without it the choice does
                // nothing.
                if (cacheService == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null) return true;

                cacheService.cancelDownload(item.uri);

                break;
            }
            case 19: {
                if (playlist == null) return true;

                AudioItem item = playlist.getItem(playlistIndex);
                if (item == null) return true;

                // Deletion has the same two routes: a direct call when connected, a DELETE intent
                // otherwise.
                if (cacheService == null) {
                    Intent deleteIntent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", item.uri);
                    startService(deleteIntent);
                    return true;
                }

                cacheService.deleteCached(item.uri);
                break;
            }

            case 16: {
                if (audioService == null) return true;
                if (playlist == null) return true;
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; resume and auto-resume are cleared before the intent is
                // sent.
                boolean pauseRequested = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                if (pauseRequested) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }

            case 17: {
                if (audioService == null) return true;
                if (playlist == null) return true;
                boolean stopRequested = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                if (stopRequested) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }

            case 18: {
                if (audioService == null) return true;
                if (playlist == null) return true;

                boolean changed = false;
                // Restart from zero: for the playing row the service seeks to 0 and the cached
                // resume position is zeroed; for any other row only the cached position is zeroed,
                // which needs the cache service. The list redraws only if something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getItemUri(playlistIndex), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setResumePosition(playlist.getItemUri(playlistIndex), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        return true;
                    }
                    adapter.notifyDataSetChanged();
                }

                break;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both play the row, just as a tap does.
                this.playTrack(playlistIndex);
                Audio628923.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio628923_activity_title);
        // The control bar is inflated from its stub before the findViewById calls below for play,
        // pause and the other buttons.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its layout. onToolbarSwatchReady
            // finds it under R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list must exist before showPlaylist runs further down in this method.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppLabelResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // gettingTrackInfo becomes true when dialog 2 was showing or a lookup was pending; it
        // makes the playlist load below pass a max age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Spinner and refresh-item flags are restored so onCreateOptionsMenu rebuilds the same
            // menu state.
            this.progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play, of a requested track too, happens only on a fresh launch, not on recreation
        // or when opened from the playback notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!this.autoPlayPending) {
            this.autoPlayTrackIndex = -1;
        }

        // A busy manager is left to finish, and its broadcast delivers the playlist. Otherwise the
        // source depends on whether the resource arrays describe an expandable playlist.
        if (!Audio628923_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628923_track_types, R.array.Audio628923_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                this.loadPlaylistFile(maxAge);
            } else {
                // A fixed playlist is built from the four resource arrays and shown at once,
                // without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio628923/playlist_2";
                builder = builder.fromResources(this, R.array.Audio628923_track_files, R.array.Audio628923_track_titles, R.array.Audio628923_track_descriptions, R.array.Audio628923_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.showPlaylist();
            }
        } else {
            // On a fresh launch the flags are computed here; on recreation the saved values stay.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628923_track_types, R.array.Audio628923_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Shows the spinner again when an expansion is still running.
            if (Audio628923_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }

        // STREAM_MUSIC lets the hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to use the toolbar theme; onToolbarSwatchReady may recolour
        // later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track info and 3 is the indeterminate progress dialog shown
        // during a lookup. Dialog 2's view is kept in trackInfoView, since onPrepareDialog fills
        // it and onSaveInstanceState reads its scroll.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio628923.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio628923.this.showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task and removes the dialog,
                        // so it is built afresh next time; with no task running, nothing happens.
                        if (Audio628923.this.trackInfoTask != null) {
                            Audio628923.this.trackInfoTask.cancel(true);
                            Audio628923.this.trackInfoTask = null;
                            Audio628923.this.trackInfoItem = null;
                            Audio628923.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon; with sharing disabled it is
        // removed.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and a deferred spinner
        // request is honoured now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRefreshing) {
                this.showRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // AsyncTask.cancel(true) interrupts the task, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        // audioService is dropped here rather than in onServiceDisconnected.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This screen always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // With a current track in the service, the text is listening_to around its
                // now-playing text, then a space and the URI for remote tracks; for example "Song"
                // with uri "u" ends in " u". Otherwise the playlist's current item goes through
                // buildNowPlayingText, and if everything yields "", the app's share name is used.
                String currentTrack = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        currentTrack = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem serviceTrack = this.audioService.getCurrentItem();
                    if (serviceTrack != null && serviceTrack.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack = currentTrack + " ";
                        }
                        currentTrack = currentTrack + serviceTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem playlistTrack = this.playlist.getCurrentItem();
                    currentTrack = this.buildNowPlayingText(playlistTrack);
                }

                if (currentTrack.length() == 0) {
                    currentTrack = this.getString(R.string.listening_to, AppLabelResolver.getShareName(this, this.appLabelRes));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", currentTrack);
                this.startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();

                Audio628923.getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The shuffle entries report not handled, so the superclass also sees them; the repeat
            // entries do so only when there is no playlist.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause and restored by showPlaylist.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2: each optional section (artist, album, year, stream info, description) shows
        // heading, divider line and text only when its value is non-empty, and otherwise all three
        // are GONE. The title falls back to track_has_no_title.
        if (id == 2) {
            if (!this.showingTrackInfo) {
                return;
            } else if (trackInfoView == null) {
                return;
            }

            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so it runs after layout; before layout the scroll view has no
                        // content height, so the saved offset would be clamped to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio628923.this.scrollY);
                            }
                        });
                    }
                }
            }

            return;
        }

        if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            // No item means there is nothing to fetch; the removal is posted because this runs
            // while the dialog is being prepared.
            if (item == null) {
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio628923.this.removeDialog(3);
                        }
                    });
                }
                return;
            }

            // Streams go to StreamMetadataTask unless their URL failed last time, in which case
            // empty info is shown at once.
            if (item.type.isLiveStream()) {
                if (this.isNewBadHtml(item.uri)) {
                    this.trackInfoItem = item;
                    StreamMetadataTask streamTask = new StreamMetadataTask(new PlaylistResolver.PlaylistCallback() {
                        @Override
                        public final void onResult(StreamInfo info) {
                            Audio628923.this.showTrackInfoAsync(item, info);
                        }
                    });
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }

                this.showTrackInfoAsync(item, StreamInfo.empty());
                return;
            }

            this.trackInfoItem = item;
            // Shared by the asset and file tasks: closes the progress dialog, clears the lookup,
            // fills the fields from the tag data with the item's title as fallback, clears stream
            // info and shows dialog 2.
            TrackInfoCallback metadataListener = new TrackInfoCallback() {
                @Override
                public final void onTrackInfo(TrackInfo trackInfo) {
                    Audio628923.this.removeDialog(3);
                    Audio628923.this.trackInfoTask = null;
                    Audio628923.this.trackInfoItem = null;
                    Audio628923.this.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                    Audio628923.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                    Audio628923.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                    Audio628923.this.trackInfoYear = trackInfo != null ? trackInfo.year : null;
                    Audio628923.this.trackInfoShoutcast = "";
                    Audio628923.this.trackInfoDescription = item.description;
                    Audio628923.this.scrollY = 0;
                    Audio628923.this.showingTrackInfo = true;
                    Audio628923.this.showDialog(2);
                }
            };

            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                this.trackInfoTask = assetTask;
                try {
                    String fileName = item.uri;
                    String folder = this.playlist.folder;
                    // Assets are read from the playlist folder when one is set; folder "music" and
                    // uri "a.mp3" open "music/a.mp3", while an empty folder opens "a.mp3".
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    this.trackInfoTask = null;
                    this.trackInfoItem = null;
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio628923.this.removeDialog(3);
                                Audio628923.this.fillTrackInfo(item, null);
                                Audio628923.this.scrollY = 0;
                                Audio628923.this.showingTrackInfo = true;
                                Audio628923.this.showDialog(2);
                            }
                        });
                    }
                    return;
                }
            }

            // Any other item is read by FileMetadataTask from its URI.
            FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
            this.trackInfoTask = fileTask;
            fileTask.execute(new String[]{item.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entries that match the current modes, so the radio items
                // reflect the saved preferences each time the menu opens.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Repeat off is checked for modes without a case.
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1..3 are the types passed to ActivityCompat.requestPermissions and map to
        // the ringtone, notification and alarm types. The pending pair is cleared after every
        // result, granted or not.
        switch (requestCode) {
            case 1: {
                // pendingPermissionTrack is read here, before the clearing below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. Status EXPANDED expands again, SAVED reloads the file
        // with a 24 hour max age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio628923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is saved only while a lookup runs; onCreate restores it.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        // These key names must match those read in onCreate.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is absent and onCreate uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.scrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRefreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start with a START intent; BIND_AUTO_CREATE creates the service if it is
        // not running, and onServiceConnected completes the setup.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev530702.app1074895.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev530702.app1074895.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev530702.app1074895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev530702.app1074895.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev530702.app1074895.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev530702.app1074895.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev530702.app1074895.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // On a fresh start this runs before the service connects, so the controls show the idle
        // look until onServiceConnected refreshes them.
        this.updateSeekBarAndTimes();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio628923_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is cleared together with serviceBound so the next onStart binds again. A
        // bind still waiting for its connection is released too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 means no background colour; the icon colour still goes to applyThemeColors, where -1
        // selects the theme colour.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev530702.app1074895.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into screen state: loaded or expanded playlists replace the local
     * one, a missing file triggers an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            if (loaded) {
                // attachToService is decided against the old playlist, before the loaded one
                // replaces it: the service is attached when it has no playlist or plays the same
                // one. A null service gives false, so setPlaylist below never runs without a
                // service.
                if (Audio628923.this.audioService == null
                        || Audio628923.this.audioService.getPlaylist() != null
                        && !Audio628923.this.audioService.getPlaylist().isSamePlaylist(Audio628923.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio628923.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628923.this.getShuffleMode();
                Playlist loadedPlaylist = Audio628923_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio628923.this.playlist = loadedPlaylist;
                    // The saved modes override whatever the file held.
                    Audio628923.this.playlist.repeatMode = repeatMode;
                    Audio628923.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first so the new instance carries the service's
                    // current index and state before the list shows it.
                    Audio628923.this.syncServicePlaylist(Audio628923.this.playlist);
                    Audio628923.this.showPlaylist();
                    Audio628923.this.updateModeIndicators();
                    Audio628923.this.savePlaylistFile();
                    if (attachToService) {
                        Audio628923.this.audioService.setPlaylist(Audio628923.this.playlist);
                        Audio628923.this.audioService.resumePosition = 0;
                    }
                    Audio628923.this.updateSeekBarAndTimes();
                    if (Audio628923.this.audioService != null && Audio628923.this.isPlayingThisPlaylist()
                            && Audio628923.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio628923.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // PLAYLIST_NOT_LOADED leads to a fresh expansion from the resource arrays.
                Audio628923.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load but without the save, since expandPlaylist already asked the
                // manager to save after expanding; the spinner is hidden afterwards.
                if (Audio628923.this.audioService == null
                        || Audio628923.this.audioService.getPlaylist() != null
                        && !Audio628923.this.audioService.getPlaylist().isSamePlaylist(Audio628923.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio628923.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628923.this.getShuffleMode();
                Playlist expandedPlaylist = Audio628923_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio628923.this.playlist = expandedPlaylist;
                    Audio628923.this.playlist.repeatMode = repeatMode;
                    Audio628923.this.playlist.shuffleMode = shuffleMode;
                    Audio628923.this.syncServicePlaylist(Audio628923.this.playlist);
                    Audio628923.this.showPlaylist();
                    Audio628923.this.updateModeIndicators();
                    if (attachToService) {
                        Audio628923.this.audioService.setPlaylist(Audio628923.this.playlist);
                        Audio628923.this.audioService.resumePosition = 0;
                    }
                }
                Audio628923.this.hideRefreshMenuItem();
                return;
            }
            if (!"com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev530702.app1074895.Audio628923.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here, and an ERROR_EXPANDING status hides the
                // spinner. The STATUS extra must name a PlaylistStatus constant, or valueOf
                // throws.
                String statusName = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio628923.this.hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from player broadcasts and ignores all of them unless the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio628923.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev530702.app1074895.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must name an AudioService.PlaybackState constant; valueOf throws on
                // anything else, null included.
                String stateName = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and zeroes the position;
                    // Stopped resets and clears a real title to ""; Playing redraws everything and
                    // restarts the updater; Paused shows play and blinks the time.
                    case Preparing:
                        if (Audio628923.this.audioService != null) {
                            Audio628923.this.setTrackTitle(Audio628923.this.audioService.getNowPlayingText());
                        }
                        Audio628923.this.updatePlayPauseButtons(true);
                        Audio628923.this.stopBlink();
                        if (Audio628923.this.seekBar != null) {
                            Audio628923.this.seekBar.setProgress(0);
                        }
                        Audio628923.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio628923.this.resetSeekBar();
                        Audio628923.this.updatePlayPauseButtons(false);
                        Audio628923.this.stopBlink();
                        if (Audio628923.this.statusText != null
                                && !Audio628923.this.statusText.equals(Audio628923.this.getString(R.string.no_track))) {
                            Audio628923.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio628923.this.updateSeekBarAndTimes();
                        Audio628923.this.updatePlayPauseButtons(true);
                        Audio628923.this.stopBlink();
                        break;
                    case Paused:
                        Audio628923.this.updatePlayPauseButtons(false);
                        Audio628923.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = Audio628923.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev530702.app1074895.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio628923.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev530702.app1074895.extra.SEEK_POSITION", 0);
                    Audio628923.this.seekBar.setProgress(seekPosition);
                    Audio628923.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev530702.app1074895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.NOW_PLAYING_TEXT");
                // Empty text means no_track. A real text that arrives while the service is stopped
                // and a real title is shown becomes "", matching the Stopped handling. Example:
                // stopped with "Song" shown, text "Other" gives ""; with no_track shown it gives
                // "Other".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio628923.this.audioService != null
                            && Audio628923.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio628923.this.statusText != null
                            && !Audio628923.this.statusText.equals(Audio628923.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio628923.this.getString(R.string.no_track);
                }
                Audio628923.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev530702.app1074895.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev530702.app1074895.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here; their message, if present, replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio628923.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; the background pass reads the playlist and both
         * services through it.
         */
        Audio628923 activity;

        /**
         * Runs off the main thread over every playlist item, stops early when cancelled, and
         * returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // canUseCache decides whether cached files count as available; canDownload lets
                // queued downloads start.
                boolean canUseCache = ConnectionChecker.networkLimitsSatisfied();
                boolean canDownload = ConnectionChecker.downloadLimitsSatisfied();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, currentItem is AudioItem.empty(); the
                    // playingThisPlaylist check below keeps the current-track branch from running
                    // then.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked available whose file is missing, or whose cache
                                // may not be used, is marked unavailable.
                                if (cacheItem.fileAvailable) {
                                    if (!(canUseCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the CacheItem fetched above, before this
                                // iteration's updates.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote, non-live items start downloading when limits
                                // allow; a PLAYING or STREAMING entry that is not the current
                                // track of this playlist becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service; when the service is neither playing nor paused the
                            // entry is left alone.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file-availability checks run, with the same rules
                    // as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.fileAvailable) {
                                    if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache leaves the list alone; otherwise the list
            // redraws.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
