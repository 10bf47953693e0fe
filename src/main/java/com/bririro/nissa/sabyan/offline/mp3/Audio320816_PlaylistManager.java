/*
 * Runs playlist jobs in the background. LOAD reads a stored playlist file. EXPAND builds a fuller
 * playlist from the current one plus four string-array resources. SAVE writes the current playlist
 * to a file. Results go out as local broadcasts and are mirrored in a status kept both in a field
 * and in shared preferences, which the static query methods read from any component. The static
 * currentPlaylist carries a playlist from LOAD to a later EXPAND or SAVE, so those actions need a
 * prior LOAD or setCurrentPlaylist call. CANCEL is caught in onStartCommand and stops work through
 * volatile fields.
 */
package com.bririro.nissa.sabyan.offline.mp3;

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

/**
 * IntentService runs queued intents one at a time on its worker thread, while onStartCommand runs
 * on the main thread. The volatile fields below are how a CANCEL reaches a job already in
 * progress.
 */
public class Audio320816_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. LOAD sets it, EXPAND replaces it with the
     * expanded playlist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the file object of the current load or save so that CANCEL and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by CANCEL and never reset in this instance, so once set, LOAD and EXPAND report
     * their cancelled status.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status. Error and not-loaded broadcasts read its name; setStatus
     * also writes it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320816_PlaylistManager() {
        super("Audio320816_PlaylistManager");
    }

    /**
     * A max age of 0 skips the age check in loadPlaylist, so any readable stored playlist is
     * accepted; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.LOAD",
                null, context, Audio320816_PlaylistManager.class);
        intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Returns null when the stored playlist is older than maxAge (if maxAge > 0) or could not be read
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Published to the field before loading starts so that a CANCEL arriving mid-load can mark
        // this same object cancelled.
        loader = new Playlist.PlaylistFile();
        Playlist.PlaylistFile playlistLoader = loader;
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = currentTimeMillis - loader.timestampMillis;
                    // Example: with maxAge of one day (86,400,000 ms), a file stamped 90,000,000
                    // ms before now is stale. A negative age, meaning a stamp later than now, is
                    // stale too.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // On success the status becomes FRESH and AudioService is told; the caller
                    // then sets currentPlaylist and broadcasts.
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled open returns null and the caller reports it; a failed one is an error.
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load without error leaves the status at LOADING, as set by
                // onHandleIntent; the caller changes it to CANCELLED_LOADING.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file returns null with NOT_FOUND, which the caller sends in its
                // PLAYLIST_NOT_LOADED broadcast.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can query it, even after the
     * service has stopped. It returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager",
                Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : fallback;
    }

    /**
     * Matches the start of the action and broadcast names and the preferences file name used here;
     * the extra keys use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio320816_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename goes straight to ERROR_SAVING and an ERROR broadcast.
     * An IOException is printed and takes the same path. Success broadcasts PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the writer; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is also persisted so that other components can query it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so that receivers can tell which failure happened; the
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these checks reads the persisted status rather than the field, so it works from
     * outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast here stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the writer and is left to finish; otherwise a running or
        // pending load is marked cancelled and a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so an empty or null name goes
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A result is broadcast only if the service, the loader and the expander all
                    // report no cancellation.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            return;
                        }
                        // A null result without cancellation covers STALE, NOT_FOUND and
                        // ERROR_LOADING; the status extra tells which.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a playlist from an earlier LOAD or setCurrentPlaylist, expansion ends
                // with ERROR_EXPANDING and an error broadcast with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    int filesResId = intent.getIntExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; if the save flag is set, savePlaylist then
                    // reports ERROR_SAVING for the missing name.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // Checked before any work starts, so a CANCEL received earlier stops expansion
                    // at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Published to the field so that CANCEL or onDestroy can cancel it
                            // mid-expansion. The description, genre, author and year are copied
                            // from the source playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.assetDir);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.author = playlist.author;
                                playlistExpander.year = playlist.year;
                                // The four arrays come from the resource ids in the intent and are
                                // handed to expand together.
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Checked after expand returns, because a CANCEL may arrive while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the PLAYLIST_EXPANDED broadcast, so receivers get that
                        // first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL is handled in onStartCommand, before the intent is queued
            "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, so it takes effect at once instead of waiting
        // behind the job in progress.
        if (intent != null && "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels any running loader or expander.
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on and queued; CANCEL then does nothing
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
