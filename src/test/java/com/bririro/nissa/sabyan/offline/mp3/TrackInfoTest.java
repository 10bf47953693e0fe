package com.bririro.nissa.sabyan.offline.mp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Track info from a row's context menu on every screen: the tags of a bundled track and of a remote file, the
 * statistics of a live stream (7.html from a loopback server), the fallbacks, the cancel and the rotation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    private static final String[] SCREENS = {"Audio320807", "Audio320816", "Audio320832"};
    /**
     * The fields are read as current 12, status 1, peak 30, maximum 100, unique 15 and bitrate
     * 128; everything after the sixth comma is the song title, commas included.
     */
    private static final String STATS = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,30,100,15,128,Artist - Song, live</body></html>";

    private HttpServer server;
    private final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * These are volatile because the server's handler threads read them while the test thread
     * changes them.
     */
    private volatile int pageStatus = 200;
    private volatile String page = STATS;
    /**
     * A count of 0 lets every request through; a test puts in a count of 1 to hold a page until it
     * counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void serve() throws Exception {
        serve(0);
    }

    /** The loopback server on this port (0: any): /7.html is the statistics page of every stream on it. */
    private void serve(int port) throws Exception {
        // serve(port) can bind the same port again, so URLs made before a restart still reach the
        // new server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The handlers run on a thread pool, so a request held at the gate does not block those
        // after it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", exchange -> {
            // The request is counted before the gate, so a test can wait for a held request to
            // arrive.
            pageRequests.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(pageStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // The gate is opened so that held handler threads end before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void bundledTrackShowsTheTagsOfItsFile() throws Exception {
        // Robolectric reads no ID3 tags: the tags that track2.mp3 holds are registered for the descriptor the task
        // opens, known by its offset in the resource package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] albums = {"Playlist One", "Playlist Two", "Playlist Three"};
        for (int i = 0; i < SCREENS.length; i++) {
            Host host = new Host();
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(assetDir(SCREENS[i]) + "/track2.mp3")) {
                DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Sample Ensemble");
                ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, albums[i]);
                ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "2024");
            }
            Activity activity = host.launch(SCREENS[i]).get();
            Dialog info = trackInfo(activity, 1);
            assertEquals(rowText(activity, 1, R.id.row_title), shown(info, R.id.title_text));
            assertEquals("Sample Ensemble", shown(info, R.id.artist_text));
            assertEquals(albums[i], shown(info, R.id.album_text));
            assertEquals("2024", shown(info, R.id.year_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals(rowText(activity, 1, R.id.row_description), shown(info, R.id.description_text));
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // Robolectric's retriever fetches nothing: the tags are registered for the URL it is given.
        String remote = url("/remote.mp3");
        DataSource file = DataSource.toDataSource(remote, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_TITLE, "Take Two");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Loopback Band");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Test Reel");
        for (String screen : SCREENS) {
            Activity activity = launch(screen, new String[] {remote}, "URL").get();
            Dialog info = trackInfo(activity, 0);
            // Only 807 prefers the title tag; the others show the playlist title.
            assertEquals(screen.equals("Audio320807") ? "Take Two" : "Track 0", shown(info, R.id.title_text));
            assertEquals("Loopback Band", shown(info, R.id.artist_text));
            assertEquals("Test Reel", shown(info, R.id.album_text));
            assertNull(shown(info, R.id.year_text));
            assertEquals("About track 0", shown(info, R.id.description_text));
        }
    }

    @Test
    public void liveStreamShowsItsStatisticsAndABadPageIsNotFetchedAgain() throws Exception {
        for (String screen : SCREENS) {
            pageStatus = 200;
            page = STATS;
            pageRequests.set(0);
            Activity activity = launch(screen, new String[] {url("/stream")}, "LIVE_STREAM").get();
            Dialog info = trackInfo(activity, 0);
            // The dialog joins its lines with the platform's line separator.
            String rn = System.lineSeparator();
            assertEquals("Track 0" + rn + rn + "Artist - Song, live", shown(info, R.id.title_text));
            assertEquals("Status: online" + rn + "Current listeners: 12 (15 unique)" + rn + "Peak listeners: 30" + rn
                    + "Maximum listeners: 100" + rn + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
            assertNull(shown(info, R.id.artist_text));
            assertEquals("About track 0", shown(info, R.id.description_text));
            close(info);

            // A 404 marks the stream bad: the first info after it fetches, the second does not,
            // which makes 2 requests in all.
            pageStatus = 404;
            info = trackInfo(activity, 0);
            assertEquals("Track 0", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            close(info);
            info = trackInfo(activity, 0);
            assertEquals("Track 0", shown(info, R.id.title_text));
            assertEquals(2, pageRequests.get());
        }
    }

    @Test
    public void missingAssetNothingPendingAndCancel() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = launch(screen, new String[] {"missing.mp3", url("/stream")}, "ASSET", "LIVE_STREAM").get();
            // An asset that cannot be opened: the dialog with the playlist's title and description only.
            Dialog info = trackInfo(activity, 0);
            assertEquals("Track 0", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.artist_text));
            assertEquals("About track 0", shown(info, R.id.description_text));
            close(info);

            // The spinner with nothing pending closes with a message.
            ShadowToast.reset();
            activity.showDialog(3);
            Dialog idle = ShadowDialog.getLatestDialog();
            await(() -> ShadowToast.getLatestToast() != null);
            assertFalse(idle.isShowing());
            assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());

            // Cancelling the spinner while the page is on its way: no dialog follows.
            gate = new CountDownLatch(1);
            pageRequests.set(0);
            select(activity, 1);
            Dialog spinner = ShadowDialog.getLatestDialog();
            await(() -> pageRequests.get() == 1);
            close(spinner);
            gate.countDown();
            // Tasks run one after another: once this one runs, the cancelled fetch has ended and posted its end.
            CountDownLatch ended = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
            assertTrue(ended.await(10, TimeUnit.SECONDS));
            // The end posted by the fetch runs on the main looper and must show no dialog.
            ShadowLooper.idleMainLooper();
            assertSame(spinner, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void dialogSurvivesRotation() throws Exception {
        for (String screen : SCREENS) {
            pageRequests.set(0);
            ActivityController<Activity> controller = launch(screen, new String[] {url("/stream")}, "LIVE_STREAM");
            Dialog info = trackInfo(controller.get(), 0);
            String title = shown(info, R.id.title_text);
            String stats = shown(info, R.id.shoutcast_text);
            // The info dialog is a managed dialog, so it comes back after recreation; this relies
            // on the ManagedDialogs shadow.
            controller.recreate();
            ShadowLooper.idleMainLooper();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored != info && restored.isShowing());
            assertEquals(title, shown(restored, R.id.title_text));
            assertEquals(stats, shown(restored, R.id.shoutcast_text));
            assertEquals("About track 0", shown(restored, R.id.description_text));
            close(restored);

            // Rotated while the page is on its way: the new screen asks again and shows the dialog.
            gate = new CountDownLatch(1);
            select(controller.get(), 0);
            // Two requests means the first info plus the fetch now held at the gate.
            await(() -> pageRequests.get() == 2);
            controller.recreate();
            gate.countDown();
            Dialog spinner = ShadowDialog.getLatestDialog();
            await(() -> ShadowDialog.getLatestDialog() != spinner && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(title, shown(ShadowDialog.getLatestDialog(), R.id.title_text));
            // The third request is made by the recreated screen, which asks again.
            assertEquals(3, pageRequests.get());
        }
    }

    @Test
    public void statisticsLineAndBadStreamMemory() throws Exception {
        TrackResult result = MetadataFetchTask.parse(STATS);
        assertEquals(1, result.status);
        assertEquals(12, result.currentListeners);
        assertEquals(15, result.uniqueListeners);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
        // A title that is empty after the sixth comma gives an empty title, not null.
        assertEquals("", MetadataFetchTask.parse("<body>0,0,0,32,0,64,</body>").getSongTitle());
        // Six fields with no title part give null.
        assertNull(MetadataFetchTask.parse("<body>12,1,30,100,15,128</body>"));
        assertNull(MetadataFetchTask.parse("<html><body>Not found</body></html>"));
        // A field that is not a number, with no body around the line, gives null.
        assertNull(MetadataFetchTask.parse("12,1,30,100,fifteen,128,Song"));

        // A network failure (-2) leaves the stream to be fetched again; a page that is no statistics line (-1)
        // marks it bad, as a missing page (-3) does in the test above.
        int port = server.getAddress().getPort();
        Activity activity = launch("Audio320807", new String[] {url("/stream")}, "LIVE_STREAM").get();
        // With the server stopped, the fetch fails on the network and adds no request to the
        // count.
        server.stop(0);
        assertNull(stats(activity));
        serve(port);
        assertTrue(stats(activity).endsWith("Bitrate: 128 kbps"));
        page = "<html><body>Not found</body></html>";
        assertNull(stats(activity));
        // After the bad page, the stream is not fetched again, so the count stays at one for the
        // good page plus one for the bad one.
        assertNull(stats(activity));
        assertEquals(2, pageRequests.get());
    }

    /** The statistics block that Track info shows for the stream in row 0; the dialog is closed again. */
    private static String stats(Activity activity) throws InterruptedException {
        Dialog info = trackInfo(activity, 0);
        assertTrue(shown(info, R.id.title_text).startsWith("Track 0"));
        close(info);
        // The section is read after closing; the dialog's views still hold their text.
        return shown(info, R.id.shoutcast_text);
    }

    private static String assetDir(String screen) {
        return screen + "/playlist_801941_622955_" + screen.substring(5);
    }

    /**
     * Starts the screen while the service holds a playlist of that screen (same id and asset folder) with these
     * tracks, as after an earlier session: the screen takes the service's playlist when it binds.
     */
    private static ActivityController<Activity> launch(String screen, String[] urls, String... types) throws Exception {
        Host host = new Host();
        String[] titles = new String[urls.length];
        String[] descriptions = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
        }
        // The id prefix must equal the screen's package, or the screen does not adopt the
        // playlist.
        host.audio.setPlaylist(new Playlist.PlaylistExpander(Host.class.getPackage().getName() + "." + screen,
                assetDir(screen)).expand(urls, titles, descriptions, types).build());
        return host.launch(screen);
    }

    private static View row(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    static String rowText(Activity activity, int index, int id) {
        return ((TextView) row(activity, index).findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    static void select(Activity activity, int index) {
        assertTrue(row(activity, index).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The menu's list holds MenuItems, which are matched by title.
            if ("Track info".equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no Track info entry");
    }

    /** Asks for the row's track info and waits for the info dialog that replaces the spinner. */
    private static Dialog trackInfo(Activity activity, int index) throws InterruptedException {
        select(activity, index);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The wait ends only when a different dialog than the spinner is showing.
        await(() -> ShadowDialog.getLatestDialog() != spinner && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(spinner.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog section, or null when the section is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Closes the dialog as the back key does. */
    private static void close(Dialog dialog) {
        // cancel runs the dialog's cancel handling, as the back key does; dismiss would not.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds; each round idles the main looper so results posted from
        // background threads get delivered.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Lets the platform's managed dialogs run: Robolectric's own showDialog prepares a dialog only when it creates
     * it, its removeDialog does not dismiss, and its dialogs are not saved and restored with the activity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls the real Activity method and so bypasses this shadow, which would
            // otherwise call itself.
            return reflector(Platform.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Platform.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
