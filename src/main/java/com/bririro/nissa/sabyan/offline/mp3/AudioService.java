/*
 * Commands arrive as intents in onStartCommand and end in play, pause, stopPlayback or skip;
 * MediaPlayer callbacks then carry a track from preparation to its end. Every state change goes
 * through setState, which copies it into the playlist's playerState and broadcasts it. startTrack
 * builds a fresh MediaPlayer per track and prepares it asynchronously. Its source is the asset,
 * else the downloaded copy the bound AudioCacheService reports, else the url. A PLAY for a
 * playlist not yet held sends that playlist's load intent and waits. onPlaylistLoaded, called from
 * a worker thread, then posts the matching playlist to the main thread to start it.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. It plays the tracks of one Playlist with a MediaPlayer, takes its commands through
 * startService intents, and reports every change through local broadcasts that the screens listen to.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Paused can be reached before preparation ends. Preparing means a start is wanted as soon as
     * onPrepared runs.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PKG = "com.bririro.nissa.sabyan.offline.mp3";
    private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PKG + ".audio.action.STOP";
    private static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PKG + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PKG + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";

    // The live instance, for the playlist managers' static hooks.
    private static volatile AudioService running;

    /** Offset in ms at which the next track starts; reset to 0 once used. */
    public int startPosition;

    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer. Position, duration, seek, looping and resume
     * touch the player only while it is set.
     */
    private boolean prepared;
    /**
     * True for an http, https or rtsp url played without a downloaded copy; false for assets and
     * cached files.
     */
    private boolean streaming;
    /**
     * Taken from each PLAY that carries the extra, kept otherwise, and sent back with every state
     * broadcast.
     */
    private int playerTypeCode;

    // A PLAY that waits for its playlist to be loaded (download-and-play).
    private boolean autoPlay;
    /**
     * The playlist id and track index of the waiting PLAY. Only the latest such PLAY is kept, and
     * playLoadedPlaylist starts it.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    // The download cache, bound as the screens bind it; a track it holds plays from its file.
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the cache service. Until this runs, and after a
            // disconnect, cachedPath finds no copy and tracks play from their url.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that the static hooks can reach this instance.
        running = this;
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy unbinds it.
        bindService(new Intent(PKG + ".AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first so that onPlaylistLoaded stops posting to a destroyed service.
        running = null;
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // The system does not restart the service by itself after its process is killed. Unknown
        // actions fall through and are ignored.
        return START_NOT_STICKY;
    }

    /** Called on a manager's worker thread after a playlist was loaded; starts a PLAY that waited for it. */
    static void onPlaylistLoaded(final Playlist p) {
        // Read once, so the null check and the posted call use the same instance.
        final AudioService service = running;

        if (service != null) {
            // Posted because the caller is a worker thread, while the playback fields are changed
            // on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> service.playLoadedPlaylist(p));
        }
    }

    /** Called on a manager's worker thread with the playlist before expansion; nothing waits for it. */
    static void onPlaylistExpanded(Playlist p) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True once the player is prepared (Playing or Paused), so duration and position are valid.
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Another playlist stops the playback first; the same one, or an equal new instance, keeps playing.
    public void setPlaylist(Playlist p) {
        if (state != PlaybackState.Stopped && (p == null || !p.isSameAs(playlist))) {
            stopPlayback();
        }
        playlist = p;

        // The new playlist takes the current state so that its current row shows it.
        if (p != null) {
            p.playerState = state;
        }
        // Looping follows the new playlist's repeat mode. With no playlist, OFF turns looping off.
        applyLooping();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A track without a title is named by its url, as its row is.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.url;
    }

    // A pending start position wins over the player's position; -1 when not prepared.
    public int getPosition() {
        if (startPosition > 0) {
            return startPosition;
        }
        // -1 tells callers there is no position yet; getDuration follows the same rule.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Before preparation, the seek is kept in startPosition and onPrepared performs it. Only a
        // real seek is broadcast.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            send(intent);
        } else {
            startPosition = ms;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // This does nothing before preparation; onPrepared applies the mode then.
        applyLooping();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // A PLAY for another playlist waits until its manager has loaded it; otherwise the index plays now.
    private void onPlayIntent(Intent intent) {
        // -1 when the intent names no index. play takes that as resume, or play the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without the extra keeps the previous player type.
        playerTypeCode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerTypeCode);

        // Example: a PLAY for playlist "b" while "a" is held stores "b" and the index, then waits
        // for "b" to load. A PLAY for "a", or with no id, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // With no load intent nothing is sent, and the PLAY waits until some other load of
            // that playlist calls onPlaylistLoaded.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Cleared so that a later load of that playlist does not start the failed
                    // PLAY.
                    autoPlay = false;
                    fail("Unable to load the playlist");
                }
            }
        } else {
            play(index);
        }
    }

    private void playLoadedPlaylist(Playlist p) {
        // Only a load whose id matches the waiting PLAY starts it. autoPlay is cleared first, so a
        // repeated load of the same playlist does not restart the track.
        if (autoPlay && p.id != null && p.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(p);
            play(pendingIndex);
        }
    }

    // -1 resumes a paused track, else plays the current item (0 if none). The track in hand resumes or goes on.
    private void play(int index) {
        // Example: index -1 while Paused resumes. Index -1 while Stopped plays the current track,
        // say track 3; with no current track (-1) it plays track 0.
        if (index == -1 && state == PlaybackState.Paused) {
            resume();
            return;
        }

        if (index == -1 && playlist != null) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        if (item == null) {
            fail("No track to play at index " + index);
            return;
        }
        // Set before the start check so the rows show this index even when the same track keeps
        // playing.
        playlist.setCurrentIndex(index);

        // The same track is left alone while Playing or Preparing and resumed while Paused, so a
        // repeated PLAY does not restart it.
        if (state != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // Releasing the old player also clears prepared, so calls made during the new preparation
        // see an unprepared player.
        releasePlayer();
        currentItem = item;
        String cached = cachedPath(item);
        streaming = cached == null && !item.isAsset() && item.url.matches("(?i)(https?|rtsp):.*");
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String dir = playlist.assetDir;
                // Asset urls are relative to the playlist's asset folder: folder "songs" and url
                // "a.mp3" open "songs/a.mp3". A null or empty folder uses the url alone.
                AssetFileDescriptor fd = getAssets().openFd(dir == null || dir.isEmpty() ? item.url : dir + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(cached != null ? cached : item.url);
            }
            // This returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail leaves the service Stopped and broadcasts the error. The return skips setting
            // Preparing.
            fail("Unable to play " + getNowPlayingText());
            return;
        }
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
    }

    // The downloaded copy of a track, when the cache holds it and its file is there; else null.
    private String cachedPath(AudioItem item) {
        AudioCacheService cache = cacheService;
        // Assets, and urls the cache does not hold, never use a downloaded copy.
        if (cache == null || item.isAsset() || !cache.isInCache(item.url)) {
            return null;
        }
        String path = cache.getCachePath(item.url);
        // A cache entry whose file is gone from disk falls back to the url.
        return path != null && new File(path).exists() ? path : null;
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused before it was prepared: onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // A pause while Preparing lets preparation finish, but onPrepared then leaves the player
        // unstarted. Paused and Stopped ignore the call.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        // Clearing the item makes the next play start a new player even for the same track. The
        // now-playing text becomes empty.
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    // Next or previous: a running track is replaced by the new current one; when stopped only the rows refresh.
    private void skip(boolean next) {
        if (playlist == null) {
            return;
        }
        // advance and previous report whether the current index changed.
        boolean moved = next ? playlist.advance(Playlist.AdvanceCause.MANUAL) : playlist.previous();

        // When stopped, the unchanged Stopped state is broadcast again so the rows redraw with the
        // new current index.
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else if (moved) {
            // The new track starts even from Paused, so skipping while paused begins playback.
            startTrack(playlist.getCurrentItem());
        }
        sendTrackChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // prepared is set first because applyLooping checks it.
        applyLooping();

        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // Cleared so the next track starts at 0 and getPosition reads the player again.
        startPosition = 0;

        // A pause during preparation left the state Paused, so the prepared player waits for
        // resume.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    // End of track: advance() keeps the index under ONE_TRACK and returns false at the end of the list.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A COMPLETED advance that moves starts the next track and broadcasts the new index.
        // Otherwise playback stops and the player is released.
        if (playlist != null && playlist.advance(Playlist.AdvanceCause.COMPLETED)) {
            startTrack(playlist.getCurrentItem());
            sendTrackChanged();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        return true;
    }

    // Stopped first, then the message, so that the screens show the message as the title.
    private void fail(String message) {
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void applyLooping() {
        if (prepared) {
            // Under ONE_TRACK the player loops on its own, so onCompletion is not called for that
            // track.
            player.setLooping(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so prepared is false whenever player is null.
        prepared = false;
    }

    private void setState(PlaybackState s) {
        state = s;

        if (playlist != null) {
            // The playlist keeps a copy of the state for AudioListAdapter's current row.
            playlist.playerState = s;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, s.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerTypeCode);
        send(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(intent);
    }

    private void sendTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        // Both callers reach this only with a playlist set.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        send(intent);
    }

    private void send(Intent intent) {
        // A receiver's intent filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
