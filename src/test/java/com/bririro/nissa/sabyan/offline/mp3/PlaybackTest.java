/*
 * Robolectric tests drive the three launcher screens through Host, which serves the screens with
 * real AudioService and AudioCacheService instances and runs started intents after each click,
 * then read the rows, controls, toasts and the service's state. eachScreen repeats one body per
 * screen, each time with a fresh Host and cleared mode preferences, and tears down the opened
 * screens and the audio service afterwards. Tests that need one screen or no screen build their
 * own Host. The service tests send intents with startService and record LocalBroadcastManager
 * broadcasts, and the playlist tests call Playlist methods directly.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playback on the three screens over AudioService: a row tap, the controls, the shuffle and repeat modes,
 * autoplay and "go to current track"; then the service's states and broadcasts and the play order rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for the preference file name, the extra and broadcast action names, and the screen
     * class names built below.
     */
    private static final String PKG = "com.bririro.nissa.sabyan.offline.mp3";
    /**
     * Order matters: the skip test opens SCREENS[0] as its other screen, or SCREENS[1] when the
     * screen under test is SCREENS[0].
     */
    private static final String[] SCREENS = {"Audio320807", "Audio320816", "Audio320832"};

    /**
     * Replaced for each screen and by the tests that restart; open, click, tapRow and send always
     * use the current one.
     */
    private Host host;
    /**
     * Controllers opened during one eachScreen pass; they are paused, stopped and destroyed before
     * the next screen's Host is built.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    interface Body {
        void run(String screen) throws Exception;
    }

    /** Runs the body once per screen, each with a fresh host and service, closing what it opened. */
    private void eachScreen(Body body) throws Exception {
        // A new Host per screen means a new AudioService, so no playing track or playlist carries
        // over between screens.
        for (String screen : SCREENS) {
            host = new Host();
            // The screens share their mode preferences: each screen starts from none.
            host.app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
            try {
                body.run(screen);
            } catch (AssertionError e) {
                throw new AssertionError(screen + ": " + e.getMessage(), e);
            }
            for (ActivityController<?> c : opened) {
                c.pause().stop().destroy();
            }
            opened.clear();
            // Stops the service of this pass so its player does not outlive the screens just
            // destroyed.
            host.audio.onDestroy();
        }
    }

    private Activity open(String screen) throws Exception {
        // Goes through the manifest's launcher entry; Host.launch already runs the looper and
        // started services before returning.
        ActivityController<Activity> c = host.launch(screen);
        opened.add(c);
        return c.get();
    }

    private void click(Activity a, int id) {
        // host.run() afterwards delivers the intents the click started and the main-looper work
        // they post, so assertions see the updated screen.
        a.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(Activity a, int i) {
        row(a, i).performClick();
        host.run();
    }

    private static View row(Activity a, int i) {
        // The i-th child view of the list, in layout order.
        return ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(i);
    }

    private static String rowText(Activity a, int i, int id) {
        TextView view = row(a, i).findViewById(id);
        // Hidden text counts as empty, so a marker only shows for the rows that display one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The row markers, e.g. "|Playing|" when the second of three rows plays. */
    private static String markers(Activity a) {
        return column(a, R.id.row_state);
    }

    /** This text of the three rows, joined by "|". */
    private static String column(Activity a, int id) {
        StringBuilder out = new StringBuilder();
        // Always reads exactly three rows, so the screen must have at least three laid-out rows.
        for (int i = 0; i < 3; i++) {
            out.append(i > 0 ? "|" : "").append(rowText(a, i, id));
        }
        return out.toString();
    }

    private static String shows(Activity a) {
        // Anything but a visible play button counts as "pause".
        return a.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause";
    }

    private static int icon(Activity a, int id) {
        // The drawable resource id the icon was created from, used to tell the repeat-one icon
        // from the repeat icon.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        // Tapping row 1 gives a 2000 ms track (Host.TRACK_MILLIS), so the total reads "0:02";
        // after 1000 ms on the main looper the elapsed time reads "0:01".
        eachScreen(screen -> {
            Activity a = open(screen);
            tapRow(a, 1);
            assertEquals(rowText(a, 1, R.id.row_title), Host.text(a, R.id.track_title));
            assertEquals("pause", shows(a));
            assertEquals(Host.TRACK_MILLIS, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
            assertEquals("0:02", Host.text(a, R.id.time_total));
            assertEquals("|Playing|", markers(a));
            host.idleFor(1000);
            assertEquals("0:01", Host.text(a, R.id.time_current));
        });
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() throws Exception {
        eachScreen(screen -> {
            Activity a = open(screen);
            tapRow(a, 0);
            click(a, R.id.pause);
            assertEquals("play", shows(a));
            assertEquals("Paused||", markers(a));
            // While paused the elapsed time blinks: two readings 500 ms apart must differ in
            // visibility, and resuming must leave it visible.
            View time = a.findViewById(R.id.time_current);
            host.idleFor(500);
            int first = time.getVisibility();
            host.idleFor(500);
            assertNotEquals("the elapsed time blinks", first, time.getVisibility());
            click(a, R.id.play);
            assertEquals("pause", shows(a));
            assertEquals(View.VISIBLE, time.getVisibility());
            assertEquals("Playing||", markers(a));

            click(a, R.id.next);
            assertEquals("|Playing|", markers(a));
            assertEquals(rowText(a, 1, R.id.row_title), Host.text(a, R.id.track_title));
            click(a, R.id.prev);
            assertEquals("Playing||", markers(a));

            SeekBar bar = a.findViewById(R.id.seekbar);
            // Calls the seek listener directly with fromUser true, as a drag would; 1500 ms then
            // shows as "0:01" in whole seconds.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
            host.run();
            assertEquals("0:01", Host.text(a, R.id.time_current));
            // At least 1500, since the position may move on once playback continues.
            assertTrue(host.audio.getPosition() >= 1500);

            shadowOf(a).clickMenuItem(R.id.stop);
            host.run();
            assertEquals("play", shows(a));
            assertEquals(a.getString(R.string.no_track), Host.text(a, R.id.track_title));
            assertEquals("Stopped||", markers(a));
        });
    }

    @Test
    public void skipMovesTheSelectionWhileAnotherPlaylistPlays() throws Exception {
        eachScreen(screen -> {
            // Plays row 0 on a different screen's playlist; skipping on this screen then only
            // moves its selection, shown as Stopped, while the service keeps playing the other
            // track.
            Activity other = open(screen.equals(SCREENS[0]) ? SCREENS[1] : SCREENS[0]);
            tapRow(other, 0);
            Activity a = open(screen);
            click(a, R.id.next);
            assertEquals("|Stopped|", markers(a));
            click(a, R.id.prev);
            assertEquals("Stopped||", markers(a));
            assertEquals(rowText(other, 0, R.id.row_title), host.audio.getNowPlayingText());
            assertTrue(host.audio.isPlaying());
        });
    }

    @Test
    public void endOfTrackFollowsTheRepeatAndShuffleModes() throws Exception {
        // The service moves on at the end of a track; the screens only set the mode (see the modes test).
        host = new Host();
        Activity a = open(SCREENS[0]);
        tapRow(a, 2);
        // From OFF one click sets ONE_TRACK; each wait of TRACK_MILLIS + 100 = 2100 ms lets one
        // track end.
        click(a, R.id.indicator_repeat);
        host.idleFor(Host.TRACK_MILLIS + 100);
        assertEquals("ONE_TRACK replays", "||Playing", markers(a));
        click(a, R.id.indicator_repeat);
        host.idleFor(Host.TRACK_MILLIS + 100);
        // A second click sets ALL_TRACKS: the end of the last row wraps to row 0, and the next
        // wait moves on to row 1.
        assertEquals("ALL_TRACKS wraps", "Playing||", markers(a));
        host.idleFor(Host.TRACK_MILLIS + 100);
        assertEquals("|Playing|", markers(a));
        click(a, R.id.indicator_repeat);
        // A third click sets OFF; 4200 ms covers two track ends: row 1 moves on to row 2, and row
        // 2 ends with nothing after it, so playback stops.
        host.idleFor(2 * Host.TRACK_MILLIS + 200);
        assertEquals("OFF stops after the last", "||Stopped", markers(a));
        assertEquals("play", shows(a));
        // Under shuffle the next track is the next row of the shuffled list.
        click(a, R.id.indicator_shuffle);
        tapRow(a, 0);
        host.idleFor(Host.TRACK_MILLIS + 100);
        assertEquals("|Playing|", markers(a));
        assertEquals(rowText(a, 1, R.id.row_title), Host.text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesCycleAndAreKept() throws Exception {
        eachScreen(screen -> {
            Activity a = open(screen);
            tapRow(a, 1);
            AudioItem playing = host.audio.getCurrentItem();

            // Clicks cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, so after click i the mode is
            // values()[(i + 1) % 3]; only ONE_TRACK uses the repeat-one icon.
            String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
            Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
            for (int i = 0; i < 3; i++) {
                click(a, R.id.indicator_repeat);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(modes[(i + 1) % 3], host.audio.getRepeatMode());
                assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                        icon(a, R.id.indicator_repeat));
            }
            click(a, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
            // Turning shuffle on keeps the same current item and keeps it playing, and the rows
            // are redrawn in the playlist's new order.
            assertSame(playing, host.audio.getPlaylist().getCurrentItem());
            assertTrue(host.audio.isPlaying());
            for (int row = 0; row < 3; row++) {
                assertEquals(host.audio.getPlaylist().getItem(row).title, rowText(a, row, R.id.row_title));
            }
            click(a, R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

            // The PopupMenu only supplies an empty Menu for the screen to inflate its options
            // into; the menu callbacks are then called directly.
            Menu menu = new PopupMenu(a, a.findViewById(R.id.play)).getMenu();
            a.onCreateOptionsMenu(menu);
            a.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
            a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
            a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
            a.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

            // Kept in the preferences: a new start hands the modes to the service's playlist.
            host.audio.onDestroy();
            host = new Host();
            open(screen);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        });
    }

    @Test
    public void aStartWithShuffleSavedShowsAShuffledOrder() throws Exception {
        eachScreen(screen -> {
            Activity a = open(screen);
            String listOrder = column(a, R.id.row_title);
            click(a, R.id.indicator_shuffle);
            // A shuffle may keep the order, so a few new starts are allowed.
            String order = listOrder;
            // Restarts until the shown order differs from the list order, at most 30 times, since
            // a shuffle can legitimately keep the order.
            for (int start = 0; start < 30 && order.equals(listOrder); start++) {
                host.audio.onDestroy();
                host = new Host();
                a = open(screen);
                order = column(a, R.id.row_title);
            }
            assertNotEquals(listOrder, order);
            // The first row shown must be the service playlist's first item, so the screen lists
            // the shuffled playlist and not its own order.
            assertEquals(host.audio.getPlaylist().getItem(0).title, rowText(a, 0, R.id.row_title));
        });
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        eachScreen(screen -> {
            // Built directly rather than through the launcher, so the AutoPlayTrack extra with
            // index 2 reaches the screen.
            Class<? extends Activity> type = Class.forName(PKG + "." + screen).asSubclass(Activity.class);
            ActivityController<? extends Activity> c =
                    Robolectric.buildActivity(type, new Intent(host.app, type).putExtra("AutoPlayTrack", 2)).setup();
            opened.add(c);
            host.run();
            assertEquals("||Playing", markers(c.get()));
            assertEquals(rowText(c.get(), 2, R.id.row_title), Host.text(c.get(), R.id.track_title));
        });
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        eachScreen(screen -> {
            Activity a = open(screen);
            shadowOf(a).clickMenuItem(R.id.goto_current_track);
            // Nothing plays at this point, so the menu item only shows the no-current-track toast.
            assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        });
    }

    /**
     * Builds a playlist from the Audio320807 track arrays, read from the given asset directory; a
     * directory with no such files gives tracks that cannot be opened.
     */
    private Playlist playlist(String assetDir) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.assetDir = assetDir;
        expander.playlistId = "test";
        return expander.loadResources(host.app, R.array.Audio320807_track_files, R.array.Audio320807_track_titles,
                R.array.Audio320807_track_descriptions, R.array.Audio320807_track_types).build();
    }

    /**
     * Starts AudioService with a track index extra (-1 where none is meant) and runs everything
     * that follows before returning.
     */
    private void send(String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra(PKG + ".extra.TRACK_INDEX", index));
        host.run();
    }

    @Test
    public void serviceStatesAndBroadcasts() throws Exception {
        host = new Host();
        AudioService audio = host.audio;
        List<String> seen = new ArrayList<>();
        String[] names = {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"};
        String[] extras = {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "TRACK_INDEX", "ERROR_MESSAGE"};
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names) {
            filter.addAction(PKG + ".broadcast." + name);
        }
        // Each broadcast as "NAME value"; "Playing+" when isPlaying() is already true then.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PKG.length() + 11 skips PKG + ".broadcast.", which is 11 characters after the
                // package, leaving the short name; its position in names also selects the matching
                // extras entry.
                int i = Arrays.asList(names).indexOf(intent.getAction().substring(PKG.length() + 11));
                Object value = intent.getExtras().get(PKG + ".extra." + extras[i]);
                // "+" records that isPlaying() is already true when a Playing broadcast arrives.
                seen.add(names[i] + " " + value + ("Playing".equals(value) && audio.isPlaying() ? "+" : ""));
            }
        }, filter);
        Playlist p = playlist("Audio320807/playlist_801941_622955_320807");
        audio.setPlaylist(p);

        // Play row 0, pause, seek to 500 and resume: preparing, the track text, then Playing,
        // Paused, the new position and Playing again.
        send(audio.getPlayAction(), 0);
        send(audio.getPauseAction(), -1);
        audio.seekTo(500);
        send(audio.getPlayAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Morning Dew",
                "STATE_CHANGED Playing+", "STATE_CHANGED Paused", "POSITION_CHANGED 500", "STATE_CHANGED Playing+"), seen);
        assertTrue(audio.getPosition() >= 500);
        assertEquals(AudioService.PlaybackState.Playing, p.playerState);

        seen.clear();
        send(audio.getStopAction(), -1);
        send(audio.getNextAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped",
                "TRACK_CHANGED 1"), seen);
        // After a stop the service reports a duration of -1; next while stopped only moves the
        // track index to 1.
        assertEquals(-1, audio.getDuration());

        seen.clear();
        // Index 9 stops playback and clears the text first; the error text is not checked.
        send(audio.getPlayAction(), 9);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), seen.subList(0, 2));
        assertTrue(seen.get(2).startsWith("ERROR "));

        // Another playlist stops the one playing; a track that can't be opened ends in ERROR and Stopped.
        send(audio.getPlayAction(), 1);
        seen.clear();
        Playlist broken = playlist("nowhere");
        audio.setPlaylist(broken);
        send(audio.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped",
                "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Morning Dew"), seen);
        assertEquals(AudioService.PlaybackState.Stopped, broken.playerState);
    }

    @Test
    public void advanceAndPreviousAtTheEnds() throws Exception {
        host = new Host();
        Playlist p = playlist("any");
        // For OFF, ONE_TRACK, ALL_TRACKS: next at the end, end of track at the end, previous at the start.
        boolean[][] moved = {{false, false, false}, {false, true, false}, {true, true, true}};
        int[][] index = {{2, 2, 0}, {2, 2, 0}, {0, 0, 2}};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            int m = mode.ordinal();
            p.setCurrentIndex(2);
            assertEquals(mode + " next", moved[m][0], p.advance(Playlist.AdvanceCause.MANUAL));
            assertEquals(mode + " next", index[m][0], p.getCurrentIndex());
            p.setCurrentIndex(2);
            assertEquals(mode + " completed", moved[m][1], p.advance(Playlist.AdvanceCause.COMPLETED));
            assertEquals(mode + " completed", index[m][1], p.getCurrentIndex());
            p.setCurrentIndex(0);
            assertEquals(mode + " previous", moved[m][2], p.previous());
            assertEquals(mode + " previous", index[m][2], p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() throws Exception {
        host = new Host();
        // Twelve tracks whose file, title and description strings are all the same, so the items
        // are told apart only by identity.
        String[] files = new String[12];
        String[] types = new String[12];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "ASSET";
        }
        Playlist p = new Playlist.PlaylistExpander(host.app).expand(files, files, files, types).build();
        HashSet<AudioItem> all = new HashSet<>();
        for (int i = 0; i < p.size(); i++) {
            all.add(p.getItem(i));
        }
        // From -1 (no current item) through 11: each shuffle must keep the same current item and
        // the same set of items.
        for (int i = -1; i < files.length; i++) {
            p.setCurrentIndex(i);
            AudioItem current = p.getCurrentItem();
            p.shuffle();
            assertSame(current, p.getCurrentItem());
            HashSet<AudioItem> now = new HashSet<>();
            for (int j = 0; j < p.size(); j++) {
                now.add(p.getItem(j));
            }
            assertEquals(all, now);
        }
    }
}
