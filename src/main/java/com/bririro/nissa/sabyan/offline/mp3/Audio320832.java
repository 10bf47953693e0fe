/*
 * Drives one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and passes row taps, the music controls and context-menu actions to a bound AudioService, which
 * does the playing, while a bound AudioCacheService keeps track of downloaded copies. A separate
 * playlist manager service loads, expands and saves the playlist and answers with local
 * broadcasts, which PlaylistManagerReceiver turns into the `playlist` field; AudioServiceReceiver
 * turns player broadcasts into the seek bar, time labels and play/pause buttons. Both services are
 * bound in onStart and unbound in onStop, and the receivers follow the same pairing, so every
 * callback that touches audioService or audioCacheService must allow for them still being null.
 * Repeat and shuffle modes live in shared preferences and are copied onto each playlist as it
 * arrives. Track info, ring tone export with its permission steps, and sharing are side paths
 * started from the context or options menu.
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
import android.text.format.DateUtils;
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
 * Main UI controller activity for the basic audio (MP3 file) app.
 */
public class Audio320832 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // The context menu groups; the ringtone types also serve as permission request codes.
    private static final int RINGTONE = 1;
    /**
     * The group IDs below sort context menu items by action, while each item's own ID carries the
     * track index; onCreateItemContextMenu adds only TRACK_INFO and the four groups from RINGTONE
     * to CONTEXT_SHARE, but onContextItemSelected handles all of them.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AUTOPLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_THIS_TRACK = 14;
    private static final int CONTEXT_PLAY_FROM_STORAGE = 15;
    private static final int CONTEXT_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_STOP_PLAYBACK = 17;
    private static final int CONTEXT_RESET_PLAYBACK = 18;
    private static final int CONTEXT_DELETE = 19;

    // Track info dialog ID.
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Shown while track metadata is fetched; preparing this dialog is what starts the fetch, in
     * onPrepareDialog.
     */
    static final int PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the ring tone codes 1 to
     * 3 that go to requestPermissions, so onActivityResult can tell this result apart.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Age limit of one day, passed to the playlist manager on load; onCreate passes 0 instead
     * while track info is shown or being restored.
     */
    private static final long MAX_EXPANDED_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /** Playlist file to store, load and expand playlists. */
    private static final String PLAYLIST_FILENAME = "Audio320832_playlist.json";

    /** Asset directory for audio files. */
    private static final String AUDIO_ASSET_DIR = "Audio320832/playlist_801941_622955_320832";

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected from the binder's serviceRef and cleared in
     * onDestroy; it is null until binding completes, so each use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between cacheConnection's connect and disconnect callbacks, and reset in onStop right
     * after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass started each time the cache service connects; onStop cancels it, and
     * onPostExecute then skips the list refresh.
     */
    private PlaybackCacheTask cacheTask;

    private View trackInfoView;
    /**
     * Scroll offset of the track info text; it is saved with the instance state, reapplied after
     * the dialog is laid out, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog, filled before showDialog(TRACK_INFO_DIALOG) and read by
     * onPrepareDialog; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null means a lookup is under way, and it is saved as
     * a Parcelable so a recreated screen can start the lookup again.
     */
    AudioItem pendingTrackItem;
    MetadataTask pendingMetadataTask;

    /**
     * Stream URL whose statistics fetch is skipped by isNotLastBadStreamUrl; it is volatile, so a
     * write from another thread is seen here, and it survives recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the track resources call for expansion through the playlist manager instead of a
     * direct build; in that case onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays as soon as both a playlist and the service exist; onCreate starts it
     * as false, and it is cleared once used.
     */
    private boolean autoPlayPending;

    /**
     * Set while the system keeps a non-configuration instance across recreation, and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, present only when needRefreshAction is set; expanding its action view
     * shows the progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu exists, so that onCreateOptionsMenu
     * can start the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True from showing the track info dialog until it is closed with OK or cancelled; it is saved
     * so the dialog contents come back after recreation.
     */
    boolean showingTrackInfo;

    /** The loaded playlist. */
    private Playlist playlist;

    private CacheListener cacheSession;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource ID of the app label used in share texts; -1 until onCreate looks it up.
     */
    int appLabelResId = -1;

    /**
     * Ring tone type (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and track index waiting for a
     * permission answer; -1 means nothing is waiting, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /** Playing player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so quick mode taps replace its message instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Tints for highlighted and dimmed control icons; both start as the same translucent white
     * until applyThemeColors derives them from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is set only once onServiceConnected runs; serviceBindRequested covers the gap
     * after bindService, so onStart does not bind twice and onStop still unbinds a bind that is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu entries; each one is checked both when the menu is built and
     * when an entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, the share item is pinned as an always-visible action; when false, the item is
     * removed from the menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Toggled by each blinker tick; it says whether the next tick shows or hides the current time.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run there; it moves
     * metadata results onto the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /** Next playlist track to play on playlist load. */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and playTrack. On connect it takes the service, fills the player controls
     * and reconciles the playlists: if the service holds a non-empty playlist that isSameAs this
     * one, the screen adopts the service's instance so its current index and state carry over; if
     * the service holds none or an empty one, it is given this screen's playlist; a different
     * playlist is left playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null, so audioService is checked before every use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A player already paused on this playlist gets the blinking time straight away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and is replaced by this
                // screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over to the service resets startPosition to 0 and turns
                        // autoplay off, the same as playTrack does.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over autoPlayPending; both are
                // cleared afterwards, so the track plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, not the service's playlist.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the cache files in a fixed order, switchCache and then loadIfAbsent,
     * and only then starts PlaybackCacheTask, which needs audioCacheService set because otherwise
     * it returns without any changes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfAbsent("Audio320832_cache.dat");
            cacheTask = new PlaybackCacheTask();
            cacheTask.activity = Audio320832.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect clears only the flag and cacheSession; audioCacheService keeps its
            // reference until the next connect.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so ticks that come before
            // that lookup do nothing.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reposts itself every 1000 ms only while the service is
     * playing, so the ticks stop after a pause or stop until refreshPlayerUi posts the ticker
     * again; a position of -1 shows as 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post update after second
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE; it is read on every call,
     * so the stored values decide both modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.bririro.nissa.sabyan.offline.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name goes through valueOf, so the playlist and service fallbacks below run only
     * when no preferences object comes back; a missing key yields OFF, and an unknown stored name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences playerSettings = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = playerSettings != null
                ? Playlist.RepeatMode.valueOf(playerSettings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under the key PLAYLIST_MODE and with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences playerSettings = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = playerSettings != null
                ? Playlist.ShuffleMode.valueOf(playerSettings.getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                        : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME, with maxAge in milliseconds; the answer
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent launchIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.action.LOAD",
                null, this, Audio320832_PlaylistManager.class);
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(launchIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through its
     * static setLoadedPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent launchIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.action.SAVE",
                null, this, Audio320832_PlaylistManager.class);
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio320832_PlaylistManager.setLoadedPlaylist(playlist);
        startService(launchIntent);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A skeleton built by
     * PlaylistExpander carries the asset folder, the origin, the current modes and this class's
     * name as its ID, while the arrays are passed as resource IDs. SAVE_AFTER_EXPANDING asks the
     * manager to store the result, and the PLAYLIST_EXPANDED or ERROR broadcast ends the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent launchIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320832_PlaylistManager.class);

        // Create a temporary playlist with the data for the PlaylistManager service to expand.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetDir = AUDIO_ASSET_DIR;
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio320832_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        // Only resource IDs are passed, so the manager reads the arrays itself.
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320832_track_files);
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320832_track_titles);
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320832_track_descriptions);
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320832_track_types);
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        launchIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(launchIntent);

        beginRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePosition and runs any pending autoplay. Autoplay starts only when the
     * service is stopped, or is paused on another playlist, so a paused track of this playlist is
     * not restarted; with autoPlayTrack 2 and a stopped service, track 2 plays, and the request is
     * cleared in either case.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio320832));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row, stored by savePosition in onPause and
            // before a refresh; 0 shows the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay needs both a playlist and the service; if either one is missing, the request
        // stays set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                int track = autoPlayTrack;
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(track);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                final boolean playingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds the share text for one item. A title gets whichever of album, artist and year are
     * present, in brackets: title T, album A, year Y and no artist give "T (A, Y)". A shareable
     * URL is added after a space. With no title the URL alone is used, and the result is always
     * formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String albumSuffix = title + " (";
                    if (haveAlbum) {
                        albumSuffix += album;
                        if (haveArtist)
                            albumSuffix += ", " + artist;
                        if (haveYear)
                            albumSuffix += ", " + year;
                    } else if (haveArtist) {
                        albumSuffix += artist;
                        if (haveYear)
                            albumSuffix += ", " + year;
                    }
                    else if (haveYear)
                        albumSuffix += year;
                    title = albumSuffix + ")";
                }
                nowPlayingText = audioItem.isUrlShareable()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.url
                        : title;
            }
            else if (audioItem.url != null && audioItem.url.length() > 0) {
                nowPlayingText = audioItem.url;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * A tap on a row plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int which) {
        if (which < 0)
            return;
        playTrack(which);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for row which; each item's ID is the track index and its group is
     * the action, and onContextItemSelected reads both back. The track info entry needs an item at
     * that index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int which) {
        if (playlist != null && playlist.isValidIndex(which)) {
            final AudioItem audioItem = playlist.getItem(which);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, which, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ring tone entry is hidden on devices without telephony, while the notification
            // and alarm entries are not.
            if (ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_SOUND, which, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_SOUND, which, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_SHARE, which, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track index set in onCreateItemContextMenu; items with ID -1 carry no
        // track and go to the superclass.
        final int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info is fetched, not shown directly: the item is parked in pendingTrackItem, and
        // the progress dialog's onPrepareDialog starts the lookup.
        if (groupId == TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
        case RINGTONE:
            if (ringtoneEnabled) {
                // On Android M and later the write-settings right must be granted before the
                // storage step; earlier versions go straight to the storage step.
                if (canWriteSettings())
                    exportTrackWithPermission(RINGTONE, which);
                else
                    requestWriteSettingsPermission(RINGTONE, which);
            }
            return true;
        case NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings())
                    exportTrackWithPermission(NOTIFICATION_SOUND, which);
                else
                    requestWriteSettingsPermission(NOTIFICATION_SOUND, which);
            }
            return true;
        case ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings())
                    exportTrackWithPermission(ALARM_SOUND, which);
                else
                    requestWriteSettingsPermission(ALARM_SOUND, which);
            }
            return true;
        case CONTEXT_SHARE:
            if (shareEnabled) {
                // share stays null on either error path, so no send activity starts after the
                // toast.
                Intent share = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0)
                            nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (share != null)
                    startActivity(share);
            }
            return true;
        case CONTEXT_DOWNLOAD_AUTOPLAY:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Downloads the track and then plays it. The download carries a PendingIntent
                    // that starts AudioService with this track index, the playlist ID and a second
                    // PendingIntent that makes the manager load PLAYLIST_FILENAME. Each
                    // PendingIntent gets a fresh code from RequestCodeGenerator, so an earlier
                    // pending intent with another track's extras is not reused.
                    int autoplayIntentId = RequestCodeGenerator.next();
                    Playlist p = playlist;
                    String title = audioItem.title;
                    Intent intent = new Intent("com.bririro.nissa.sabyan.offline.mp3.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TRACK_INDEX", which);
                    intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE", 0);
                    if (p != null) {
                        intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_ID", p.id);
                    }
                    intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio320832_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio320832_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                    intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(),
                                    loadIntent, 0));
                    // If no PendingIntent comes back, handling stops here with a toast and no
                    // download.
                    PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayIntentId, intent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With the cache service bound, the call goes to it directly; otherwise the
                    // same request is sent as a DOWNLOAD intent that starts the service.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        // Plain download: the same two routes as above, but without autoplay.
        case CONTEXT_DOWNLOAD:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadUrl(audioItem.url);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            return true;
        // Cancelling needs the bound cache service; without it nothing happens.
        case CONTEXT_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                final AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            return true;
        // Both play entries take the same path as a row tap.
        case CONTEXT_PLAY_THIS_TRACK:
        case CONTEXT_PLAY_FROM_STORAGE:
            playTrack(which);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        case CONTEXT_PAUSE_PLAYBACK:
            // Pause and stop act only when the service plays this playlist and row which is its
            // current track, so a long-press on another row leaves the playing track alone.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(which)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
            return true;
        case CONTEXT_STOP_PLAYBACK:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(which)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
            return true;
        case CONTEXT_RESET_PLAYBACK:
            // Reset clears the row's stored cache progress when the cache service is bound, and
            // also seeks the player to 0 when the row is this playlist's current track; the list
            // is redrawn only if one of these happened.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(which)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUrl(which), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getTrackUrl(which), 0);
                    changed = true;
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;
        // Delete removes the cached copy, either directly or through a DELETE intent when the
        // cache service is not bound.
        case CONTEXT_DELETE:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedUrl(audioItem.url);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Fills the track info fields for a live stream. A real TrackResult, compared by identity
     * against TrackResult.empty(), adds the current song title after a blank line and a block of
     * stream statistics: online when status is nonzero, then the listener counts and bitrate
     * through resource formats. Otherwise only the item's title is used. Artist, album and year
     * are cleared, so their sections stay hidden.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, TrackResult trackResult) {
        String shoutcastInfo;
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackResult.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + trackResult.getSongTitle()
                    : audioItem.title;
            String status = trackResult.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            shoutcastInfo = status + newline
                    + getString(R.string.metadata_current_listeners,
                            trackResult.currentListeners, trackResult.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners,
                            trackResult.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners,
                            trackResult.maxListeners)
                    + newline + getString(R.string.metadata_bitrate,
                            trackResult.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending lookup, then posts to the UI handler, which replaces the progress dialog
     * with the track info dialog scrolled back to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed dialog, so it is not restored after
                    // recreation.
                    removeDialog(PROGRESS_DIALOG);
                    fillStreamTrackInfo(audioItem, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBadStreamUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Creates each managed dialog once per ID; its content is filled each time in onPrepareDialog.
     * The track info dialog keeps its inflated view in trackInfoView, and both ways of closing it
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater li = LayoutInflater.from(this);
            // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
        // Indeterminate, because the lookup reports no progress.
        case PROGRESS_DIALOG:
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and forgets its track, so
            // pendingTrackItem is not saved and the lookup is not restarted after recreation.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingMetadataTask != null) {
                        pendingMetadataTask.cancel(true);
                        pendingMetadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, so this is where both dialogs get their content.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Skips filling when the dialog is not meant to be showing or its view is not inflated
            // yet.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            // A missing or empty title shows the track_has_no_title text instead of a blank line.
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));

            TextView txt;
            View lbl;
            View line;

            // Each of the five sections below shows its heading, divider and text only for a
            // non-empty value, and hides all three otherwise.
            lbl = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lbl != null) lbl.setVisibility(View.VISIBLE);
                if (txt != null) {
                    txt.setText(trackInfoArtist);
                    txt.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (line != null) line.setVisibility(View.GONE);
                if (lbl != null) lbl.setVisibility(View.GONE);
                if (txt != null) txt.setVisibility(View.GONE);
            }

            lbl = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            txt = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lbl != null) lbl.setVisibility(View.VISIBLE);
                if (txt != null) {
                    txt.setText(trackInfoAlbum);
                    txt.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (line != null) line.setVisibility(View.GONE);
                if (lbl != null) lbl.setVisibility(View.GONE);
                if (txt != null) txt.setVisibility(View.GONE);
            }

            lbl = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            txt = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lbl != null) lbl.setVisibility(View.VISIBLE);
                if (txt != null) {
                    txt.setText(trackInfoYear);
                    txt.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (line != null) line.setVisibility(View.GONE);
                if (lbl != null) lbl.setVisibility(View.GONE);
                if (txt != null) txt.setVisibility(View.GONE);
            }

            lbl = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lbl != null) lbl.setVisibility(View.VISIBLE);
                if (txt != null) {
                    txt.setText(trackInfoShoutcast);
                    txt.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (line != null) line.setVisibility(View.GONE);
                if (lbl != null) lbl.setVisibility(View.GONE);
                if (txt != null) txt.setVisibility(View.GONE);
            }

            lbl = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            txt = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lbl != null) lbl.setVisibility(View.VISIBLE);
                if (txt != null) {
                    txt.setText(trackInfoDescription);
                    txt.setVisibility(View.VISIBLE);
                    // Restore the scroll position once the dialog has been laid out.
                    final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (line != null) line.setVisibility(View.GONE);
                if (lbl != null) lbl.setVisibility(View.GONE);
                if (txt != null) txt.setVisibility(View.GONE);
            }
        }

        else if (id == PROGRESS_DIALOG) {
            // Starts the lookup for pendingTrackItem. Live streams fetch stream statistics from
            // the URL unless it is lastBadStreamUrl, asset tracks read the file's metadata, and
            // other files go through HtmlMetadataTask. Each task reports to a callback built for
            // this screen and the item.
            if (pendingTrackItem != null) {
                AudioItem pendingItem = pendingTrackItem;
                if (pendingItem.type.isLiveStream()) {
                    // It is a live stream, so get the relevant page to show the info.
                    if (isNotLastBadStreamUrl(pendingItem.url)) {
                        pendingTrackItem = pendingItem;
                        Audio320832_StreamInfoCallback callback = new Audio320832_StreamInfoCallback(this, pendingItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        pendingMetadataTask = task;
                        task.execute(new String[] { pendingItem.url });
                    }
                    else {
                        // A URL marked as bad skips the fetch and shows the item with empty stream
                        // data.
                        showTrackInfo(pendingItem, TrackResult.empty());
                    }
                } else {
                    // It is a media file, so get the media file's metadata to show the info.
                    pendingTrackItem = pendingItem;
                    // The same callback type serves both asset and non-asset media files.
                    InfoCallback callback = new Audio320832_TrackInfoCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingMetadataTask = task;
                        try {
                            String url = pendingItem.url;
                            // Asset tracks store a path relative to the playlist's asset
                            // directory, e.g. "a.mp3" under dir "X" opens "X/a.mp3". While the
                            // playlist still loads after a restart, it is this screen's folder.
                            String assetPath = playlist != null ? playlist.assetDir : AUDIO_ASSET_DIR;
                            if (assetPath != null && !"".equals(assetPath))
                                url = assetPath + "/" + url;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });

                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup and posts the
                            // fallback runnable for the item instead.
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio320832_TrackInfoFallback(this, pendingItem));
                            }
                        }
                    }
                    else  {
                        // Media that is not an asset is looked up by its URL through
                        // HtmlMetadataTask.
                        HtmlMetadataTask task = new HtmlMetadataTask(callback);
                        pendingMetadataTask = task;
                        task.execute(new String[] { pendingItem.url });
                    }
                }
            }
            else if (handler != null) {
                // Reaching the progress dialog with no pending item posts the failure runnable.
                handler.post(new Audio320832_TrackInfoFailure(this));
            }
        }
    }

    /**
     * Before Android M the write-settings right needs no runtime grant, so the method returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Parks the request in pendingRequestCode and pendingTrackIndex, then offers to open the
     * system write-settings screen; onActivityResult picks the request up again. Declining or
     * cancelling the dialog drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The settings screen is opened for this package, and its result comes back to
                    // onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.bririro.nissa.sabyan.offline.mp3"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Storage step of the export. If WRITE_EXTERNAL_STORAGE is already granted, the track is
     * exported at once and the pending values are cleared. Otherwise the runtime request is made,
     * with a rationale dialog first when the system suggests one, and onRequestPermissionsResult
     * finishes the export. requestCode also serves as the permission request code, and only
     * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are acted on along either path.
     */
    private void exportTrackWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The listener reads pendingRequestCode, which was set to requestCode
                            // on entry.
                            ActivityCompat.requestPermissions(Audio320832.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
        }
        else {
            switch (requestCode) {
            case RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Names the ring tone type for messages; any type other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Reports telephony unless the device says it has no phone radio; a missing TelephonyManager
     * counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid with an item, that the item is not a live stream, and, for the ring tone type, that
     * the device has a phone; each failure shows its own toast. Otherwise SetRingtoneService is
     * started with the item, the playlist's asset folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An index outside the playlist becomes a null item and is reported with the same
                // toast.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.assetDir);
                        intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager broadcasts into the screen's playlist. LOADED and EXPANDED install
     * the manager's playlist with the stored modes, merge it into the service and redraw the list;
     * NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service is updated again below only if
                // it exists and holds no playlist, or holds one that isSameAs the old field. This
                // also keeps the later audioService calls away from null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes come from preferences, so they override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static slot, not through the intent; a
                // null result leaves the screen's playlist unchanged.
                Playlist loadedPlaylist = Audio320832_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist compares against the field, so the field is assigned
                    // first.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
                return;
            }
            if ("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as LOADED, but without saving here, since the expand request asked for
            // SAVE_AFTER_EXPANDING, and without refreshing the player controls; the spinner ends
            // even when no playlist came back.
            if ("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320832_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                endRefreshProgress();
                return;
            }
            // Only the ERROR broadcast is handled further, and PLAYLIST_SAVED needs no action. A
            // null status is ignored, as are save and load errors; an expansion error ends the
            // spinner.
            if (!"com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        endRefreshProgress();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into the controls, but ignores all of them unless the service plays
     * this screen's playlist, so playback of any other playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.bririro.nissa.sabyan.offline.mp3.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.STATE");
                intent.getIntExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the service's title and the pause button, and puts the bar and
                // time back at 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinker();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Stopped clears the title unless it already reads no_track.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinker();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing re-reads duration and position through refreshPlayerUi, which also
                // restarts the one-second ticker.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinker();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinker();
                    break;
                default:
                    break;
                }
                // Row states depend on the playback state, so every state change redraws the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.bririro.nissa.sabyan.offline.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bririro.nissa.sabyan.offline.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.bririro.nissa.sabyan.offline.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a text that arrives while the player is stopped
                // is blanked unless the title already reads no_track, as in the Stopped case
                // above.
                String nowPlaying = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else
                    nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
            }
            else if (!"com.bririro.nissa.sabyan.offline.mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bririro.nissa.sabyan.offline.mp3.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered but matches none of these branches; ERROR shows its
                // message as the title when one is given.
                final String errorMessage = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, but counts as playing only when the service
     * plays this playlist; both buttons are looked up lazily, and either one may be missing from
     * the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Plays track n of this screen's playlist: marks it current, gives the playlist to the service
     * and sends a play action with TRACK_INDEX n. The item is read from the adapter, so n is an
     * adapter position; without an item or a service, only the current index moves. If the service
     * is not bound yet, the play intent is also used to bind it.
     */
    private void playTrack(int n) {
        if (playlist != null)
            playlist.setCurrentIndex(n);
        // recyclerView must exist here; onCreate sets it.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(n) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                    Audio320832.this, audioService.getClass());
            i.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TRACK_INDEX", n);
            startService(i);

            titleView = null; // Force the title view to be refreshed
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /** Brings the cache states of the playlist's tracks up to date with the cache and the player. */
    final class PlaybackCacheTask extends AsyncTask {

        /**
         * Owning activity, set before execute; every field read in the pass goes through it.
         */
        Audio320832 activity;

        /**
         * Runs off the UI thread and reconciles each track's cache entry with the files on disk
         * and with the player. A cached flag is cleared when caching is off or the file is gone; a
         * DOWNLOADED entry is flagged as cached when its file exists and reset to NONE otherwise;
         * QUEUED entries start downloading when auto download is on; PLAYING or STREAMING entries
         * that are not the playing track become STOPPED. Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per pass.
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean useAutoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each track is compared against
                    // AudioItem.empty(), and the playing-track branch below is skipped in any
                    // case.
                    AudioItem playingTrack = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracksCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every round, so the cancel in onStop ends the loop
                    // early.
                    for (int n = 0; n < tracksCount && !isCancelled(); n++) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isPlaying = audioItem.isSameTrack(playingTrack);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // For example, a track flagged as cached whose file has been
                                    // deleted gets its flag cleared and marks the pass as changed.
                                    if (!(useCache && activity.isCachedFileAvailable(url))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only with auto download on, and
                                // only when they are downloadable and not live streams.
                                if (useAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(audioItem.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isPlaying)) {
                                    // For example, track 1 was PLAYING but the player has moved on
                                    // to track 2, so track 1 becomes STOPPED and track 2 is set
                                    // below.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's state is set from the player even when the cache
                            // holds no entry for it yet; a stopped player leaves the state as it
                            // is.
                            if (playingCurrentPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the cache flags are reconciled, by the same rules as
                    // the first two checks above; entries that need no change are skipped with
                    // continue, so they do not mark the pass as changed.
                    int tracksCount = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < tracksCount && !isCancelled(); n++) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (useCache && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the UI thread, the list is redrawn only for a pass that was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isNotLastBadStreamUrl(String url) {
        // A null URL never passes, so no statistics lookup is started for it.
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Forgets the pending lookup and resets the dialog scroll offset.
     */
    void clearTrackInfo() {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    void refreshTrackInfo() {
        // onPrepareDialog(TRACK_INFO_DIALOG), run by showDialog(TRACK_INFO_DIALOG), already fills
        // the views from the fields.
    }

    void prepareTrackInfo() {
        // onPrepareDialog(TRACK_INFO_DIALOG), run by showDialog(TRACK_INFO_DIALOG), already fills
        // the views from the fields.
    }

    /**
     * Takes a track URL, maps it to its cache file through getCachePath and checks that the file
     * exists; null or empty input and an unbound cache service give false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The test behind most player updates: true only when the service exists and its playlist
     * isSameAs this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Merges a new playlist into the service, after callers have set the field to it. With no
        // service playlist, the new one is simply handed over. If the service playlist
        // equalsPlaylist the field, only the playback state is copied. If it isSameAs the new one
        // but differs, the new playlist's current index is set to the service's current track. A
        // service playlist that matches in neither way is left untouched, and nothing is handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                if (!currentPlaylist.equalsPlaylist(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int n = currentPlaylist.getCurrentIndex();
                    // The service playlist's own index is kept while it still points at the
                    // playing item; otherwise the item is searched for in the new list with
                    // indexOf and then indexOfUrl. For example, if the item moved to 5, index 5
                    // becomes current.
                    if (n == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(n), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            n = newPlaylist.indexOf(audioItem);
                            if (n == -1)
                                n = newPlaylist.indexOfUrl(audioItem.url);
                        } else
                            n = -1;
                    }
                    // A lookup that finds nothing leaves -1, and the current index is set only
                    // when isValidIndex accepts it.
                    if (newPlaylist.isValidIndex(n))
                        newPlaylist.setCurrentIndex(n);
                }
                // The new playlist takes over the service's playback state, which savePosition
                // later stores.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the seek bar up again on every call and rebuilds the player controls from the service.
     * When the service plays this playlist, the bar is enabled; once the player is prepared, the
     * bar gets the duration as its maximum, plus the position, the total time, a title if none is
     * set yet and the ticker while playing. Otherwise everything resets to 0:00 and no_track, and
     * the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared only the bar is zeroed; duration and position are
                // not read.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only if none is set yet or it reads
                    // no_track, so a title already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post update after second
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A drag seeks only when the service plays this playlist; the time label follows
                // the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the time label and leaves the maximum as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinker() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stopping also forces the time to be visible, because the last tick may have hidden it;
     * nothing happens before the time view has been found.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText mirrors the title shown; other code compares it with no_track, and it is saved
     * across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320832_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies a repeat mode to the service, the playlist and the icon, then stores it with commit,
     * so getRepeatMode reads it back at once; a non-empty toast text is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences playerSettings = getPlayerPreferences();
        if (playerSettings != null) {
            SharedPreferences.Editor editor = playerSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Applies a shuffle mode: SHUFFLE reorders this playlist, and also the service's playlist
     * unless hasSameOrder says that one already has this playlist's order. The rows are then
     * redrawn, the icon updated and the mode committed to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // Reshuffle the service's playlist unless it has the same tracks as this one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null
                    ? true : !audioServicePlaylist.hasSameOrder(playlist)))
                audioServicePlaylist.shuffle();
        }

        // The rows show the new order, so a tap plays the track it shows.
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        if (adapter != null)
            adapter.notifyDataSetChanged();

        updateShuffleIcon(shuffleMode);
        SharedPreferences playerSettings = getPlayerPreferences();
        if (playerSettings != null) {
            SharedPreferences.Editor editor = playerSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the dimmed color; SHUFFLE keeps the current
     * drawable and tints it in the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int highlightColor = 0;
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                highlightColor = inactiveColor;
                break;
            case SHUFFLE:
                highlightColor = activeColor;
                break;
            default:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; OFF is
     * dimmed, and both repeat modes end up tinted in the active color by the final filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int highlightColor = 0;
        ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (repeatMode) {
            case OFF:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                highlightColor = inactiveColor;
                break;
            case ONE_TRACK:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                highlightColor = activeColor;
                break;
            case ALL_TRACKS:
                iconView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                highlightColor = activeColor;
                break;
            default:
                iconView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            iconView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a message with OK and Cancel wired to the same listener, so callers tell them apart by
     * the which argument; Back or a tap outside the dialog reaches onCancelListener.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views and restores state, then decides where the playlist comes from. If the
     * manager is idle, an expandable playlist is loaded from its file, and any other playlist is
     * built at once from the resource arrays. If the manager is busy, the screen waits for its
     * broadcast and shows the spinner while it expands. Services and receivers are connected
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio320832_activity_title);

        // Find the music controls View if present and if necessary inflate it:
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music controls; with NO_ID as the inflated ID, the controls
        // keep the ID from their own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the ViewStub itself:
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are both wired here; updatePlayPauseButtons shows only one of them at a
        // time.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton view;
        view = (ImageButton)findViewById(R.id.prev);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.next);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setOnClickListener(this);

        // The layout must contain the recycler, because later code such as playTrack uses it
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource is looked up once and reused by the share texts.
        if (appLabelResId == -1)
            appLabelResId = AppLabel.getLabelRes(this);

        boolean restoringTrackInfo = false;
        // Restores the track info and menu state; a saved pending item means a lookup was under
        // way, so it also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null) {
            // AutoPlayTrack from the launching intent selects a track to play once both the
            // playlist and the service are ready; -1 means none.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // No request to play the first track comes from here; only an explicit AutoPlayTrack
        // plays.
        autoPlayPending = false;
        if (!Audio320832_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320832_track_types,
                    R.array.Audio320832_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // Show refresh spinner while expanding
                // A screen that is showing or restoring track info passes 0 instead of the one-day
                // limit.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_EXPANDED_PLAYLIST_AGE_MILLISECS : 0L);
            }
            else {
                // A playlist that is not expandable is built straight from the resource arrays,
                // with the same settings expandPlaylist gives its skeleton, and the list shows at
                // once.
                Playlist.PlaylistExpander resourceExpander = new Playlist.PlaylistExpander(this);
                resourceExpander.assetDir = AUDIO_ASSET_DIR;
                Playlist.PlaylistExpander playlistExpander = resourceExpander.loadResources(
                                this, R.array.Audio320832_track_files,
                                R.array.Audio320832_track_titles,
                                R.array.Audio320832_track_descriptions,
                                R.array.Audio320832_track_types);
                playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.playlistId = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A fresh start works out expandability here; a recreated screen took it from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320832_track_types,
                        R.array.Audio320832_track_files);
                needRefreshAction = playlistExpandable; // Show refresh spinner while expanding
            }
            // Maybe there is a playlist expander service busy, so show the progress if it is.
            if (Audio320832_PlaylistManager.isExpanding(this))
                beginRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes the icon and text colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Expands the refresh item's action view to show the spinner; before the menu exists, the
     * request is kept in startProgressWhenReady.
     */
    private void beginRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void endRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll row and the player state while the screen is still laid out.
        savePosition();

        // Clear "retain instance" mode:
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache pass, unbinds both services,
     * unregisters the three receivers and drops the cached views so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager reports no save or expansion in progress.
        if (playlistExpandable && !Audio320832_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here pairs with the bind in onStart, also while it still waits for its
        // connection; the bind flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onStart always binds the cache service, so its bind is always undone here.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null; // Force the title view to be refreshed
        seekBar = null;
        endRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running metadata lookup is cancelled, so its result is not delivered to a destroyed
        // screen.
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the track info state, the refresh flags and the title; the dialog's scroll offset is
     * read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        state.putString("LastBad7Html", lastBadStreamUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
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

    /**
     * Binds the player unless it is bound or a bind is pending, binds the cache service, registers
     * each of the three local receivers once and refreshes the controls; onStop undoes each of
     * these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // playerType comes from preferences, while the bind intent still passes PLAYER_TYPE 0.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.bririro.nissa.sabyan.offline.mp3.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

        bindService(new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririro.nissa.sabyan.offline.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * For an expandable playlist, reads the manager's last status: EXPANDED expands again, SAVED
     * reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            switch(Audio320832_PlaylistManager.readStatus(this)) {
            default:
                break;
            case EXPANDED:
                expandPlaylist();
                break;
            case SAVED:
                loadPlaylist(MAX_EXPANDED_PLAYLIST_AGE_MILLISECS);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Return from the write-settings screen: if the right was granted and a request is parked, the
     * storage step follows; otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    exportTrackWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answer to the storage request made in exportTrackWithPermission: the request code picks the
     * ring tone type and pendingTrackIndex the track, and the pending values are cleared
     * afterwards in every case, including a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        // Other request codes go to the superclass, and the pending values are still cleared
        // below.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, with a playlist,
     * its player state and current index, all committed at once.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch(view.getId()) {
            default:
                break;
            // Play gives the playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move this playlist's current index and redraw the rows.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            Audio320832.this, audioService.getClass());
                    startService(i);
                }
                else
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Audio320832.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            Audio320832.this, audioService.getClass());
                    startService(i);
                }
                else
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceCause.MANUAL);
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            // The shuffle button toggles between the two modes and shows a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                default:
                    break;
                }
                break;
            }
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                MenuItem checked = shuffleMode.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeat) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checked = repeatMode.findItem(menuId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles this screen's options; returning false lets onOptionsItemSelected pass the item on
     * to the superclass.
     */
    private boolean handledOptionsMenuItem(int id) {
        switch (id) {
        default:
            return false;
        // Refresh keeps the scroll row, then rebuilds the playlist from the resources through the
        // manager.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // The go-to-current entry only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null,
                        Audio320832.this, audioService.getClass());
                startService(i);
            }
            return true;
        // The shuffle entries return false after applying the mode, so the superclass also
        // receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return false;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return false;
        // The repeat entries need a playlist; without one they change nothing and fall through to
        // the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            return false;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            return false;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            return false;
        // The share text prefers the player: its now-playing text, unless that reads no_track,
        // plus a shareable URL. Without a prepared player the text is built from this playlist's
        // current item, and as a last resort from the app label.
        case R.id.share:
            String nowPlaying = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, title);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isUrlShareable()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(share);
            return true;
        }
    }

    /**
     * Pins or removes the share item, and keeps the refresh item only when needRefreshAction is
     * set, starting any spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                beginRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This screen's own items are tried first; the superclass handles anything they do not
     * consume.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handledOptionsMenuItem(item.getItemId())
                || super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch color of -1 means there is none, so the controls keep their background; the text
     * color is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    // A text color of -1 means the color is taken from the toolbar theme.
    private void applyThemeColors(int textColor) {
        // The active color is the given text color, or else the toolbar theme's primary text
        // color; if the theme has none, the previous active color stays. The inactive color is the
        // theme's secondary text color, or the active color when there is no theme.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeStyle(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int userPrefTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (userPrefTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeStyle(this, userPrefTheme), activeColor);
        }
        // The playback controls and time labels get the active color; the shuffle and repeat
        // indicators start dimmed until updateModeIcons tints them.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(activeColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(activeColor);
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) text.setTextColor(activeColor);
    }
}
