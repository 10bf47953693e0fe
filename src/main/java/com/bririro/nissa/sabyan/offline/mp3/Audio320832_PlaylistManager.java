/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent's action string. Each job records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so static query methods can
 * read the last status from any context. Each job ends by sending a local broadcast carrying the
 * filename, the playlist id or the status. A successful load or expand stores its result in a
 * static field, which later expand and save jobs read, so an expand needs an earlier successful
 * load. A cancel intent is handled in onStartCommand before queueing, where it sets a flag and
 * cancels the current loader or expander, then stops the service.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is intended to load a new Playlist in a background thread.
 */
public class Audio320832_PlaylistManager extends IntentService {

    /**
     * An action which specifies to load a Playlist in the background.
     */
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    /**
     * An action which specifies to expand files in a Playlist in the background.
     */
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    /**
     * An action which specifies to save a Playlist in the background.
     */
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    /**
     * An action which sets a flag to cancel any running action (usually loading or expanding)
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Outcome broadcasts go through the local broadcast manager, so receivers in the same process
     * match on these strings, which are built from the shared prefix.
     */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

    /**
     * The four resource id extras name string-array resources that the expand job reads; a missing
     * extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.STATUS";
    /**
     * Maximum age of a previously loaded Playlist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only the expand job reads this flag, and it saves only when the flag is true and the
     * filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance. A successful load, a successful
     * expand or setLoadedPlaylist writes it. Expand and save jobs and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * creates and uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent sets this flag, and it stays set for the rest of this instance's life,
     * so later load and expand jobs on the instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared preference file
     */
    private static final String PREFS_NAME = "com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager";
    /**
     * Preference field for general Status
     */
    private static final String PREFS_STATUS = "STATUS";
    /**
     * In-memory copy of the last status; broadcasts read this field, while readStatus reads the
     * persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320832_PlaylistManager() {
        super("Audio320832_PlaylistManager");
    }

    /**
     * Create an intent that can be used to start Audio320832_PlaylistManager with the Playlist loading action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. A max age of 0 turns off the staleness check in
        // loadPlaylist, so an existing file is accepted whatever its timestamp.
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio320832_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet. Enum valueOf throws
        // IllegalArgumentException if the stored string matches no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings != null && settings.contains(PREFS_STATUS)
                ? PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())) : status;
    }

    /**
     * One prefix for every action and broadcast string, which keeps them in a single namespace.
     */
    public static String getActionPrefix() {
        return "com.bririro.nissa.sabyan.offline.mp3.Audio320832.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio320832_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * If defined, sets the filename to use and saves the Playlist there.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, which carries the filename only when it is not null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Recreate the loader with the new Playlist whether creating a new file or just saving changes.
        playlistLoader = new Playlist.PlaylistFile(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            // On success the status moves from SAVING to SAVED and a saved broadcast carries the
            // filename. An IOException instead gives ERROR_SAVING and an error broadcast.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the Playlist was saved.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then persists the name synchronously with commit so readStatus sees
     * the new state at once. A null preferences object or editor leaves only the field updated.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
    }

    /**
     * Error broadcasts always carry the current status name, which lets a receiver tell
     * ERROR_LOADING, CANCELLED_EXPANDING and the other failure kinds apart. The filename and id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Accessor for a Playlist -- should only be called once a Playlist is fully loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers outside the
     * service can query it without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If loading of a file was interrupted, cancel the load.
        if (status != PlaylistStatus.SAVING) {
            // During a save the loader is left untouched so the write is not cut off. Otherwise a
            // pending or running load is marked cancelled through its state field.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // The 24-hour default (86,400,000 ms) applies only when the max-age extra is
                // missing; createLoadIntent always supplies 0.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 hours
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Outcomes are checked in order: cancellation first, then a null playlist, which
                // means NOT_FOUND, STALE or ERROR_LOADING. Only a built playlist is stored and
                // announced with its id.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // If not loaded, then status and broadcast errors.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation is detected from the flag, the loader's state, or the state of
                    // an expander left over from an earlier expand on this instance.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // The not-loaded broadcast carries the status set inside loadPlaylist, for
                    // example STALE when the file is older than the max age.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver that calls
                    // getLoadedPlaylist in response sees the new playlist.
                    loadedPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Must call loadPlaylist first.
                Playlist loadedPlaylist = getLoadedPlaylist();
                // Expansion starts from the playlist stored by an earlier load or expand. With
                // none stored, it fails with ERROR_EXPANDING and an error broadcast carrying
                // neither filename nor id.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPlaylist.id;

                // Each id names a string-array resource; all four arrays are read and passed
                // together to the expander.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check, since the empty string does not equal
                // null; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the stored playlist's id and asset directory,
                        // and the description, author, category and artwork are copied onto it
                        // before expanding.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.assetDir);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.category = loadedPlaylist.category;
                            playlistExpander.artwork = loadedPlaylist.artwork;

                            // A cancel that arrives during expand is picked up right after this
                            // call through isCancelled.
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If not expanded, then status and broadcast errors.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);

                // Mark Playlist as expanded
                AudioService.onPlaylistExpanded(loadedPlaylist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // AudioService.onPlaylistExpanded above received the previously stored
                    // playlist, while the stored reference now becomes the newly expanded one.
                    setLoadedPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // If save after expanding and a playlistFile is specified, save the playlist
                // to the specified filename.
                if (saveAfterExpanding) {
                    // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                    // after expand-and-save the persisted status is a save status, not EXPANDED.
                    savePlaylist(playlist, playlistFile);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whichever playlist is currently stored; if none is stored, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling startService
     *
     * @param intent The Intent supplied to startService, as given. This may be null if the service is being restarted after its process has gone away
     * @return The return value indicates what semantics the system should use for the service's current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // job is running on the worker thread. The cancel intent is still passed to super and
        // queued, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the Playlist from the given file unless it is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        // A new loader for each load replaces the field, so onStartCommand and onDestroy always
        // cancel the current one.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            long nowMillis = System.currentTimeMillis();

            // The current time is taken before loading, so a slow load does not add to the
            // computed age.
            playlistLoader.load(this, playlistFile);

            // If canceled, then don't do anything; the caller reports it. A failed load is an error.
            if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: a file stamped 25 hours ago with a 24-hour max gives an age of 90,000,000
            // ms, which exceeds 86,400,000, so the status becomes STALE and no playlist is built.
            // A negative age (a future timestamp) also counts as stale, and a max age of 0 skips
            // the check.
            long playlistAgeMillis = nowMillis - playlistLoader.timestampMillis;

            // Stale data -- needs to be re-fetched.
            if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // Only fresh data is built into a playlist and reported to AudioService.
                playlist = playlistLoader.build(this);
                setStatus(PlaylistStatus.FRESH);

                // Mark Playlist as loaded
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass; a missing file yields NOT_FOUND without a stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
}
