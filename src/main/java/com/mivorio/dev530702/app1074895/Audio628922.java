/*
 * Playlist screen that builds or loads a list of audio items, shows it in a RecyclerView, and
 * drives a bound AudioService through start intents and direct calls while mirroring its state in
 * the play, pause, seek bar and title controls. Loading, expanding and saving go through
 * Audio628922_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver; service
 * events reach AudioServiceReceiver. onStart binds the service and registers the receivers, and
 * onStop undoes both, so service calls must cope with a null service. Track details use progress
 * dialog 3, which starts a lookup, and dialog 2, which renders the trackInfo fields. Shuffle and
 * repeat persist in shared preferences.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons and its own click and long-click
 * listener for AudioListAdapter rows, which is why setupPlaylistView passes this three times.
 */
public class Audio628922 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemLongClickListener {
    /**
     * Read by CacheSyncTask through its owner reference to redraw the rows after a cache scan, and
     * used without a null check elsewhere, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only in onServiceConnected and cleared only in onDestroy. Disconnect and unbind do not
     * clear it, so after onStop it can still refer to the service while serviceBound is false.
     */
    private AudioService playbackService;
    /**
     * Filled when cacheConnection delivers its binder. Most context-menu cache actions fall back
     * to service intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The list this screen shows. It is replaced wholesale by load and expand broadcasts and may
     * be swapped for the service's own instance on connect, so code must not keep a reference to
     * it across those events.
     */
    private Playlist playlist;

    /**
     * Receivers are registered with the local manager, so only broadcasts sent inside this app's
     * process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Play and pause are kept because updatePlayPauseButtons toggles their visibility; both are
     * looked up again whenever the field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and in playTrackAt so setTrackTitleText looks the view up again;
     * refreshPlaybackUi also treats null as "no title shown yet".
     */
    private TextView trackTitleView;
    /**
     * Cleared in onStop; refreshPlaybackUi and the Stopped broadcast look it up again before use.
     */
    private SeekBar seekBar;

    /**
     * True when the options menu should keep the refresh item, which is the case for expandable
     * lists. Saved across recreation, because onCreate skips recomputing it when the playlist
     * manager is still busy.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show progress made while refreshMenuItem was still null;
     * onCreateOptionsMenu applies it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Held so showRefreshItem and hideRefreshItem can swap its action view; null when the menu is
     * not built or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 in both fields means no sound change is waiting for a permission.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row position paired with pendingRingtoneType, which holds 1, 2 or 3 for ringtone,
     * notification or alarm. Every path in this class sets and resets the two together.
     */
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on every start, so a change made on another screen applies when
     * this one returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Switches for the row context menu; each gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share item and pins it to the action bar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Cancelled and dropped in onStop, so a scan that reads this activity's services does not
     * outlive the stop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * chooses between manager-driven loading and building the list directly in onCreate, and
     * whether onRestart and onStop contact the manager.
     */
    private boolean playlistExpandable;
    private TrackInfoLoader interstitialAd;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; lookup callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no explicit track was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * setupPlaylistView and onServiceConnected first has both a list and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * True while dialog 2 is meant to be on screen. It is saved across recreation and cleared by
     * the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate resolves it; getShareName also accepts -1 and then uses app_name.
     */
    int appLabelRes = -1;
    /**
     * The last swatch background applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Initial icon colour until applyColorTheme sets the real one.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Dimmed colour for the shuffle and repeat indicators when their mode is off, recomputed from
     * defaultIconColor by applyColorTheme.
     */
    private int tintColor = 0xdfffffff;

    // Track info dialog fields

    String trackInfoTitle;

    /**
     * Text for the matching sections of dialog 2, where null or empty hides a section. All are
     * written just before showDialog(2) and survive recreation through the saved instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * Multi-line stream statistics built by showTrackInfo; file and asset lookups set it to empty,
     * which hides the section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view, read from the live view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog. Set to 0 whenever new content is loaded.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated dialog 2 layout; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Track info getting fields
    AudioItem pendingItem;
    /**
     * The lookup now running for dialog 3, paired with pendingItem, the row being looked up. It is
     * cancelled by the progress dialog's cancel listener and by onDestroy, and every completion
     * path sets it back to null.
     */
    ItemInfoTask pendingTask;
    /**
     * volatile, so every thread sees the latest write.
     */
    volatile String lastBadHtml;

    // Now-playing status
    private String statusText;

