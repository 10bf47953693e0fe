/*
 * Runs a screen that lists a playlist of bundled audio tracks and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies. onStart binds both
 * services and registers local broadcast receivers, and onStop unbinds and unregisters them, so
 * the service fields and receivers are live only between those two calls. Service broadcasts about
 * state, position, now-playing text and errors update the seek bar, buttons and title, but only
 * while the service holds this screen's playlist. Playlist loads and expansions go through the
 * playlist manager service and return as broadcasts; each one replaces the playlist field and
 * re-syncs it with the service. Context and options menus drive the track info dialogs, setting
 * ringtones with permission round trips, sharing, downloads, and the shuffle and repeat modes kept
 * in shared preferences.
 */
package com.bririro.nissa.sabyan.offline.mp3;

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
 * Acts as the click listener for the transport buttons and as the list adapter's item-click and
 * context-menu listener. The adapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with row positions, and the same positions come back as item ids in
 * onContextItemSelected.
 */
public class Audio320807 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /** Asset directory for audio files. */
    private static final String AUDIO_ASSET_DIR = "Audio320807/playlist_801941_622955_320807";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and a fixed style name.
     */
    private static AndromoActivity.ParentChecker activityHelper =
            new AndromoActivity.ParentChecker();
    /**
     * A value of -1 means the label resource has not been looked up. onCreate resolves it once,
     * and the share actions use it for the fallback text when no track text is available.
     */
    int appLabelResId = -1;
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, including error messages and the no_track
     * string. It is saved and restored across recreation, and several handlers compare it with
     * no_track to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the write-settings
     * screen and the storage permission dialog. Codes 1, 2 and 3 are the ringtone, notification
     * and alarm requests, and -1 means none is pending. Each outcome path resets both fields to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Both colours start as a translucent white and are recomputed by applyToolbarTheme. iconColor
     * tints the buttons, the title and the times; accentColor tints the shuffle and repeat
     * indicators while those modes are off.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Becomes true only when onServiceConnected runs. serviceBindingStarted becomes true as soon
     * as bindService is called, which lets onStart skip a second bind and lets onStop undo a bind
     * whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Read from the AutoPlayTrack extra in onCreate, with -1 meaning no request.
     * onServiceConnected or refreshAdapter consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). Metadata callbacks
     * or showTrackInfo fill them, onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate save and restore them so an open dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Names the item whose info is being fetched; it is non-null while the progress dialog (id 3)
     * is pending. It is saved as a parcelable, and a restored non-null value makes onCreate load
     * the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds the running metadata fetch so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * A live stream whose url equals this value gets an empty info result without a fetch. It is
     * declared volatile, so a write from any thread is seen by the next read on the main thread.
     */
    volatile String lastBadStreamUrl;
    /**
     * Chooses how the playlist is built. When true, it is loaded or expanded through the playlist
     * manager service and the refresh action is shown. When false, onCreate builds it at once from
     * the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific track was requested, the first track is played once both the
     * service and the playlist are present. onCreate clears it at every start.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Connection to AudioService. On connect it stores the service and reconciles the two
     * playlists, choosing which instance both sides use. It then honours any pending autoplay
     * request and repaints the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The value taken from it is
            // null-checked before the playlist work below.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is paused on this screen's playlist, the current time starts blinking
            // at once rather than waiting for the next state broadcast.
            if (audioService != null && isServicePlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused && blinkAnimator != null) {
                    blinkAnimator.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // with start position 0 and autoplay turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, the screen switches
                    // to the service's instance so both share one current index and order, and the
                    // adapter is pointed at it. A different playlist in the service is left
                    // untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            ((AudioListAdapter)a).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A specific autoplay track takes precedence over the generic request for the
                // first track. Both requests are cleared once played, so a later reconnect does
                // not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are repainted after binding because getSavedShuffleMode and
            // getSavedRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService field keeps its reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it prepares the cache files and starts a
     * CacheSyncTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // The two cache file calls come before the sync task starts, so the task reads the
            // cache that these calls have selected.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfAbsent("Audio320807_cache.dat");
            // The activity field must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320807.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Each tick of the timer toggles the current-time view, giving the blink shown while playback
     * is paused. stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTimeText first looks it up, so ticks
            // before that point do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean needRefreshAction;
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Refreshes the seek bar and current time once per second by reposting itself every 1000 ms
     * while the service is playing. Once playback stops, it is no longer rescheduled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Local copies are taken because onStop clears seekBar and onDestroy clears
            // audioService. The null checks then hold for the rest of the run.
            AudioService svc = audioService;
            if (svc == null) {
                return;
            }

            SeekBar s = seekBar;
            if (s == null) {
                return;
            }

            int progress = svc.getPosition();
            // A position of -1 means the service has none to report, so the time text falls back
            // to 0:00.
            if (progress != -1) {
                s.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            } else {
                s.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (svc.isPlaying()) {
                s.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and year "1999",
     * the text is "Song (A, 1999)"; if the url is shareable, a space and the url follow. An item
     * with no title but a url yields just the url, and a null item yields an empty string before
     * wrapping.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            // The artist, album, year and shareable-url parts are added only when the item has a
            // non-empty title.
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlayingText = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The present fields are joined with commas inside one pair of parentheses, in the
                // order artist, album, year. For example, album "B" and year "2001" with no artist
                // give " (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText +=  ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (audioItem.isUrlShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                nowPlayingText = audioItem.url;
            }
        }

        // The result is always wrapped in the listening_to format. The length check in the share
        // handler therefore sees the wrapped text.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Called by the adapter with the tapped row. Negative positions, such as
     * RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share) and the item id is the row position, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // The info entry is offered only when the row has an item; otherwise the header falls
            // back to a generic title.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices whose phone type is not NONE, matching
            // the check setRingtoneOfType makes before applying a ringtone.
            if (ringtoneEnabled && isGsmPhone()) {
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
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320807_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in order: inflate the controls and wire the buttons, set up the list,
     * restore saved state, then start the playlist load or build it directly. Finally it sets the
     * volume stream, loads an ad, records the display rotation and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio320807_activity_title);

        // The controls layout is inflated into the stub. With an inflated id of NO_ID the inflated
        // root keeps its own id, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View cv = vs.inflate();
            if (cv == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The button lookups are cached in fields that updatePlayPauseButtons also fills, so
        // whichever runs first does the lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; many methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelRes(this);
        }

        // Becomes true when a track info fetch was in progress before recreation. The playlist is
        // then loaded with a max age of 0 instead of one day.
        boolean restoredIntentAfterPlaylistNotLoaded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredIntentAfterPlaylistNotLoaded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra defaults to -1, meaning no track is requested.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The branch depends on whether the playlist manager is already loading. If it is not, an
        // expandable playlist is requested from the manager, and any other playlist is built here
        // from the four resource arrays and shown right away.
        if (!Audio320807_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320807_track_types,
                    R.array.Audio320807_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 * 3600 * 1000 = 86,400,000 ms, which is one day. It is 0 when
                // a track info dialog or fetch is being restored.
                loadPlaylist(showingTrackInfo || restoredIntentAfterPlaylistNotLoaded ?
                        0: 24 * 3600 * 1000);
            } else {
                // Besides the asset folder, the expander gets its modes from the saved preferences
                // and the class name as the playlist id; expandPlaylist sets up its expander the
                // same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetDir = AUDIO_ASSET_DIR;
                expander = expander.loadResources(this, R.array.Audio320807_track_files,
                        R.array.Audio320807_track_titles,
                        R.array.Audio320807_track_descriptions,
                        R.array.Audio320807_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // While a load is already running, the screen waits for the manager's broadcast.
            // Expandability is recomputed only on a fresh start, because a restored state already
            // carries it. If the manager is expanding, the refresh progress is shown or queued.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320807_track_types,
                        R.array.Audio320807_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio320807_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take the icon colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Receives the toolbar colours. A primary colour of -1 leaves the controls background
     * unchanged, and the text colour is always passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // This finds the inflated controls root, which keeps its own id R.id.music_controls
            // because onCreate set no inflated id.
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Derives iconColor and accentColor and tints every control with them. For example, a text
     * colour of 0xff000000 becomes iconColor, and accentColor then comes from the theme's
     * secondary text colour based on that value when a toolbar theme attribute exists.
     */
    private void applyToolbarTheme(int textColor) {
        int toolbarTheme;
        // A text colour of -1 takes the icon colour from the toolbar theme. Other values are used
        // directly as the icon colour.
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeStyle(this, toolbarTheme));
            }
        } else {
            iconColor = textColor;
        }

        // Without a toolbar theme attribute, the accent stays equal to the icon colour, so the
        // mode indicators cannot be told apart by colour.
        accentColor = iconColor;
        toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeStyle(this, toolbarTheme), iconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView ttitle = (TextView) findViewById(R.id.track_title);
        if (ttitle != null) {
            ttitle.setTextColor(iconColor);
        }
        TextView tcurrent = (TextView) findViewById(R.id.time_current);
        if (tcurrent != null) {
            tcurrent.setTextColor(iconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the accent colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the icon colour when a mode is active.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView ttotal = (TextView) findViewById(R.id.time_total);
        if (ttotal != null) {
            ttotal.setTextColor(iconColor);
        }
    }

    /**
     * Creates the two managed dialogs: 2 is the track info dialog and 3 is the progress dialog
     * shown while info is fetched. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    // The inflated view is kept so that onPrepareDialog can fill it and
                    // onSaveInstanceState can read its scroll offset.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    return new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Both OK and cancel clear the flag, so the next saved state
                                    // does not bring the dialog back.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
            case 3:
                {
                    // Cancelling the progress dialog stops the running fetch, forgets the item and
                    // removes the managed dialog, so it is not restored later.
                    ProgressDialog d = new ProgressDialog(this);
                    d.setMessage(getString(R.string.getting_track_info));
                    d.setIndeterminate(true);
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                removeDialog(3);
                            }
                        }
                    });
                    return d;
                }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id != 2) {
            if (id == 3) {
                // The item was set by the info context action before showDialog(3), or restored
                // from saved state.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams use the stream-statistics fetcher, which reports through
                    // showTrackInfo. If the URL equals lastBadStreamUrl the fetch is skipped and
                    // empty info is shown.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.url)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.StreamInfoListener listener =
                                    new MetadataFetchTask.StreamInfoListener() {
                                @Override
                                public void onStreamInfo(TrackResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            // The task is stored so a cancel can stop it. Its callback receives
                            // the activity and the item.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio320807_StreamInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                        return;
                    }

                    // The remaining item types use the track-info path: asset files are read
                    // through a file descriptor, and any other url through the HTML metadata task.
                    pendingTrackInfoItem = item;
                    MetadataTask.TrackInfoListener listener = new MetadataTask.TrackInfoListener() {
                        @Override
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            removeDialog(3);
                            showDialog(2);
                        }
                    };

                    // Assets are opened by path relative to the asset root. With folder "dir" and
                    // url "a.mp3", the path opened is "dir/a.mp3"; an empty or null folder leaves
                    // the url as is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio320807_TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String fullPath = item.url;
                            // While the playlist still loads after a restart, the folder is this
                            // screen's own.
                            String folder = playlist != null ? playlist.assetDir : AUDIO_ASSET_DIR;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fullPath);
                            task.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // fallback runs from a posted runnable, which executes after this
                            // method returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        new Audio320807_TrackInfoFallback(Audio320807.this, item).run();
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlMetadataTask task = new HtmlMetadataTask(new Audio320807_TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                    return;
                }

                // With no item to fetch, the failure handler runs from a posted runnable, which
                // executes after this method returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            new Audio320807_TrackInfoFailure(Audio320807.this).run();
                        }
                    });
                }
            }

            return;
        }

        // Dialog 2 is filled only while showingTrackInfo is set. Each optional section's heading,
        // divider line and text are shown together when the value is non-empty, and all three are
        // hidden otherwise.
        if (showingTrackInfo) {
            if (trackInfoView == null) {
                return;
            }

            TextView tv;
            View ht;
            View hl;

            // An empty or null title shows the track_has_no_title string instead.
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            ht = trackInfoView.findViewById(R.id.artist_heading);
            hl = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (ht != null) {
                    ht.setVisibility(View.VISIBLE);
                }
                if (hl != null) {
                    hl.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (ht != null) {
                    ht.setVisibility(View.GONE);
                }
                if (hl != null) {
                    hl.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            ht = trackInfoView.findViewById(R.id.album_heading);
            hl = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (ht != null) {
                    ht.setVisibility(View.VISIBLE);
                }
                if (hl != null) {
                    hl.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (ht != null) {
                    ht.setVisibility(View.GONE);
                }
                if (hl != null) {
                    hl.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            ht = trackInfoView.findViewById(R.id.year_heading);
            hl = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (ht != null) {
                    ht.setVisibility(View.VISIBLE);
                }
                if (hl != null) {
                    hl.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (ht != null) {
                    ht.setVisibility(View.GONE);
                }
                if (hl != null) {
                    hl.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            // This section shows the stream status text that showTrackInfo builds; the track-info
            // callbacks set it to an empty string, which hides it.
            ht = trackInfoView.findViewById(R.id.shoutcast_heading);
            hl = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (ht != null) {
                    ht.setVisibility(View.VISIBLE);
                }
                if (hl != null) {
                    hl.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (ht != null) {
                    ht.setVisibility(View.GONE);
                }
                if (hl != null) {
                    hl.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            ht = trackInfoView.findViewById(R.id.description_heading);
            hl = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (ht != null) {
                    ht.setVisibility(View.VISIBLE);
                }
                if (hl != null) {
                    hl.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout. It restores trackInfoScrollY,
                    // which onSaveInstanceState read from the live view.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (ht != null) {
                    ht.setVisibility(View.GONE);
                }
                if (hl != null) {
                    hl.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Below API 23 (M) no special grant exists, so the result is true. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the ringtone request, then asks the user to open the system screen that grants
     * write-settings access for this app. That screen is started with request code 50, and
     * onActivityResult resumes the request from the stored fields.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending request. Any other button, or
                        // cancelling the dialog, drops it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio320807.this.pendingRequestCode = -1;
                                Audio320807.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bririro.nissa.sabyan.offline.mp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                Audio320807.this.pendingRequestCode = -1;
                                Audio320807.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio320807.this.pendingRequestCode = -1;
                        Audio320807.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Handles only request code 50. The grant is taken from canWriteSettings rather than from
     * resultCode. If access was granted and a request is still pending, it goes on to the storage
     * permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the refresh menu item exists, its action view is expanded to show progress and the queued
     * flag is cleared. Otherwise progressRunning records the request, and onCreateOptionsMenu
     * replays it once the item exists.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists and clears any queued request, so a later
     * menu creation does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Inflates the menu, shows or removes the share action, and keeps the refresh item only for
     * playlists that need the refresh action. The kept item is stored so progress can be shown on
     * it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set to null when the item is removed, so updateRefreshMenu falls back
        // to queuing the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dispatches the transport and indicator buttons by view id. Play, pause and stop send intents
     * to the service; previous and next either do the same or move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play first gives the service this playlist, then asks it to play the playlist's current
        // index (0 when there is no playlist) with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                int trackIndex = playlist != null ? playlist.getCurrentIndex(): 0;
                int playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE", playerType);
                startService(intent);

                getAnalyticsTag();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next are sent to it. Otherwise
            // only the local selection moves, and the rows are redrawn.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceCause.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode returns
            // to SEQUENTIAL. Each change shows a toast.
            Playlist.ShuffleMode sm = getSavedShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast at each step.
            Playlist.RepeatMode rm = getSavedRepeatMode();
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes a row action. The group id chooses the action and the item id is the row index. An
     * item id of -1, or an unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog(3) then
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 1 to 3 need write-settings access first on API 23 and later, then the storage
            // permission step in checkPermissionAndSetRingtone. The group number is passed on as
            // the request type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // Sharing sends the item's wrapped now-playing text as a plain-text ACTION_SEND.
            // Toasts report a missing item or playlist, and in those cases no activity is started.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String titleText = buildNowPlayingText(selectedItem);
                            if (titleText.length() == 0) {
                                titleText = getString(R.string.listening_to,
                                        AppLabel.getLabel(this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads a track and plays it afterwards. Only downloadable items that are
            // not live streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // The two PendingIntents use separate request codes from
                        // RequestCodeGenerator.next() so one does not replace the other. The play intent
                        // fires after the download and carries the playlist id and a reload
                        // intent, so playback can start even if this screen is gone.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist p = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        playIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio320807_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TITLE", title);
                        }
                        // The reload intent is wrapped in its own PendingIntent with another code
                        // from the generator and placed inside the play intent.
                        Intent loadIntent = Audio320807_PlaylistManager.createLoadIntent(this,
                                "Audio320807_playlist.json");
                        playIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the download is
                            // sent as an intent that starts the cache service, with the autoplay
                            // PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI",
                                        selectedItem.url);
                                downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsTag();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null; the user gets
                        // a toast and the item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 12 downloads without autoplay, either directly or by starting the cache
            // service with autoplay set to false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadUrl(selectedItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI",
                                selectedItem.url);
                        downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one, the action breaks
            // out of the switch.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);

                getAnalyticsTag();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // that the service holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Group 18 rewinds a track's saved progress to 0. For the service's current track it
            // also seeks playback to 0; for other rows it only needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, either directly or through a DELETE intent to the cache
            // service when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedUrl(selectedItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI",
                                selectedItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out of the switch, such as disabled or unmatched actions, still report
        // the item as handled.
        return true;
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown. A repeat mode with no matching case ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        {
            MenuItem mi = menu.findItem(R.id.shuffle_mode);
            if (mi != null) {
                SubMenu sm = mi.getSubMenu();
                if (sm != null) {
                    int id = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                    mi = sm.findItem(id);
                    if (mi != null) {
                        mi.setChecked(true);
                    }
                }
            }
        }


        {
            MenuItem mi = menu.findItem(R.id.repeat_mode);
            if (mi != null) {
                SubMenu sm = mi.getSubMenu();
                if (sm != null) {
                    int id;
                    switch (getSavedRepeatMode()) {
                        case OFF:
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                    }
                    mi = sm.findItem(id);
                    if (mi != null) {
                        mi.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle entries leave handled false, so the base class also
     * receives them; the repeat entries count as handled only when a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getAnalyticsTag();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            String titleText = "";
            if (audioService != null && audioService.isPrepared()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0) {
                    if (!text.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, text);
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isUrlShareable()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                titleText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (titleText.length() == 0) {
                titleText = getString(R.string.listening_to,
                        AppLabel.getLabel(this, appLabelResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, titleText);
            startActivity(intent);

            handled = true;
        }

        return handled ? true: super.onOptionsItemSelected(item);
    }

    /**
     * Shows stream statistics in the track info dialog. It may be called from a fetch callback, so
     * the view work is posted to the handler, which was created with the activity on the main
     * thread.
     */
    void showTrackInfo(AudioItem item, TrackResult trackResult) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String status = "";
                    // The empty result is recognised by identity with TrackResult.empty(). With
                    // item title "Radio" and song "X", the title becomes "Radio", two line
                    // separators, then "X".
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String rn = System.getProperty("line.separator");
                        trackInfoTitle = (trackResult.getSongTitle().length() > 0) ?
                                item.title + rn + rn + trackResult.getSongTitle(): item.title;
                        // The status lines are online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        status += getString(trackResult.status != 0 ?
                                R.string.metadata_status_online: R.string.metadata_status_offline);
                        status += rn +
                                getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners);
                        status += rn +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners);
                        status += rn +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners);
                        status += rn +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * A null URL, or one equal to lastBadStreamUrl, counts as not new, so no fetch starts.
     */
    private boolean isNewTrackInfo(String url) {
        // A null url also counts as not new, because the null check runs before equals.
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    /**
     * Clears the fetch state and the dialog scroll offset without touching the displayed fields.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog(2), run by showDialog(2), already fills the views from the fields.
    }

    void prepareTrackInfoDialog() {
        // onPrepareDialog(2), run by showDialog(2), already fills the views from the fields.
    }

    /**
     * The request code is the ringtone type (1 to 3), because checkPermissionAndSetRingtone
     * requests the permission with that code. A grant applies pendingTrackIndex, and both pending
     * fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Marks that a configuration change is in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service unless it is already bound or binding, and binds the cache service
     * on every start. It registers the three receivers only if they are null, because onStop
     * unregisters them and sets them to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            Intent intent = new Intent("com.bririro.nissa.sabyan.offline.mp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE", 0);
            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if it is not running.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        bindService(new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // The receivers are registered with LocalBroadcastManager, so they receive only broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bririro.nissa.sabyan.offline.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }


        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not connected yet, this shows the idle controls; onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Saves the state that onCreate reads back, under the same keys. The dialog scroll offset is
     * read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem trackInfoItem = pendingTrackInfoItem;
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the list scroll position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * For expandable playlists, this re-expands when the manager reports EXPANDED and reloads the
     * saved file with a one-day max age when it reports SAVED. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio320807_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, then stops the sync task,
     * unbinds both services and unregisters the receivers. The cached seek bar and title views are
     * dropped, so progressUpdater stops at its null check.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio320807_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || serviceBindingStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindingStarted = false;

        }

        // onStart always binds the cache service, so its bind is always undone here.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffle on tints the indicator with iconColor and keeps its drawable. Sequential, and any
     * other mode, resets the shuffle drawable and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * ending in iconColor. OFF and any other mode use the plain drawable in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A named, private preferences file holds the shuffle and repeat modes. The list scroll
     * position and player state go to getPreferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.bririro.nissa.sabyan.offline.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL; Enum.valueOf throws for an unknown
     * name. The playlist, the service and SEQUENTIAL are consulted in that order only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences cfg = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = (cfg != null) ? Playlist.ShuffleMode.valueOf(
                cfg.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())): null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Follows the same lookup as the shuffle mode, with OFF as the stored default and as the last
     * fallback.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences cfg = getAudioPreferences();
        Playlist.RepeatMode repeatMode = (cfg != null) ? Playlist.RepeatMode.valueOf(
                cfg.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())): null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the rows,
     * repaints the indicator, persists the mode and toasts any message. Turning shuffle on
     * reshuffles the local playlist each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // When the service's playlist already has the same order as the local one, it is not
        // shuffled again. One case is the very instance adopted in onServiceConnected, which was
        // already shuffled above. This keeps both sides in step.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // The rows show the new order, so a tap plays the track it shows.
        RecyclerView.Adapter a = recyclerView != null ? recyclerView.getAdapter() : null;
        if (a != null) {
            a.notifyDataSetChanged();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences cfg = getAudioPreferences();
        // commit writes synchronously, so the new mode is stored before the toast appears.
        SharedPreferences.Editor editor = cfg != null ? cfg.edit(): null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, repaints the indicator and
     * persists the mode. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences cfg = getAudioPreferences();
        SharedPreferences.Editor editor = cfg != null ? cfg.edit(): null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses a single Toast, so each new message replaces the text of the one already created
     * instead of making another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio320807.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getAnalyticsTag() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts in setRingtoneOfType.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        // Any other type throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameId);
    }

    /**
     * The view is looked up on first use and then cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Syncs the controls with the service. The seek bar is looked up again on every call, because
     * onStop clears the field. Without a service holding this playlist, everything resets to an
     * idle state showing no_track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced by the service text only when no title view is cached, no
                // status exists, or the status is no_track. An error message set by the ERROR
                // broadcast therefore stays. playTrack clears trackTitleView so this replacement
                // happens.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration): "0:00");

                // While playing, progressUpdater starts one second later and keeps itself going
                // from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each call. Only user drags seek, and only
            // while the service holds this playlist; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Compares playlists only, not playback state, so this is true even while the service is
     * stopped on this playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause while playing this playlist, play otherwise.
     * Playing another playlist counts as not playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the controls from audio service broadcasts. Every broadcast is ignored unless the
     * service holds this screen's playlist, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.bririro.nissa.sabyan.offline.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.STATE");
                intent.getIntExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; each state resets the parts of the controls
                // it affects, and the rows are redrawn afterwards.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time; Preparing and
                    // Playing stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;
                    // Stopped resets the seek bar and time. It blanks the title unless the title
                    // is null or shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.bririro.nissa.sabyan.offline.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bririro.nissa.sabyan.offline.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.bririro.nissa.sabyan.offline.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.bririro.nissa.sabyan.offline.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bririro.nissa.sabyan.offline.mp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for the ringtone service's result and error broadcasts; both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds an empty base playlist with this screen's settings and hands it to the manager
     * through its static current playlist. It then sends EXPAND with the four resource array ids
     * and the file to save to once expanded. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320807_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.assetDir = AUDIO_ASSET_DIR;
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();

        Playlist currentPlaylist = expander.build();
        Audio320807_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320807_track_files);
        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320807_track_titles);
        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320807_track_descriptions);
        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320807_track_types);
        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME",
                "Audio320807_playlist.json");

        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.action.LOAD",
                null, this, Audio320807_PlaylistManager.class);
        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME",
                "Audio320807_playlist.json");
        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static field before the SAVE intent is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.action.SAVE",
                null, this, Audio320807_PlaylistManager.class);
        intent.putExtra(
                "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME",
                "Audio320807_playlist.json");
        Audio320807_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the row, then asks the service to play that index from this playlist with autoplay
     * off. The item comes from the adapter, so nothing plays before an adapter exists. If the
     * service is not bound yet, the same intent also binds it, and the connection callback updates
     * the controls.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? a.getItem(itemIndex) : null;
        AudioService audioService = this.audioService;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call and points the existing adapter at the current
     * playlist on later calls. It restores the saved scroll position and, when the service is
     * present, handles a pending autoplay request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio320807));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences cfg = getPreferences(MODE_PRIVATE);
        if (cfg != null) {
            int scrollPosition = cfg.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }


        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playSame = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay starts only if the service is stopped, or is paused on a different
                // playlist. The pending request is then cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current index in the activity's
     * preferences; refreshAdapter later reads the row back as listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is fully visible, so the top is stored.
        if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
            firstVisibleItemIndex = 0;
        }

        SharedPreferences cfg = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = cfg != null ? cfg.edit(): null;
        if (editor != null) {
            editor.putInt("listIndex", firstVisibleItemIndex);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and
     * comparisons stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The blink is stopped only once the time view is known; the view is then left visible.
     */
    private void stopBlinking() {
        if (blinkAnimator != null && currentTimeView != null) {
            blinkAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then checks the storage permission. If it is granted, the ringtone is
     * set at once and the request is cleared. Otherwise the permission is requested with the type
     * as request code, after an explanation dialog when the platform asks for one.
     */
    private void checkPermissionAndSetRingtone(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320807.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. The action
     * needs mounted external storage and is refused for live streams, and for the ringtone type
     * when the phone type is NONE. Each refusal shows a toast that names the sound type.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist p = playlist;
            if (playlist != null) {
                AudioItem selectedItem = p.isValidIndex(trackIndex) ? p.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                            intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true unless the phone type is NONE, so any phone radio counts. It also returns true
     * when no TelephonyManager is available.
     */
    private boolean isGsmPhone() {
        boolean isGsm = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            isGsm = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isGsm;
    }

    // Aligns the given playlist with the one the service is currently playing, then hands it to the service.
    private void syncServicePlaylist(Playlist p) {
        // A service with no playlist simply receives p. If the service holds a playlist that
        // differs from the field but isSameAs p, the service's current track is found in p by
        // item, then by url. p takes that index if it is valid. When the service's playlist is not
        // the same as p, the method returns without handing it over.
        AudioService as = audioService;
        if (as != null && p != null) {
            Playlist servicePlaylist = as.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 ||
                            !AudioItem.areSameTrack(
                                    servicePlaylist.getItem(selectedIndex),
                                    as.getCurrentItem())) {
                        selectedIndex = -1;
                        AudioItem selectedItem = as.getCurrentItem();
                        if (selectedItem != null) {
                            selectedIndex = p.indexOf(selectedItem);
                            if (selectedIndex == -1) {
                                selectedIndex = p.indexOfUrl(selectedItem.url);
                            }
                        }
                    }
                    if (p.isValidIndex(selectedIndex)) {
                        p.setCurrentIndex(selectedIndex);
                    }
                }

                p.playerState = as.getPlaybackState();
            }

            as.setPlaylist(p);
            as.startPosition = 0;
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the field,
     * and a failed load starts an expansion. Only an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playSame is computed before the playlist field changes. It is true when the
                // service has no playlist or holds the old local one, so the service is handed the
                // new instance only in that case.
                boolean playSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // A loaded playlist takes the saved modes, is synced with the service and shown,
                // and is saved back through the manager. The blink resumes if the service is
                // paused on it.
                Playlist currentPlaylist = Audio320807_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (playSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            } else if ("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist falls back to a full expansion.
                expandPlaylist();
            } else if ("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist currentPlaylist =
                        Audio320807_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only expanding errors need the progress
                // hidden.
                String statusString = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread, reading the
     * activity's fields directly. It returns whether any entry changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320807 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist p = activity.playlist;
            AudioCacheService cs = activity.audioCacheService;

            // Without a playlist or a bound cache service, the task reports no change.
            if (!(p != null && cs != null)) {
                if (activity.playlist != null) {
                    cs = activity.audioCacheService;

                }
                return new Boolean(changed);
            }

            // keep decides whether cached files may stay flagged; download decides whether queued
            // items start downloading.
            boolean keep = CachePrefs.isCacheEnabled();
            boolean download = CachePrefs.isAutoDownloadEnabled();

            AudioService audioService = activity.audioService;
            if (audioService != null) {
                boolean audioServiceIsSamePlaylist = activity.playlist.isSameAs(
                        audioService.getPlaylist());
                // When the service holds another playlist, an empty item is used, so no row counts
                // as the current track.
                AudioItem currentCacheable = audioServiceIsSamePlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();

                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String url = audioItem.url;
                    boolean isCurrent = audioItem.isSameTrack(currentCacheable);
                    if (cs.hasItem(url)) {
                        CacheItem cacheItem = cs.getCacheItem(url);
                        // A cached entry loses its flag unless caching is enabled, a file name is
                        // set and the file exists. A DOWNLOADED entry is flagged under the same
                        // test, or reset to NONE otherwise.
                        if (cacheItem.cached) {
                            if (!(keep &&
                                    cs != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(cs.getCachePath(url)).exists())) {
                                cs.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (keep &&
                                    cs != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(cs.getCachePath(url)).exists()) {
                                cs.setItemFlag(url, true);
                            } else {
                                cs.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued items that are downloadable and not live
                        // streams are started.
                        if (download && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                cs.downloadUrl(audioItem.url);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) {
                            // An entry marked PLAYING or STREAMING that is not the service's
                            // current track is set to STOPPED.
                            if (!audioServiceIsSamePlaylist || !isCurrent) {
                                cs.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track's entry mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. This runs even when the url had no cache entry
                    // before.
                    if (audioServiceIsSamePlaylist && isCurrent) {
                        if (audioService.isPlaying()) {
                            cs.setItemState(url, audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (audioService.isPaused()) {
                            cs.setItemState(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without an audio service, only the cached-file checks run. Entries that pass or
                // have other states are skipped without counting as a change.
                int n = activity.playlist.size();
                for (int i = 0; i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String url = audioItem.url;
                    if (!cs.hasItem(url)) {
                        continue;
                    }
                    CacheItem cacheItem = cs.getCacheItem(url);

                    if (cacheItem.cached) {
                        if ((keep &&
                                cs != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                new File(cs.getCachePath(url)).exists())) {
                            continue;
                        }
                        cs.setItemFlag(url, false);
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (keep &&
                                cs != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                new File(cs.getCachePath(url)).exists()) {
                            cs.setItemFlag(url, true);
                        } else {
                            cs.setItemState(url, CacheItem.CacheState.NONE);
                        }
                    } else {
                        continue;
                    }
                    changed = true;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;

            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
