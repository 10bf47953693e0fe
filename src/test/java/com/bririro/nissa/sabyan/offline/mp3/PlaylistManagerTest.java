/*
 * Runs each of the three screens against a local HTTP server that serves an M3U list, while the
 * RemoteEntry shadow appends a PLAYLIST entry pointing at that server to every track array. The
 * tests drive screens through Host with the refresh menu item, stop and restart, and direct
 * manager intents. They then check the rows shown, the JSON playlist saved in the app's files
 * folder, whether the action-bar progress is visible, and the statuses of ERROR broadcasts. The
 * test thread and the server's handler thread share m3u, hold and entered. Two tests call
 * Playlist.PlaylistExpander and PlaylistFile directly, for M3U parsing and for a save and load
 * round trip.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Expandable playlists: each screen hands its list, which holds a PLAYLIST entry (a remote M3U file), to its
 * playlist manager, which loads, expands, saves and cancels, and the screen shows what the manager broadcasts.
 * The shipped track arrays hold no PLAYLIST entry, so {@link RemoteEntry} adds one to each screen's arrays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.RemoteEntry.class)
public class PlaylistManagerTest {
    /**
     * Each name is the prefix of the screen's "_track_" arrays, its "_playlist.json" file, its
     * "_PlaylistManager" class and its intent actions, so every loop below runs the same checks on
     * all three screens.
     */
    private static final String[] SCREENS = {"Audio320807", "Audio320816", "Audio320832"};
    /**
     * Prefix of the manager's extras; FILENAME and STATUS are appended to it.
     */
    private static final String EXTRA = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.";
    /**
     * The list is served at base + "lists/list.m3u", so "/a.mp3" resolves to base + "a.mp3" and
     * "b.mp3" to base + "lists/b.mp3". The blank line and "# note" give no track. Replacing the
     * entry at index 3 then yields First remote at 3 and Second remote at 4.
     */
    private static final String LIST_A = "#EXTM3U\n#EXTINF:12,First remote\n/a.mp3\n\n# note\n"
            + "#EXTINF:5,Second remote\nb.mp3\n";
    /**
     * One track only, so after re-expansion index 3 holds Third remote and there is no index 4
     * from the remote list.
     */
    private static final String LIST_B = "#EXTM3U\n#EXTINF:7,Third remote\nc.mp3\n";

    /** The device's resources with one more entry in each screen's track arrays: the remote list at url. */
    @Implements(Resources.class)
    public static class RemoteEntry extends ShadowResources {
        /**
         * Set in setUp before any screen reads its arrays and cleared in tearDown; while null,
         * every array comes back as shipped.
         */
        static String url;
        @RealObject Resources res;

        @Implementation
        protected String[] getStringArray(int id) {
            // The @Direct reflector calls the real Resources.getStringArray, so this shadow does
            // not call itself.
            String[] shipped = reflector(ShippedArrays.class, res).getStringArray(id);
            String name = res.getResourceEntryName(id);
            // Only arrays whose entry name contains "_track_" get the extra slot; all others pass
            // through unchanged.
            if (url == null || !name.contains("_track_")) {
                return shipped;
            }
            // The copy is one longer and the suffix picks the last value. With three shipped
            // tracks, "_files" gets url at index 3, "_types" gets PLAYLIST and "_titles" gets
            // "Remote list". Any other track array, such as descriptions, gets the fixed sentence.
            String[] out = Arrays.copyOf(shipped, shipped.length + 1);
            out[shipped.length] = name.endsWith("_files") ? url : name.endsWith("_types") ? "PLAYLIST"
                    : name.endsWith("_titles") ? "Remote list" : "Tracks listed by a server";
            return out;
        }
    }

    @ForType(Resources.class)
    interface ShippedArrays {
        @Direct
        String[] getStringArray(int id);
    }

    private HttpServer server;
    /**
     * Server root URL with a trailing slash, so paths append directly.
     */
    private String base;
    /** What the server answers for the list; null answers 404. */
    private volatile String m3u = LIST_A;
    /** When set, the server holds the answer until it opens; entered opens when a request waits. */
    private volatile CountDownLatch hold;
    /**
     * Counted down by the handler just before it waits on hold, so the test knows a request is in
     * flight.
     */
    private volatile CountDownLatch entered;
    private Host host;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the real one is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The wait is bounded at 10 seconds so a test that never opens hold cannot hang
                // the handler for good.
                if (hold != null) {
                    entered.countDown();
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so the client is not left without
                // a response.
                Thread.currentThread().interrupt();
            }
            // Read once so the status code and body agree even if the test changes m3u during the
            // answer.
            String text = m3u;
            byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends a 404 with no body; a 200 sends the exact byte count.
            exchange.sendResponseHeaders(text == null ? 404 : 200, text == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The list sits under /lists/ so relative and root-absolute entries resolve to different
        // folders.
        RemoteEntry.url = base + "lists/list.m3u";
        host = new Host();
    }

    @After
    public void tearDown() {
        RemoteEntry.url = null;
        server.stop(0);
    }

    @Test
    public void expandingReplacesTheEntryByItsTracksShowsAndSavesThem() throws Exception {
        for (String screen : SCREENS) {
            // No saved playlist yet: the load answers PLAYLIST_NOT_LOADED and the screen asks for an expansion.
            Activity activity = host.launch(screen).get();
            assertTrue(Host.describe(activity), Host.describe(activity).contains("row 4: [Second remote]"));
            assertFalse(progressShown(activity));
            // These files come through the shadow and include the list URL at index 3. Replacing
            // it with the first remote track and appending the second gives the URLs the saved
            // playlist must hold.
            List<String> files = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(
                    activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName()))));
            files.set(3, base + "a.mp3");
            files.add(base + "lists/b.mp3");
            assertEquals(files, urls(saved(screen)));

            // Refresh expands again and shows its progress until the new list is there.
            m3u = LIST_B;
            // The progress must show at once after the click and vanish only after host.run lets
            // the expansion finish.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(progressShown(activity));
            host.run();
            assertFalse(progressShown(activity));
            assertTrue(Host.describe(activity), Host.describe(activity).contains("row 3: [Third remote]"));
            assertEquals(base + "lists/c.mp3", saved(screen).getItem(3).url);
            // Restored so the next screen starts from the same list.
            m3u = LIST_A;
        }
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        for (String screen : SCREENS) {
            ActivityController<Activity> screenController = host.launch(screen);
            // Changed before any reload, so a Third remote row would prove the screen expanded
            // instead of loading the file.
            m3u = LIST_B;
            // onStop saves the playlist, onRestart loads it back as it is under a day old.
            File file = new File(host.app.getFilesDir(), screen + "_playlist.json");
            // Removing the file written at launch means the one read next must come from onStop;
            // the assertion also proves that launch saved it.
            assertTrue(file.delete());
            screenController.stop();
            host.run();
            assertEquals("Second remote", saved(screen).getItem(4).title);
            screenController.restart().resume();
            host.run();
            String shown = Host.describe(screenController.get());
            assertTrue(shown, shown.contains("row 4: [Second remote]") && !shown.contains("Third remote"));

            // A playlist saved more than a day ago is stale: the screen expands the list again.
            screenController.stop();
            host.run();
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Backdated 25 hours, just past a day, so the restarted screen treats the file as
            // stale.
            json.put("timestampMillis", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            screenController.restart().resume();
            host.run();
            shown = Host.describe(screenController.get());
            assertTrue(shown, shown.contains("row 3: [Third remote]") && !shown.contains("Second remote"));
            m3u = LIST_A;
        }
    }

    @Test
    public void errorsAreBroadcastAndAFailedExpansionHidesTheRefreshProgress() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = host.launch(screen).get();
            // Registered before the failure so the ERROR broadcasts are collected in order.
            List<String> errors = errors(screen);
            // Makes the server answer 404, so the refresh fails.
            m3u = null;
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(progressShown(activity));
            host.run();
            assertFalse(progressShown(activity));
            // A failed expansion keeps the rows that were already shown.
            assertTrue(Host.describe(activity).contains("row 4: [Second remote]"));

            // A load or save without a file name.
            activity.startService(intent(screen, "LOAD", ""));
            activity.startService(intent(screen, "SAVE", ""));
            host.run();
            assertEquals(Arrays.asList("ERROR_EXPANDING", "ERROR_LOADING", "ERROR_SAVING"), errors);
            assertTrue(Host.describe(activity).contains("row 4: [Second remote]"));
            m3u = LIST_A;
        }
    }

    @Test
    public void cancelStopsTheRunningExpansionAndTheWorkQueuedBehindIt() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = host.launch(screen).get();
            List<String> errors = errors(screen);
            hold = new CountDownLatch(1);
            entered = new CountDownLatch(1);
            m3u = LIST_B;
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // The refresh intent is taken from the started-service queue instead of being run, so
            // the test can feed it to a manager it controls.
            Intent expand = shadowOf(host.app).getNextStartedService();
            IntentService manager = (IntentService) Robolectric.buildService(
                    Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                            .asSubclass(IntentService.class)).create().get();
            // The handler blocks on hold, and entered proves the expansion is mid-request before
            // more work is queued.
            manager.onStartCommand(expand, 0, 1);
            assertTrue(entered.await(10, TimeUnit.SECONDS));
            // Queued behind the blocked expansion: a load, a second expansion, then CANCEL. The
            // expected statuses show the running and both queued requests cancelled.
            manager.onStartCommand(intent(screen, "LOAD", screen + "_playlist.json"), 0, 2);
            manager.onStartCommand(expand, 0, 3);
            manager.onStartCommand(intent(screen, "CANCEL", null), 0, 4);
            // The request is released only after CANCEL has arrived, so the cancel must act on
            // work that is still running.
            hold.countDown();
            // mServiceLooper is the IntentService worker looper; idling it runs the queued work,
            // and idling the main looper delivers the broadcasts.
            shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            ShadowLooper.idleMainLooper();
            manager.onDestroy();

            assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
            // Neither the screen nor the saved file picks up LIST_B.
            assertTrue(Host.describe(activity).contains("row 4: [Second remote]"));
            assertEquals("Second remote", saved(screen).getItem(4).title);
            hold = null;
            m3u = LIST_A;
        }
    }

    /** Rotated while a bundled track's info is on its way: the new screen shows its saved list and the info. */
    @Test
    @Config(shadows = TrackInfoTest.ManagedDialogs.class)
    public void aScreenRotatedDuringTrackInfoShowsItsListAndTheInfo() throws Exception {
        for (String screen : SCREENS) {
            ActivityController<Activity> controller = host.launch(screen);
            // Row 1 is a bundled track; the screen is recreated while its info request is
            // outstanding.
            TrackInfoTest.select(controller.get(), 1);
            controller.recreate();
            host.run();
            Activity activity = controller.get();
            assertTrue(Host.describe(activity), Host.describe(activity).contains("row 4: [Second remote]"));
            // Waits until the newest dialog has its title view and is showing.
            TrackInfoTest.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                    && ShadowDialog.getLatestDialog().isShowing());
            // The info shown belongs to row 1 of the recreated screen.
            assertEquals(TrackInfoTest.rowText(activity, 1, R.id.row_title),
                    TrackInfoTest.shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }

    @Test
    public void m3uEntriesBecomeTracksInPlaceOfTheirEntry() throws Exception {
        // The list mixes a title containing a comma, a URL padded with spaces, an entry without
        // EXTINF, and a parent-relative path.
        File list = new File(host.app.getFilesDir(), "lists/mix.m3u");
        assertTrue(list.getParentFile().mkdirs());
        Files.write(list.toPath(), ("#EXTM3U\n\n#EXTINF:-1,Radio, live\n  http://127.0.0.1:1/live  \n# a comment\n"
                + "sub/two.mp3\n#EXTINF:30,Three\n../three.mp3\n").getBytes(StandardCharsets.UTF_8));
        // A file: URI, so relative entries resolve against the list's folder.
        String url = list.toURI().toString();
        Playlist playlist = new Playlist.PlaylistExpander("owner", "dir").expand(
                new String[] {"a.mp3", url, "http://127.0.0.1:1/stream"}, new String[] {"A", "List", "S"},
                new String[] {"da", "dl", "ds"}, new String[] {"ASSET", "PLAYLIST", "LIVE_STREAM"}).build();
        // The PLAYLIST entry becomes three URL tracks in its place with null descriptions. The
        // title keeps everything after the first comma, the spaces are trimmed, an entry without
        // EXTINF has a null title, and "../three.mp3" resolves up out of lists/. The other entries
        // keep their own type and description.
        assertEquals(Arrays.asList("a.mp3|A|da|ASSET", "http://127.0.0.1:1/live|Radio, live|null|URL",
                        url.replace("mix.m3u", "sub/two.mp3") + "|null|null|URL",
                        url.replace("lists/mix.m3u", "three.mp3") + "|Three|null|URL",
                        "http://127.0.0.1:1/stream|S|ds|LIVE_STREAM"),
                tracks(playlist));
        assertEquals(0, playlist.getCurrentIndex());

        // An entry that cannot be read fails the whole expansion; an empty list has no current track.
        assertNull(new Playlist.PlaylistExpander("owner", "dir").expand(new String[] {url + ".gone"},
                new String[] {"L"}, new String[] {"d"}, new String[] {"PLAYLIST"}).build());
        assertEquals(-1, new Playlist.PlaylistExpander(host.app).build().getCurrentIndex());
    }

    @Test
    public void aSavedPlaylistLoadsBackAsItWas() throws Exception {
        // Non-ASCII characters and null titles and descriptions check that encoding and nulls
        // survive the round trip.
        Playlist playlist = new Playlist.PlaylistExpander("owner", "dir").expand(new String[] {"a.mp3", "http://127.0.0.1:1/ü"},
                new String[] {"Ä title", null}, new String[] {null, "d"}, new String[] {"ASSET", "URL"}).build();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.author = "Ann";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(host.app, "p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "p.json");
        Playlist loaded = file.build(host.app);
        assertEquals(describe(playlist), describe(loaded));
        // The saved time must lie between just before the save and now.
        assertTrue(file.timestampMillis >= before && file.timestampMillis <= System.currentTimeMillis());

        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(host.app, "none.json"));
        // A lone "{" is invalid JSON; the load must throw and leave hasError set.
        Files.write(new File(host.app.getFilesDir(), "bad.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        assertThrows(IOException.class, () -> bad.load(host.app, "bad.json"));
        assertTrue(bad.hasError());
    }

    private static String describe(Playlist p) {
        // Joins every compared field into one string, so a single assertEquals shows every
        // difference.
        return p.id + " " + p.assetDir + " " + p.shuffleMode + " " + p.repeatMode + " " + p.getCurrentIndex() + " "
                + p.playerState + " " + p.author + " " + tracks(p);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Null fields print as "null", as the expected strings above assume.
            out.add(item.url + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return out;
    }

    private static List<String> urls(Playlist playlist) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Uses getTrackUrl, the form the screen's expected file list is compared against.
            out.add(playlist.getTrackUrl(i));
        }
        return out;
    }

    private Playlist saved(String screen) throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Throws if the screen never saved its file.
        file.load(host.app, screen + "_playlist.json");
        return file.build(host.app);
    }

    /** A manager intent built the way the screens build theirs. */
    private Intent intent(String screen, String action, String filename) throws ClassNotFoundException {
        Intent intent = new Intent("com.bririro.nissa.sabyan.offline.mp3." + screen + ".PlaylistManager.action." + action,
                null, host.app, Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager"));
        // A null name omits the FILENAME extra, as CANCEL needs; an empty string is still sent.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** The statuses of the manager's ERROR broadcasts, in order. */
    private List<String> errors(String screen) {
        List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.bririro.nissa.sabyan.offline.mp3." + screen + ".PlaylistManager.broadcast.ERROR");
        // Intents that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        // The list fills as broadcasts arrive, so callers keep it and check it later.
        return statuses;
    }

    /** Whether the refresh item's progress shows in the screen's action bar. */
    private static boolean progressShown(Activity activity) {
        return progressShown(activity.getWindow().getDecorView());
    }

    /**
     * Searches the window depth-first for a visible ProgressBar.
     */
    private static boolean progressShown(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (progressShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        // Only the exact ProgressBar class counts, and isShown also requires every ancestor to be
        // visible.
        return view.getClass() == ProgressBar.class && view.isShown();
    }
}
