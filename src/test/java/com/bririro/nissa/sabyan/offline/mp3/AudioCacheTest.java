/*
 * Tests the download cache end to end against a loopback HTTP server that serves fixed bytes,
 * while a local receiver records every AudioCache and FileDownloader broadcast in order. Most
 * tests start AudioCacheService with an action intent and then let Host run what follows. They
 * assert on the broadcasts, the map, the files on disk and the download notification. The tests
 * share the lists heard and intents, the request counter hits and the release latch. setUp and
 * tearDown clear the static map registry, so no test sees another test's maps.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The download cache: AudioCacheService's DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE jobs through its intents and
 * binder, the cancel of a running download, a download that ends after a switch of cache file, a screen's binding,
 * and the rules of the map and the downloader. Files come from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name is P plus a suffix, and name() strips P again to build readable
     * names.
     */
    private static final String P = "com.bririro.nissa.sabyan.offline.mp3.";
    /**
     * SHARED is the file the service switches to; OLD is the screen's older per-screen file, which
     * is merged into SHARED once.
     */
    private static final String SHARED = "audio_cache.dat", OLD = "Audio320807_cache.dat";
    /**
     * 100 000 bytes served as song.mp3 and as each half of slow.mp3; downloaded files are compared
     * byte for byte with it.
     */
    private static final byte[] SONG = new byte[100_000];

    static {
        // Gives the body a known content for assertArrayEquals to match.
        Arrays.fill(SONG, (byte) 7);
    }

    /**
     * Readable broadcast names in arrival order; intents keeps the same broadcasts at the same
     * indices, so their extras can be read.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /**
     * Requests the server received, so a test can prove that a second download did not fetch
     * again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds back the second half of slow.mp3 until counted down; counted down once per test at
     * most.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws IOException {
        // Clears first as well, so maps registered by an earlier test class do not leak in.
        forgetMaps();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // listen registers its receiver on host.app, so Host must exist before it.
        host = new Host();
        listen();
    }

    @After
    public void tearDown() {
        // Lets a handler blocked on slow.mp3 finish at once instead of waiting out its ten
        // seconds, before the server stops.
        release.countDown();
        server.stop(0);
        forgetMaps();
    }

    /** The registry of maps is static, so it outlives a test: drop the files these tests use. */
    private static void forgetMaps() {
        // a.dat and b.dat are the files of the switch test.
        for (String name : new String[] {SHARED, OLD, "a.dat", "b.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /** song.mp3 is audio; page.mp3 is an HTML page; slow.mp3 sends half, then waits for the test's release. */
    private void serve(HttpExchange exchange) throws IOException {
        // Counted before the path is looked at, so page and slow requests count too.
        hits.incrementAndGet();
        String name = exchange.getRequestURI().getPath();
        boolean page = name.equals("/page.mp3"), slow = name.equals("/slow.mp3");
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
        // The page declares 13 bytes, the length of "<html></html>". slow.mp3 declares 200 000
        // bytes but sends only 100 000 before waiting, so the client keeps reading a body that is
        // not finished.
        exchange.sendResponseHeaders(200, page ? 13 : slow ? 2L * SONG.length : SONG.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page ? "<html></html>".getBytes() : SONG);
            if (slow) {
                // Pushes the first half to the client now, so its progress can be seen while the
                // handler waits.
                out.flush();
                // On timeout the wait simply ends, and the second half is still written.
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a cancelled download)
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Records the AudioCache and FileDownloader broadcasts as "AudioCache DOWNLOADED", "status READY" and so on. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        // Each event name is registered under both prefixes: ten events, twenty actions.
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                "LOADED", "CANCELLED", "STATUS_CHANGE", "PROGRESS"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
            filter.addAction(P + "FileDownloader.broadcast." + event);
        }
        // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(name(intent));
                intents.add(intent);
            }
        }, filter);
    }

    /** Starts AudioCacheService with one of its actions, as the screens' menus do, and runs what follows. */
    private void start(String action, String extra, String value) {
        // An explicit intent, for example action P + "AudioCache.action.DOWNLOAD" aimed at
        // AudioCacheService.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        // The extra is added whenever a value is passed, even "", which is how the test sends a
        // request with an empty URL.
        host.app.startService(extra == null ? intent : intent.putExtra(P + "extra." + extra, value));
        host.run();
    }

    private static String name(Intent intent) {
        // For example P + "FileDownloader.broadcast.DOWNLOADED" becomes "FileDownloader
        // DOWNLOADED".
        String action = intent.getAction().substring(P.length()).replace(".broadcast.", " ");
        // A status change is named after its STATUS extra, as in "status READY".
        return action.equals("AudioCache STATUS_CHANGE") ? "status " + intent.getStringExtra(P + "extra.STATUS") : action;
    }

    /** The latest broadcast of this name. */
    private Intent last(String event) {
        // The loop has no lower bound: if no broadcast has the name, the index reaches -1, get
        // throws and the test fails.
        for (int i = intents.size() - 1; ; i--) {
            if (name(intents.get(i)).equals(event)) {
                return intents.get(i);
            }
        }
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric returns the notification posted under this id, or null, so assertNull proves
        // that no download notification is left.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** Runs the main looper until the condition holds, for work on real background threads (bounded). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 5 ms and fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs queued main-thread work, so broadcasts sent from background threads reach the
            // receiver.
            ShadowLooper.idleMainLooper();
        }
    }

    private AudioCacheMap readMap(String filename) throws IOException {
        // Parses a file that the service wrote into the app's files directory, without touching
        // the registry.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = new FileInputStream(host.app.getFileStreamPath(filename))) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadFetchesIntoTheCacheOnce() throws IOException {
        String url = url("song.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        String path = host.cache.getCachePath(url);
        // The file is named after the URL's last segment, inside the map's directory.
        assertEquals(new File(new AudioCacheMap(null).getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getCacheItem(url).state);
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("AudioCache DOWNLOADING", "AudioCache DOWNLOADED")));
        assertEquals(path, last("AudioCache DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertNull(notification());

        heard.clear();
        start("DOWNLOAD", "FROM_URI", url);
        // The second request hears exactly these two broadcasts, and hits stays at 1 below.
        assertEquals(Arrays.asList("status READY", "AudioCache ALREADY_IN_CACHE"), heard);
        assertEquals(1, hits.get());
        assertNull(notification());

        // A request without a URL downloads nothing and leaves no notification either.
        start("DOWNLOAD", "FROM_URI", "");
        assertNull(notification());
    }

    @Test
    public void downloadOfAPageOrOfAnUnreachableUrlEndsInError() throws IOException {
        String page = url("page.mp3"), gone;
        // The socket is closed when this block ends, so a connection to its port is expected to be
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            gone = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        }
        // Both the HTML page, served as text/html, and the refused URL must end in ERROR and leave
        // no file.
        for (String url : new String[] {page, gone}) {
            heard.clear();
            start("DOWNLOAD", "FROM_URI", url);
            assertTrue(heard.toString(), heard.contains("AudioCache ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, host.cache.getCacheItem(url).state);
            assertFalse(host.cache.isInCache(url));
            assertFalse(new File(host.cache.getCachePath(url)).exists());
        }
        // The last ERROR comes from the unreachable URL, because the loop handles it second.
        assertTrue(last("AudioCache ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        assertNull(notification());
    }

    /** Host.run() would wait for the download, so the FileDownloader gets its intents here while it runs. */
    @Test
    public void runningDownloadShowsProgressAndCancelEndsIt() throws InterruptedException {
        String url = url("slow.mp3");
        // download only queues the FileDownloader start; the test takes that intent and delivers
        // it to a downloader it built itself.
        host.cache.download(url, false, false, null);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // 64 KiB is 65 536 bytes, within the 100 000 the server sends before it waits, so the
        // progress can reach it while the rest is held back.
        await(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) >= 64 * 1024);
        assertEquals(CacheItem.CacheState.DOWNLOADING, host.cache.getCacheItem(url).state);

        host.cache.cancelDownload(url);
        // The cancel produces another start of the downloader, delivered here with start id 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Frees the server's handler once the cancel has been delivered.
        release.countDown();
        await(() -> host.cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertTrue(heard.contains("FileDownloader CANCELLED"));
        assertFalse(new File(host.cache.getCachePath(url)).exists());
        assertFalse(host.cache.isInCache(url));
        assertNull(notification());
        // Shuts down the downloader that the test built.
        downloader.onDestroy();
    }

    @Test
    public void deleteRemovesTheCachedFile() throws InterruptedException {
        String url = url("song.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        String path = host.cache.getCachePath(url);
        start("DELETE", "FROM_URI", url);
        // DELETED comes from background work, so the test waits for it.
        await(() -> heard.contains("AudioCache DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isInCache(url));
        // After a delete the entry stays, back in READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, host.cache.getCacheItem(url).state);
        assertEquals(url, last("AudioCache DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, last("AudioCache DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripTheMapThroughItsFile() throws IOException, InterruptedException {
        // The map must be on SHARED before the download, so the saves below write to that file.
        host.cache.switchCache(SHARED);
        host.run();
        String url = url("song.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        host.cache.setItemProgress(url, 42);  // not a state change: only the explicit save keeps it
        heard.clear();
        start("SAVE_CACHE", null, null);
        // An explicit save hears exactly one SAVED, naming the file it wrote.
        assertEquals(Arrays.asList("AudioCache SAVED"), heard);
        assertEquals(SHARED, last("AudioCache SAVED").getStringExtra(P + "extra.FILENAME"));
        start("LOAD_CACHE", null, null);
        assertEquals("AudioCache LOADED", heard.get(heard.size() - 1));
        assertTrue(host.cache.isInCache(url));

        // The service ends (its last save runs), then the process and the registry; a new service reads the file back.
        String path = host.cache.getCachePath(url);
        host.cache.onDestroy();
        host.run();
        // Clearing the static registry makes the new Host read SHARED from disk instead of reusing
        // the map in memory.
        forgetMaps();
        host = new Host();
        host.cache.switchCache(SHARED);
        host.run();
        CacheItem item = host.cache.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.fileName);
        // The progress survives although it was never a state change, because the explicit save
        // wrote it.
        assertEquals(42, item.progress);

        // A state change made while the saver writes is still unsaved: a save of changes only writes it.
        host.cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class), 0, 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Runs the saver's IntentService looper, read by reflection, so its write happens now,
        // before the state change.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(2);  // the change comes on a later millisecond than the save's start
        host.cache.setItemState(url, CacheItem.CacheState.ERROR);
        ShadowLooper.idleMainLooper();
        // ONLY_IF_CHANGED makes this save depend on the change noted since the last save.
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, readMap(SHARED).getState(url));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        host.cache.switchCache("a.dat");
        host.run();
        String url = url("song.mp3");
        // The download starts while a.dat is the map; the switch to b.dat happens before run lets
        // it finish.
        host.cache.download(url, false, false, null);
        String path = host.cache.getCachePath(url);
        host.cache.switchCache("b.dat");
        host.run();
        assertTrue(heard.contains("AudioCache DOWNLOADED"));
        // The entry was not carried into b.dat's map, yet a.dat's file holds it as downloaded.
        assertFalse(host.cache.hasItem(url));
        AudioCacheMap saved = readMap("a.dat");
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertEquals(path, saved.getPath(url));
        assertTrue(new File(path).exists());
        assertNull(notification());
    }

    /** The screen's binding switches to the shared file, merges its old file once, and syncs flags with the disk. */
    @Test
    public void screenBindingMergesItsOldCacheFileOnceAndSyncs() throws Exception {
        // track1 points at this existing file; track2 points at a path with ".gone" added, which
        // does not exist.
        File kept = new File(host.app.getCacheDir(), "kept.mp3");
        assertTrue(kept.createNewFile());
        AudioCacheMap old = new AudioCacheMap(null);
        for (String key : new String[] {"track1.mp3", "track2.mp3"}) {
            old.setFlag(key, true);
            old.setState(key, CacheItem.CacheState.DOWNLOADED);
        }
        old.setPath("track1.mp3", kept.getPath());
        old.setPath("track2.mp3", kept.getPath() + ".gone");
        writeMap(OLD, old);

        ActivityController<Activity> screen = host.launch("Audio320807");
        File oldFile = host.app.getFileStreamPath(OLD);
        // Deletion of the old file is the sign that the merge has run.
        await(() -> !oldFile.exists());
        assertTrue(host.cache.hasItem("track1.mp3"));
        start("SAVE_CACHE", null, null);
        // After the merge, track2 is still in the saved map; only the sync below clears its flag.
        assertTrue(readMap(SHARED).hasItem("track2.mp3"));

        // Back on the screen: the old file is not merged again, and the sync clears the flag of the missing file.
        AudioCacheMap again = new AudioCacheMap(null);
        // A fresh OLD file with track3, which must not be merged because the merge has already
        // happened once.
        again.setFlag("track3.mp3", true);
        writeMap(OLD, again);
        screen.stop();
        screen.start();
        host.run();
        await(() -> !host.cache.isInCache("track2.mp3"));
        assertTrue(host.cache.isInCache("track1.mp3"));
        assertFalse(host.cache.hasItem("track3.mp3"));
        // Because nothing was merged, the new old file is still there.
        assertTrue(oldFile.exists());
        screen.pause().stop().destroy();
    }

    /** A downloaded track plays from its file, which the screen's sync marks PLAYING; another one streams. */
    @Test
    public void downloadedTrackPlaysFromItsFile() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the player is given and reports each as a track of
        // Host.TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        });
        String song = url("song.mp3"), other = url("other.mp3");
        // Two URL tracks; new String[2] holds two nulls for the third column.
        host.audio.setPlaylist(new Playlist.PlaylistExpander(P + "Audio320807", "Audio320807/playlist_801941_622955_320807")
                .expand(new String[] {song, other}, new String[] {"Song", "Other"}, new String[2],
                        new String[] {"URL", "URL"}).build());
        ActivityController<Activity> screen = host.launch("Audio320807");
        start("DOWNLOAD", "FROM_URI", song);
        ViewGroup rows = screen.get().findViewById(R.id.recycler);
        // Row 1 is the track that was never downloaded, so it streams.
        rows.getChildAt(1).performClick();
        host.run();
        assertTrue(host.audio.isStreaming());
        // Row 0 is the downloaded song.
        rows.getChildAt(0).performClick();
        host.run();
        assertFalse(host.audio.isStreaming());
        // The player must get the remote URL first, then the cached file's path rather than the
        // song's URL.
        assertEquals(Arrays.asList(DataSource.toDataSource(other), DataSource.toDataSource(host.cache.getCachePath(song))),
                played);
        screen.stop();
        screen.start();
        host.run();
        // The sync on return marks the file of the track being played as PLAYING.
        await(() -> host.cache.getCacheItem(song).state == CacheItem.CacheState.PLAYING);
        screen.pause().stop().destroy();
    }

    private void writeMap(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Test
    public void cacheMapRules() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        map.listener = (key, state) -> changes.add(key + " " + state);
        // An unknown key gives the one shared empty item, so a caller can compare by reference.
        assertSame(CacheItem.empty(), map.getItem("u"));
        map.setFlag("u", true);
        // A progress change and a repeated state produce no event, so only two changes are heard.
        map.setProgress("v", 3);
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setState("u", CacheItem.CacheState.DOWNLOADED);
        assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADED"), changes);
        CacheItem empty = CacheItem.empty();
        assertTrue(!empty.cached && empty.fileName.isEmpty() && empty.state == CacheItem.CacheState.NONE && empty.progress == 0);

        // Paths: the URL's last segment in the cache directory, numbered while the name is taken on disk or in the map.
        String dir = map.getDirectory();
        new File(dir).mkdirs();
        // The query is dropped, so the name is song.mp3.
        assertEquals(new File(dir, "song.mp3").getPath(), map.buildPath("http://h/a/song.mp3?x=1"));
        assertTrue(new File(dir, "song.mp3").createNewFile());
        // The name is taken on disk, so the path becomes song_1; it is then taken in the map too,
        // so the next path becomes song_2.
        assertEquals(new File(dir, "song_1.mp3").getPath(), map.buildPath("http://h/a/song.mp3"));
        map.setPath("http://h/b/song.mp3", new File(dir, "song_1.mp3").getPath());
        assertEquals(new File(dir, "song_2.mp3").getPath(), map.buildPath("http://h/c/song.mp3"));
        // A URL with no last segment falls back to the name download.
        assertEquals(new File(dir, "download").getPath(), map.buildPath("http://h/"));

        // copyFrom: the other map's entries come in and win over this map's.
        other.setState("u", CacheItem.CacheState.ERROR);
        other.setPath("w", "/w.mp3");
        map.copyFrom(other);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("u"));
        // The other map's entry for u replaces the whole item, so the cached flag set earlier is
        // gone.
        assertFalse(map.isCached("u"));
        assertEquals("/w.mp3", map.getPath("w"));

        // The file format keeps every field; an unknown state is an error.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(bytes);
        AudioCacheMap read = new AudioCacheMap(null);
        read.readFrom(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(3, read.getItem("v").progress);
        assertEquals(CacheItem.CacheState.ERROR, read.getState("u"));
        assertEquals("/w.mp3", read.getPath("w"));
        assertEquals(new File(dir, "song_1.mp3").getPath(), read.getPath("http://h/b/song.mp3"));
        bytes.reset();
        // A hand-built stream whose entry names the state "LOST", which is not a CacheState, so
        // readFrom must throw IOException.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("k");
        out.writeUTF("LOST");
        try {
            read.readFrom(new ByteArrayInputStream(bytes.toByteArray()));
            fail();
        } catch (IOException expected) {
            // unknown state
        }
    }

    /** A cancel ends only requests made before it; an existing target file is not fetched again. */
    @Test
    public void downloaderRules() throws IOException {
        // The target lies in the app's cache directory, outside the map's directory.
        String url = url("song.mp3"), path = new File(host.app.getCacheDir(), "song.mp3").getPath();
        // A cancel stamped 1000 reaches the downloader before requests stamped 1000, 1001 and
        // 1002.
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", 1000L));
        for (long time : new long[] {1000, 1001, 1002}) {
            host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                    .putExtra(P + "extra.TO_PATH", path).putExtra(P + "extra.TIMESTAMP", time));
        }
        host.run();
        // The request stamped 1000 is cancelled, the one stamped 1001 fetches, and the one stamped
        // 1002 finds the file present and reports DOWNLOADED without fetching.
        assertEquals(Arrays.asList("FileDownloader CANCELLED", "FileDownloader DOWNLOADING", "FileDownloader PROGRESS",
                "FileDownloader DOWNLOADED", "FileDownloader DOWNLOADED"), heard);
        assertEquals(1, hits.get());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        Intent progress = last("FileDownloader PROGRESS");
        assertEquals((long) SONG.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The progress carries stamp 1001, the request that did the fetch.
        assertEquals(1001L, progress.getLongExtra(P + "extra.TIMESTAMP", 0));
    }
}