    /**
     * serviceBinding is set whenever bindService is called and cleared only in onStop. Together
     * with serviceBound it makes onStart bind at most once per start.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Runs once the playback service is bound. It stores the service, refreshes the controls,
     * restarts the paused-time blink, reconciles playlists and then performs any auto-play that
     * was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's reference; later steps still check
            // it for null.
            ServiceBinder binder = (ServiceBinder) service;
            playbackService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first, against whatever list the service held when it was
            // bound.
            refreshPlaybackUi();

            // Blinking resumes only for a paused service that is already on this activity's list.
            if (playbackService != null && isCurrentPlaying()) {
                if (playbackService.getState() == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
            }

            // Reconciliation needs both a list and a service. Without a list, auto-play is left to
            // setupPlaylistView once a list arrives.
            if (playlist != null && playbackService != null) {
                Playlist serviceList = playbackService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this activity's list from
                // the start, with no resume offset.
                if (serviceList == null || serviceList.size() == 0) {
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's instance makes list and service share one object, so
                    // cursor moves and mode changes made through either are seen by both.
                    playlist = serviceList;
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                    AudioListAdapter aAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (aAdapter != null) {
                        aAdapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both are cleared afterwards, so a later reconnect does not start
                // playback again. As in refreshList, either starts only when the service is
                // stopped, or paused on another list, so running playback is not interrupted.
                boolean mayAutoPlay = playbackService.isStopped()
                        || (playbackService.isPaused() && !playlist.isSamePlaylist(playbackService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped, row 2 plays
                // and both markers are reset; with the service playing, the markers are reset and
                // nothing starts.
                if(autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons follow the resolved modes, in which saved preferences win over the service's
            // own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playbackService keeps its last value.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Fills cacheService, so context-menu actions and the cache scan call the service
            // directly instead of sending intents.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The cache file is switched before the per-activity cache is merged into it. The
            // merge depends on this order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio628922_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The field is cleared along with the cache binding.
            interstitialAd = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label between visible and invisible. Ticks before the label has
            // been looked up do nothing, since the view is found lazily by setCurrentTimeText.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Starts false, so the first tick after a start hides the label. stopBlink forces the label
     * visible but does not reset this flag.
     */
    private boolean blinkOn = false;

    /**
     * Updates the seek bar once and reposts itself every 1000 ms while the service is playing. A
     * paused or stopped service ends the cycle.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A service reference that is gone also ends the cycle.
            if (playbackService == null) return;
            if (seekBar != null) {
                // The position uses the same units as the duration that refreshPlaybackUi sets as
                // the bar's maximum.
                int pos = playbackService.getCurrentPosition();
                // A position of -1 means the service has none; the label then reads "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    // -1 is passed to setProgress unchanged, and SeekBar clamps it to its minimum.
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // The repost depends on seekBar existing and the service playing;
                // refreshPlaybackUi is what starts a new cycle.
                if (playbackService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private static boolean ready = true;

    /**
     * Shared by all instances; isParentReachable delegates to it with the key "material".
     */
    private static MivorioActivity.ParentNavigation parentChecker = new MivorioActivity.ParentNavigation();
    /**
     * Only MEDIA_MOUNTED counts. A read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //region Activity lifecycle

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // -1 means no swatch; the controls keep their current background. The theme is still
        // applied.
        if (bgColor != -1) {
            // The swatch colour is kept so the controls can be tinted with it; it is applied to
            // the music controls root right away.
            toolbarColor = bgColor;

            // The controls root is looked up each time, since it comes from a ViewStub that
            // onCreate inflates.
            LinearLayout llMusicControls = findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(titleColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens treated as parents, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, because onStart registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628922_activity_title);

        // NO_ID leaves the inflated root with the id from its own layout rather than the stub's.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is chosen here rather than in the XML, so the stub only marks
            // where the controls go.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause may already be set if an earlier call looked them up; the other buttons
        // are only wired to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleModeIcon != null) {
            shuffleModeIcon.setOnClickListener(this);
        }

        ImageButton repeatModeIcon = findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            repeatModeIcon.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; saveListPosition and restoreListPosition use this manager to
        // read and set the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, since the field starts at -1.
        if (appLabelRes == -1) {
            appLabelRes = AppLabelResolver.resolve(this);
        }

        // This local shadows the field. A restored track-info lookup also counts as showing, but
        // only for choosing the load timeout below, so the field keeps the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key matches the one written in onSaveInstanceState, and the two must change
            // together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reconnects;
            // setTrackTitleText also writes it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // These three keep the refresh-item state across recreation, because the branch below
            // recomputes them only on a fresh create.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The track index comes from the launching intent; it is discarded below unless this
            // is a fresh launch that did not come from the notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play, of an explicit track too, applies only to a fresh launch that did not come
        // from the notification. Rotation and notification taps leave playback as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // If the playlist manager is still loading for an earlier instance, no second load is
        // started. This activity waits for its broadcast instead.
        if (!Audio628922_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628922_track_types,
                    R.array.Audio628922_track_files);
            if (playlistExpandable) {
                // Only expandable lists get the refresh item in the options menu.
                needRefreshAction = true;

                // A track-info dialog in progress forces a maximum age of 0. Otherwise the limit
                // is 86,400,000 ms (24 × 60 × 60 × 1000), one day.
                long timeout = this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L;
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
                // until then playlist stays null and the view has no adapter.
                loadPlaylist(timeout);
            } else {
                // A list that cannot be expanded is built straight from the resource arrays and
                // shown at once, without the playlist manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name, expansion mode, modes and owner are used in expandPlaylist, so
                // both ways of building this list describe it the same way.
                builder.name = "Audio628922/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio628922_track_files,
                        R.array.Audio628922_track_titles,
                        R.array.Audio628922_track_descriptions,
                        R.array.Audio628922_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Modes come from saved preferences first, so a rebuilt list keeps the user's last
                // choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                // On a fresh instance the service isn't bound yet, so setupPlaylistView attaches
                // the adapter and leaves auto-play to onServiceConnected.
                setupPlaylistView();
            }
        } else {
            // On a fresh create the flags are worked out again. After recreation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628922_track_types,
                        R.array.Audio628922_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the refresh action shows progress. If the menu
            // doesn't exist yet, this is deferred through startProgressWhenReady.
            if (Audio628922_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into R.id.contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme for the toolbar theme's foreground colour; a swatch may replace
        // it later through onToolbarSwatchReady.
        applyColorTheme(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause. retainingInstance is reset here and set
        // again in onRetainCustomNonConfigurationInstance.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable list is fetched again: an expanded one by re-expanding, a saved
        // one by loading with a one-day age limit.
        if (playlistExpandable) {
            // Ad state is reset only for expandable lists, right before the list is fetched again.
            AdManager.reset();

            // readStatus gives the manager's last recorded outcome. Any status other than EXPANDED
            // or SAVED triggers no fetch.
            PlaylistStatus status = Audio628922_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still waiting for its callback.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent playIntent = new Intent("com.mivorio.dev530702.app1074895.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop. The null checks
        // keep the two in step.
        if (audioReceiver == null) {
            // One receiver covers all service events; AudioServiceReceiver tells them apart by
            // action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1074895.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1074895.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1074895.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1074895.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev530702.app1074895.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev530702.app1074895.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are brought up to date before the service binds; with no service they show the
        // idle state with the no_track title.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only while the manager is idle, so the save does not start on top of a
        // load or expand.
        if (playlistExpandable && !Audio628922_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache scan reads this activity's list and services, so it is cancelled
        // together with them.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared, so the next onStart binds again. A bind still waiting for its
        // connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Progress on the refresh item is dropped, and any deferred request with it, so a restart
        // does not show a stale spinner.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Any track-info lookup still running is cancelled, and its item is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference is dropped after the pending lookup has been cancelled.
        playbackService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad container is filled again when the superclass signals a delayed load.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item of a lookup in progress is saved. After restore, it forces the immediate-reload
        // path in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saving the last failed URL means a recreated activity keeps skipping that stream's
        // lookup.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the
        // last stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The dialog text is saved whether or not the dialog is open, so after restore dialog 2
        // shows the same content it had.
        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText lets onCreate put the last title back before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628922_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //endregion

    //region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated whole, and items this screen does not use are removed afterwards.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share always appears as an action button with the share icon instead of in
        // the overflow.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing the item keeps a disabled share out of the overflow too.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is held so
        // progress can be shown on it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies progress requested before the menu existed.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked entries follow the current saved modes.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry. Repeat modes
                // outside ONE_TRACK and ALL_TRACKS check "off".
                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // Repeat modes map to three radio entries; the default branch keeps an unknown
                // mode on "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            // This entry always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred unless it is the "no track"
                // placeholder. Remote tracks get their URI appended.
                if (playbackService != null && playbackService.hasCurrentTrack()) {
                    String nowPlayingText = playbackService.getNowPlayingText();
                    // The placeholder is the same localized no_track string this activity shows as
                    // title when idle.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item1 = playbackService.getCurrentItem();
                    // Only a remote item's URI is appended, after one space, so local paths never
                    // go into shared text.
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else {
                    // Without a service track, the list's current item is used. Text still empty
                    // afterwards becomes a generic message.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        // buildNowPlayingText already wraps the text in listening_to, or returns
                        // "" when the item has neither title nor URI, which triggers the fallback
                        // below.
                        text = buildNowPlayingText(item1);
                    }
                }

                if (text.length() == 0) {
                    // The fallback shares the app's own name in the listening_to template.
                    String shareName = AppLabelResolver.getShareName(this, appLabelRes);
                    text = getString(R.string.listening_to, shareName);
                }

                // ACTION_SEND with text/plain is started directly, without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, because the expanded list replaces the
                // adapter's data and setupPlaylistView restores the position from preferences.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (playbackService != null) {
                    // Stop is requested with a start intent carrying the service's own stop
                    // action, not through a direct call.
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // handled stays false for the shuffle entries, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        // Unhandled items, including both shuffle entries and repeat entries without a list, reach
        // the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Dialog 2 is created once and cached until removed; onPrepareDialog refills its
                // view on every show.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the view becomes the dialog's content; the
                // field lets onPrepareDialog and onSaveInstanceState reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)

                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear the flag, so a recreated activity does not
                            // reopen the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                // An indeterminate spinner. The lookup itself starts in onPrepareDialog, because
                // onCreateDialog runs only once per cached dialog.
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup. removeDialog drops the cached dialog, so
                        // the next showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default: dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The view is filled only while showingTrackInfo is set; otherwise dialog 2 keeps
            // whatever it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                final View view = trackInfoView;

                TextView titleView = view.findViewById(R.id.title_text);
                if (titleView != null) {
                    // Each section below is hidden when its text is null or empty. The title
                    // instead falls back to a placeholder.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section is a heading, a line view and a text view, toggled together so no
                // heading stands without its text.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album uses the same three-view pattern as artist.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year uses the same pattern; it is empty for streams and for files without tags.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream section shows the multi-line statistics built by showTrackInfo.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Only a dialog that has a description restores the saved offset.
                        final ScrollView sv = view.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it applies after the dialog's layout has
                            // run. Otherwise there would be nothing to scroll yet.
                            sv.post(new Runnable() {
                                public void run() {
                                    // trackInfoScrollY is read when the runnable runs, not when it
                                    // is posted.
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // onPrepareDialog runs on every showDialog, so each time the progress dialog opens it
            // starts a fresh lookup for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get a stream metadata lookup; every other type is read as a file or
                // an asset.
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URL differs from lastBadHtml.
                    // Otherwise the dialog opens with an empty result.
                    if (isNewHtml(item.uri)) {
                        // pendingItem stays set while the task runs, so a save in the middle of
                        // the lookup stores the item.
                        pendingItem = item;

                        // Results go to showTrackInfo, which removes dialog 3 and opens dialog 2
                        // on the handler.
                        PlaylistResolver.PlaylistCallback callback = new PlaylistResolver.PlaylistCallback() {
                            @Override
                            public void onResult(StreamInfo result) {
                                showTrackInfo(item, result);
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        // The task is stored before execute, so the progress dialog's cancel
                        // listener and onDestroy can reach it.
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // A known-bad URL skips the lookup, and dialog 2 opens at once with the
                        // station title only.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // Called when the file or asset task finishes; the fields are cleared at once,
                    // but dialogs and track-info fields change only inside the posted runnable.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The lookup is marked finished right away, so neither onDestroy nor a
                            // cancel tries to cancel it afterwards.
                            pendingTask = null;
                            pendingItem = null;
                            // The lookup reports from its task, so dialog and field updates are
                            // posted to the handler created with the activity.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        // An empty looked-up title falls back to the playlist
                                        // title. File tracks show no stream section.
                                        trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                                        // Without tags the three fields become null, which hides
                                        // those sections just as empty strings do.
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                                        trackInfoYear = trackInfo != null ? trackInfo.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // The descriptor is opened here, before the task runs, so a missing asset
                    // fails at once in the catch below.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        pendingTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" with uri "a.mp3" opens "music/a.mp3".
                            String playlistPath = playlist.folder;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                assetPath = playlistPath + "/" + assetPath;
                            }
                            // The descriptor passes to the task, which closes it when it is done.
                            assetTask.execute(getAssets().openFd(assetPath));

                            // On success the lookup owns the dialog from here. The callback
                            // removes it.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Both are cleared because no task will report back for this item.
                            pendingTask = null;
                            pendingItem = null;

                            // Removal is posted rather than called directly, so it runs after
                            // onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their URI by FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // Can't find pending item
                if (handler != null) {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is just closed.
                    handler.post(new Runnable(){
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    //endregion

    //region List item clicks and context menu
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // A tap plays the tapped row through the same path as the play-related context entries.
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu group ids name the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
        // and item ids carry the row position. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The info entry is offered only when the row resolves to an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid index without an item still gets a generic header and the sound entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device that reports a phone type.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the item goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    // On API 23 and above, changing system sounds first needs the write-settings
                    // grant. Without it, the user is sent to the system screen and the request
                    // resumes afterwards.
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                // handled is true even when the feature is off, so the superclass never sees these
                // groups.
                handled = true;
                break;

            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                handled = true;
                break;

            case 3: // Set as alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                handled = true;
                break;

            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            // An item with neither title nor URI falls back to the app's name, as
                            // the options-menu share does.
                            String data = buildNowPlayingText(shareItem);
                            if (data.length() == 0) {
                                String shareName = AppLabelResolver.getShareName(this, appLabelRes);
                                data = getString(R.string.listening_to, shareName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, data);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            // Only the item is recorded here. The lookup starts in onPrepareDialog for dialog 3.
            case 6: // Track info
                AudioItem infoItem = playlist != null ? playlist.getItem(position) : null;
                if (infoItem != null) {
                    // The item must be recorded before showDialog, because onPrepareDialog for id
                    // 3 reads pendingItem to choose and start the lookup.
                    pendingItem = infoItem;
                    showDialog(3);
                }
                handled = true;
                break;

            default:
                // The remaining groups act on the row's download or playback: 11 downloads and
                // then plays, 12 downloads, 13 cancels a download, 19 deletes the cached copy, 14
                // and 15 play, 16 pauses, 17 stops and 18 resets the resume position.
                switch (groupId) {
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only remote items that are not live streams can be downloaded; other
                            // rows do nothing but still count as handled.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Two separate request codes keep the play and load PendingIntents
                                // apart. Intents for the same service with the same request code
                                // could otherwise be matched as one.
                                int requestCode = RequestCodeGenerator.next();
                                Playlist currentList = playlist;
                                String title = audioItem.title;

                                // The play intent carries the playlist id, manager prefix and a
                                // load intent. The service can then start the track after the
                                // download without this activity.
                                Intent playIntent = new Intent("com.mivorio.dev530702.app1074895.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
                                if (currentList != null) {
                                    playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_ID", currentList.id);
                                }
                                playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_MANAGER_PREFIX", Audio628922_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.TITLE", title);
                                }
                                // The load request for the saved playlist file is sent along as
                                // its own PendingIntent.
                                Intent loadIntent = Audio628922_PlaylistManager.createLoadIntent(this, "Audio628922_playlist.json");
                                playIntent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes through an intent to the cache service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent dlIntent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        dlIntent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", audioItem.uri);
                                        dlIntent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY", true);
                                        dlIntent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(dlIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        handled = true;
                        break;

                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    // The direct call is used when bound; otherwise a DOWNLOAD
                                    // intent goes out with AUTOPLAY false and no play intent.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev530702.app1074895.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                        handled = true;
                        break;

                    case 13:
                        // Cancelling a download requires the bound cache service; there is no
                        // intent fallback.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        handled = true;
                        break;

                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    // Deletion also works without a bound service, through the
                                    // DELETE action.
                                    cacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev530702.app1074895.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        handled = true;
                        break;

                    case 14:
                    case 15:
                        // Both groups start the row exactly as a tap does, analytics calls
                        // included.
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        handled = true;
                        break;

                    case 16:
                        if (playbackService != null) {
                            Intent intent = null;

                            Playlist accessedList = playlist;
                            boolean currentPosition = accessedList != null
                                    && accessedList.isSamePlaylist(playbackService.getPlaylist())
                                    && accessedList.isCurrentIndex(position);

                            // Pause and stop act only on the row that is the current track of the
                            // service's own list. Any other row does nothing.
                            if (currentPosition) {
                                playbackService.resumePosition = 0;
                                playbackService.setAutoResume(false);

                                intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                        handled = true;
                        break;

                    case 17:
                        if (playbackService != null) {
                            Intent intent = null;

                            Playlist accessedList = playlist;
                            boolean currentPosition = accessedList != null
                                    && accessedList.isSamePlaylist(playbackService.getPlaylist())
                                    && accessedList.isCurrentIndex(position);

                            if (currentPosition) {
                                playbackService.resumePosition = 0;
                                playbackService.setAutoResume(false);

                                intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                            }

                            if (intent != null) {
                                startService(intent);
                            }
                        }
                        handled = true;
                        break;

                    case 18:
                        if (playbackService != null && playlist != null) {
                            Playlist accessedList = playlist;
                            boolean adjusted = false;
                            boolean currentPosition = accessedList.isSamePlaylist(playbackService.getPlaylist())
                                    && accessedList.isCurrentIndex(position);

                            // For the playing row, the service seeks to 0 as well. The stored
                            // resume position is cleared whenever the cache service is bound.
                            if (currentPosition) {
                                playbackService.resumePosition = 0;
                                playbackService.setAutoResume(false);
                                playbackService.seekTo(0);

                                if (cacheService != null) {
                                    // The cache service keys the stored resume position by the
                                    // item's URI.
                                    cacheService.setResumePosition(accessedList.getItemUri(position), 0);
                                }

                                adjusted = true;
                            } else if (cacheService != null) {
                                cacheService.setResumePosition(accessedList.getItemUri(position), 0);

                                adjusted = true;
                            }

                            // The list is redrawn so the row shows its reset position.
                            if (adjusted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        handled = true;
                        break;

                }
                break;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
    //endregion

    private void requestWriteSettings(final int ringtoneType, final int itemIndex) {
        // The request is recorded first, so onActivityResult can run it again once the settings
        // screen returns.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev530702.app1074895"));
                                // 50 is the only request code onActivityResult acts on.
                                startActivityForResult(intent, 50);
                                break;
                            // The default falls through to the negative case, so any button other
                            // than the positive one drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button also drops the request.
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)

                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)

                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    // Both fields must still be set; cancelling or refusing would have reset them
                    // to -1.
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        // requestSetSound may go on to ask for storage permission, so one sound
                        // change can need two grants in turn.
                        requestSetSound(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // The superclass sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound types 1, 2 and 3, so the code alone says which sound to
        // set.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grant array, which the system gives when the request is
                    // interrupted, counts as refused.
                    setAsSound(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 3 becomes TYPE_ALARM, the value setAsSound and getSoundTypeName use for
                    // alarms; ringtone and notification keep 1 and 2.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is dropped after any result, granted or not, so a stale choice can't
        // be applied later.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Play hands this activity's list to the service first, then plays the list's current index,
     * or 0 without a list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play needs a bound service; without one the tap does nothing.
                if (playbackService != null) {
                    // The list is handed over even when it is null or already the service's, with
                    // resume offset 0.
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;

                    // The list's current index is what the prev and next buttons move while the
                    // service is on another list.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                    intent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playbackService != null) {
                    Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playbackService != null) {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is on this list, it moves the track. Otherwise only the list's
                // cursor moves and the rows are redrawn.
                if (isCurrentPlaying()) {
                    Intent intent =
                            new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent =
                            new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between the two modes and confirms the new one with a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //region Playlist manipulation
    private void savePlaylist() {
        // The list is put into the manager's static slot before the start intent, so the manager
        // saves this exact object to the JSON file.
        Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.action.SAVE", null, this, Audio628922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628922_playlist.json");
        Audio628922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis limits the age of the saved file that may be used: 0 while a track-info
        // dialog is in progress, one day otherwise.
        Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.action.LOAD", null, this, Audio628922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628922_playlist.json");
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Carries the service's current track and state over to the new playlist, then hands it to the service
    private void syncWithServicePlaylist(Playlist newList) {
        if (playbackService != null && newList != null) {
            Playlist serviceList = playbackService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service's list is the very list this activity already holds, the
                // current index is left alone. Only the state copy and the hand-over below still
                // run.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        // A service on an unrelated list keeps it; the new list is neither synced
                        // nor handed over.
                        return;
                    }

                    // The service list's index is trusted only while it still points at the
                    // service's current item. For example, index 3 holding a different item than
                    // the one playing means the list changed, so the item is searched for instead.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), playbackService.getCurrentItem())) {
                        AudioItem current = playbackService.getCurrentItem();
                        if (current != null) {
                            // The search is by item first, then by URI. If neither finds it, the
                            // index stays -1 and the new list's own current index is kept.
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so paused or playing shows correctly
                // once the list view is rebuilt.
                newList.playbackState = playbackService.getState();
            }

            // This runs whenever the service is bound, even when the service had no list. The
            // resume offset is reset, so the hand-over never seeks into the new list.
            playbackService.setPlaylist(newList);
            playbackService.resumePosition = 0;
        }
    }
    //endregion

    //region Playlist manager broadcast receivers

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver exists only between onStart and onStop, so results sent while stopped
            // are missed and the onRestart path fetches again.
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be worked out before playlist is reassigned below, because it compares
                // against the list shown until now. A service with no list counts as already
                // following this activity.
                boolean wasCurrentPlaylist = playbackService != null
                        && (playbackService.getPlaylist() == null
                        || playbackService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read first and written onto the loaded list, because that
                // list carries whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result in a static slot; the broadcast only signals
                // that it is ready.
                Playlist loadedPlaylist = Audio628922_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's cursor and state are copied before the view is rebuilt, so the
                    // marked row already matches the playing track.
                    syncWithServicePlaylist(playlist);

                    setupPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is saved straight back. The expanded branch below
                    // skips this, since the expand request already asks the manager to save.
                    savePlaylist();

                    // playbackService is not null here, since wasCurrentPlaylist requires it.
                    if (wasCurrentPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // As in onServiceConnected, a paused service on this list restarts the
                    // blinking time.
                    if (playbackService != null && isCurrentPlaying()) {
                        if (playbackService.getState() == AudioService.PlaybackState.Paused) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, except that no save is sent and the controls are not
                // refreshed.
                boolean wasCurrentPlaylist = playbackService != null
                        && (playbackService.getPlaylist() == null
                        || playbackService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio628922_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    setupPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasCurrentPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager published no list.
                hideRefreshItem();
            } else if ("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws IllegalArgumentException. Only an expansion error is acted
                    // on, by stopping the refresh spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Scrolls to the stored first row, defaulting to 0.
     */
    private void restoreListPosition() {
        // getPreferences gives this activity's own private file, the same one saveListPosition
        // writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, e.g. an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state and current index are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Cache sync task
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; the task reads it without a null check.
         */
        Audio628922 owner;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and reads the owning activity's fields directly, so owner must
         * be set before execute. Each item's cache record is brought back in line with the files
         * on disk. The result tells onPostExecute whether the list needs a redraw.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both checks are taken once per scan, so a change during the scan is seen only by
                // the next run.
                boolean storageAvailable = ConnectionChecker.networkLimitsSatisfied();
                boolean downloadAllowed = ConnectionChecker.downloadLimitsSatisfied();

                if (owner.playbackService != null) {
                    // Worked out once before the loop, so a track change during the scan is not
                    // seen.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.playbackService.getPlaylist());
                    // When this list is not the service's, isCurrentItem is only ever used
                    // together with isCurrentPlaylist. The empty item therefore never marks a
                    // track as current.
                    AudioItem currentItem = isCurrentPlaylist ? owner.playbackService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on every pass, so cancelling in onStop ends the
                    // scan partway through.
                    for (int i = 0, len = owner.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                // A record marked available loses that flag when storage is gone
                                // or its file no longer exists.
                                if (ci.fileAvailable) {
                                    if (!storageAvailable
                                            || !owner.cachedFileExists(ci.fileName)) {
                                        owner.cacheService.setItemFlag(uri, false);

                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && owner.cachedFileExists(ci.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued downloads are re-sent only when downloads are allowed,
                                // and never for live streams or uncacheable items. This does not
                                // set changed on its own.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is then set from the service's live
                            // state: STREAMING or PLAYING while playing, PAUSED while paused. In
                            // any other service state it is left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.playbackService.isPlaying()) {
                                    if (owner.playbackService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.playbackService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the disk reconciliation runs. Play-state
                    // marks are left untouched.
                    for (int i = 0, len = owner.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                if (ci.fileAvailable) {
                                    if (!storageAvailable || !owner.cachedFileExists(ci.fileName)) {
                                        owner.cacheService.setItemFlag(uri, false);

                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(ci.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never touches the view, even if it had already found changes.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Only then is
     * the disk checked.
     */
    private boolean cachedFileExists(String fileName) {
        // The stored name is resolved through the cache service before the existence check, so an
        // unbound service means no file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFullPath(fileName)).exists();
    }
    //endregion

    //region Internal utilities

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Attaches or repoints the adapter, restores the saved scroll position and then consumes any
     * pending auto-play. Auto-play needs both a list and a bound service; without them it waits
     * for onServiceConnected.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity is passed as context, click listener and long-click listener, with this
            // screen's own row layout.
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628922);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter aAdapter = (AudioListAdapter) adapter;
            if (aAdapter != null) {
                // Repointing keeps the adapter attached, so only its data source changes.
                aAdapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from preferences, not from the saved instance state.
        restoreListPosition();

        if (playlist == null || playbackService == null) {
            return;
        }

        // Example: AutoPlayTrack 2 with the service stopped plays row 2; with the service paused
        // on this same list nothing restarts, and the marker is cleared either way.
        if(autoPlayTrack >= 0) {
            boolean isServicePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
            // Auto-play starts only if the service is stopped, or paused on some other list. A
            // track of this same list that was paused is not restarted.
            if (playbackService.isStopped() || (playbackService.isPaused() && !isServicePlaylist)) {
                playTrackAt(autoPlayTrack);
            }

            // The explicit track is consumed here even when it was not played, so it cannot fire
            // later.
            autoPlayTrack = -1;
        } else if(autoPlayPending) {
            boolean isServicePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
            if (playbackService.isStopped() || (playbackService.isPaused() && !isServicePlaylist)) {
                playTrackAt(0);
            }
        } else {
            // Nothing was pending, so autoPlayPending is left as is.
            return;
        }

        // Reached only after one of the auto-play branches, so the generic request is cleared even
        // when nothing was started.
        autoPlayPending = false;
    }

    /**
     * Registers an empty list for the manager to fill from the resource arrays and save
     * afterwards. The spinner stays until EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        // The application context is used for this request.
        Intent intent = new Intent("com.mivorio.dev530702.app1074895.Audio628922.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628922_PlaylistManager.class);

        // An empty list carrying this screen's name and modes is published first; the manager
        // fills it from the four arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio628922/playlist_1";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio628922_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628922_track_files);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628922_track_titles);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628922_track_descriptions);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628922_track_types);
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.FILENAME", "Audio628922_playlist.json");
        // With this flag the manager writes the JSON file itself, which is why the EXPANDED
        // handler sends no save.
        intent.putExtra("com.mivorio.dev530702.app1074895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows now, or is deferred until the menu is built.
        showRefreshItem();
    }

    /**
     * True when the service's list is this activity's list, whether or not audio is playing.
     */
    private boolean isCurrentPlaying() {
        return playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    /**
     * Sets the list index before reading the item, so the service starts on the chosen row. A
     * position with no adapter item does nothing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && playbackService != null) {
            // The service gets this list before the play intent, so TRACK_INDEX indexes into it.
            playbackService.setPlaylist(playlist);
            playbackService.resumePosition = 0;
            playbackService.setAutoResume(false);

            // No player type extra is added here, unlike in the play button's intent.
            Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            intent.putExtra("com.mivorio.dev530702.app1074895.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the title view is looked up again on the next update.
            trackTitleView = null;

            // If not yet bound, the service is bound with the play intent, and the connection
            // callback refreshes the controls. Otherwise they refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    //endregion

    //region Shuffle / repeat

    private SharedPreferences getPrefs() {
        // A named file shared by all instances of this screen, separate from the getPreferences
        // file that holds the scroll position.
        return getSharedPreferences("com.mivorio.dev530702.app1074895.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An unrecognised stored name makes valueOf throw IllegalArgumentException. A missing key
     * gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        // Same rules as shuffle: a missing key gives OFF, and an unknown name throws.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The saved preference wins. The list, then the service, are consulted only when preferences
     * are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        // null only when getPrefs returned null, since a missing key already yields the default.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playbackService != null) {
                mode = playbackService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as shuffle: saved preference, then list, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playbackService != null) {
                mode = playbackService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shuffles this activity's list in place. The service's list is shuffled on its own only when
     * it doesn't hold the same items. The choice is then written synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Every switch to SHUFFLE shuffles again, so turning shuffle off and on gives a
                // new order.
                playlist.shuffle();
            }
        }

        Playlist serviceList = playbackService != null
                ? playbackService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && !(playlist != null && serviceList.hasSameShuffle(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Applies the mode to the service and the list, then writes it to preferences synchronously
     * with commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (playbackService != null) {
            // The service is told through its setter; the list's field is set directly.
            playbackService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Created with empty text; the text is set just before each show.
                toast = Toast.makeText(Audio628922.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    //endregion

    //region UI utilities

    private void requestSetSound(int ringtoneType, int itemIndex) {
        // Recorded before the permission check, because the rationale dialog and the permission
        // callback read these fields later.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Storage permission is checked after the write-settings grant, so both checks must pass
        // before the sound is set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale is shown only when the system reports that the user refused this
            // permission before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is pressed, so it still holds the type stored above.
                                        ActivityCompat.requestPermissions(Audio628922.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The sound type is the request code, which onRequestPermissionsResult maps back
                // to a sound.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already granted
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared because no step runs later that would read them.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * SHUFFLE keeps the current drawable in full colour. SEQUENTIAL shows the shuffle icon in the
     * dimmed tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleModeIcon != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = defaultIconColor;
                    break;

                case SEQUENTIAL:
                    shuffleModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                default:
                    shuffleModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleModeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat one and repeat all are drawn in full colour; OFF uses the dimmed tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIcon = findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    // Repeat one uses its own drawable; the other modes use the repeat icon.
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;

                case ALL_TRACKS:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;

                case OFF:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                default:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatModeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs mounted external storage, a list and a valid index. Live streams are refused, and a
     * ringtone (type 1) is refused on devices without telephony.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist listToUse = playlist;
            if (listToUse != null) {
                AudioItem item = listToUse.isValidIndex(itemIndex)
                        ? listToUse.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && ringtoneType == 1) {
                        // No telephony, so no ringtone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the list's folder and the sound type, and
                        // reports back through the RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.AUDIO_FOLDER", listToUse.folder);
                        intent.putExtra("com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and RingtoneManager.TYPE_ALARM; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = -1;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Ignores every broadcast while the service is playing some other playlist. Otherwise it
     * mirrors service events in the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check runs before the action is read, so even error broadcasts from another
            // list's playback are dropped.
            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.mivorio.dev530702.app1074895.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.STATE");
                intent.getIntExtra("com.mivorio.dev530702.app1074895.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, or valueOf throws
                // IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the progress to zero while the
                    // track loads.
                    case Preparing:
                        if (playbackService != null) {
                            setTrackTitleText(playbackService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A real track title is blanked on stop. The "no track" placeholder is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes all controls, which also starts the progress ticker
                        // again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position shown and blinks the time label.
                        blinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev530702.app1074895.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need seekBar, which refreshPlaybackUi sets.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev530702.app1074895.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    String seekText = TimeFormat.format(seekPos);
                    setCurrentTimeText(seekText);
                }
            } else if ("com.mivorio.dev530702.app1074895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. While stopped, a new title does
                // not replace a shown one; it blanks it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitleText(text);
            } else if ("com.mivorio.dev530702.app1074895.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev530702.app1074895.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text; refreshPlaybackUi leaves such text in
                // place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev530702.app1074895.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev530702.app1074895.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev530702.app1074895.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and this
     * activity's list is the service's.
     */
    private void updatePlayPauseButtons(boolean actualPlayPause) {
        boolean isShowingPause = actualPlayPause && isCurrentPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-reads the seek bar every time, since onStop clears it. With no seek bar, nothing else is
     * updated.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (playbackService != null && isCurrentPlaying()) {
            // Seeking is enabled only while this list is the service's.
            seekBar.setEnabled(true);
            if (playbackService.hasCurrentTrack()) {
                int max = playbackService.getDuration();
                // The duration sets the bar's range, so progress and seek positions share the
                // service's units.
                seekBar.setMax(max);

                // The title is only filled when nothing meaningful is shown yet, so an error or
                // stream text already in place survives.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    String nowPlaying = playbackService.getNowPlayingText();
                    setTrackTitleText(nowPlaying);
                }

                int pos = playbackService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    String seekText = TimeFormat.format(pos);
                    setCurrentTimeText(seekText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 shows as "0:00".
                int len = playbackService.getDuration();
                String durationText = len != -1 ? TimeFormat.format(len) : "0:00";
                setTotalTimeText(durationText);

                // The progress ticker is started only while playing. It stops itself once playback
                // does.
                if (playbackService.isPlaying()) {
                    // Example: binding during playback posts the first tick one second later, and
                    // ticks repeat until the service stops playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on every refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this activity's list. The time label
                    // follows the drag either way.
                    if (fromUser && playbackService != null) {
                        if (isCurrentPlaying()) {
                            playbackService.seekTo(progress);
                        }

                        String positionText = TimeFormat.format(progress);
                        setCurrentTimeText(positionText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play or pause follows whether the service is really playing.
            updatePlayPauseButtons(playbackService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // The idle title is the no_track placeholder, which the share code and the broadcast
            // handlers treat as "nothing playing".
            setTrackTitleText(getString(R.string.no_track));
            stopBlink();

            // The rows are redrawn so no row keeps a playing mark.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached; unlike trackTitleView, this field is never cleared.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so later checks and the saved state
        // see the latest title.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops only when the time label exists, and always leaves the label visible.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * If the menu isn't built yet, the request is remembered in startProgressWhenReady.
     * onCreateOptionsMenu applies it once the item exists.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            // The progress layout replaces the item's icon as its action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears any deferred request, so a later menu build shows no progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A titleColor of -1 means the text colour of the toolbar theme is used. If the theme
     * attribute isn't set, the previous colour is kept.
     */
    private void applyColorTheme(int titleColor) {
        if (titleColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, theme));
                defaultIconColor = titleColor;
            }
        } else {
            defaultIconColor = titleColor;
        }

        // Shuffle and repeat get a dimmed version of the icon colour when the toolbar theme is
        // set. Otherwise they use the same colour.
        tintColor = defaultIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // getDisabledColor derives the dimmed tint from the icon colour within the toolbar
            // theme.
            tintColor = ThemeUtils.getDisabledColor(ThemeUtils.createThemedContext(this, themeResId), defaultIconColor);
        }

        // Play, pause, prev, next, the title and both time labels get the full colour; only the
        // two mode indicators get the tint.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }
    //endregion

    //region Misc utilities

    private boolean isNewHtml(String url) {
        // False for null and for the URL recorded in lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)"; a remote item adds " " plus its URI. With no title, the URI alone is used, or "".
     */
    private String buildNowPlayingText(AudioItem item) {
        final String value;
        if (item != null) {
            String title = item.title,
                    artist = item.artist,
                    album = item.album,
                    year = item.year;

            // A title of length 0 counts as missing.
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    value = item.uri;
                } else {
                    value = "";
                }
            } else {
                String nowPlaying = title;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Bracket parts are joined with ", " in the order artist, album, year, skipping
                // empty ones; album "B" and year "2001" alone give "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
                value = nowPlaying;
            }
        } else {
            value = "";
        }
        // A non-empty result is wrapped in the listening_to string; "" lets the caller fall back
        // to the app's name.
        return value.length() == 0 ? "" : getString(R.string.listening_to, value);
    }

    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE rules ringtones out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Earlier versions are treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }
    //endregion

    //region Track/stream information

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared before posting, so the lookup counts as finished even if the handler runs later.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String text;
                    // Lines are joined with the platform's line separator.
                    String nl = System.getProperty("line.separator");
                    // Without stream data, only the playlist title is shown and the stream section
                    // stays empty.
                    if (info == StreamInfo.empty() || info == null) {
                        trackInfoTitle = item.title;
                        text = "";
                    } else {
                        // getSongTitle is used without a null check, so it must return a string.
                        if (info.getSongTitle().length() > 0) {
                            // A known song title goes under the station title after a blank line,
                            // e.g. "Station", an empty line, then "Song".
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online.
                        String listening = info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        text = listening + nl;
                        // current_listeners takes both the current and the unique listener counts
                        // as format arguments.
                        text += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners) +
                                nl;
                        // The bitrate line has no trailing separator, so the text does not end
                        // with an empty line.
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = text;

                    // Blanking these hides the artist, album and year sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A failed lookup records the URL, so it is not queried again.
                    if (info == StreamInfo.empty() && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
    //endregion
}
