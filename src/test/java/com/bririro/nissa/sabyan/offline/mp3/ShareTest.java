/*
 * Each test loops over the three screens and gives each screen a fresh Host. Each test launches a
 * screen, triggers Share, and reads the text of the intent the screen started. With extra rows,
 * launch puts a playlist in the service before the screen starts. That playlist adds tracks of
 * other kinds after the bundled ones, so rows 3 to 7 exist. shareMenu and shareRow both end in
 * sent, which takes the next started intent and checks it is a text/plain ACTION_SEND.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sharing from the three screens: the options menu's Share (what plays, else the current row, else the app's
 * label) and a row's context-menu Share, each sending a text/plain ACTION_SEND.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String[] SCREENS = {"Audio320807", "Audio320816", "Audio320832"};
    /**
     * The URL of the extra track in row 3; it appears at the end of the expected share text.
     */
    private static final String NIGHT = "http://127.0.0.1/night.mp3";

    @Test
    public void shareWhileTrackPlays() throws Exception {
        for (String screen : SCREENS) {
            Host host = new Host();
            Activity activity = launch(host, screen, true);
            row(activity, 1).performClick();
            // The Playing state is checked only after host.run() has returned.
            host.run();
            assertEquals(screen, AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
            // While a bundled track plays, the text is that track's title from the screen's
            // arrays, with no details or URL.
            assertEquals(screen, "Listening to " + title(activity, screen, 1), shareMenu(activity));
            // The service's title, not the row's details, and the URL of a URL track.
            row(activity, 3).performClick();
            host.run();
            assertEquals(screen, AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
            assertEquals(screen, "Listening to Night Radio " + NIGHT, shareMenu(activity));
        }
    }

    @Test
    public void shareWithNothingPlaying() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = launch(new Host(), screen, false);
            // With nothing played, the text falls back to row 0's title.
            assertEquals(screen, "Listening to " + title(activity, screen, 0), shareMenu(activity));
        }
    }

    @Test
    public void shareWithoutPlaylistSharesAppLabel() throws Exception {
        for (String screen : SCREENS) {
            // While the playlist manager is loading, a screen builds no playlist of its own.
            Host host = new Host();
            // The preferences name is package + "." + screen + ".PlaylistManager". commit writes
            // it synchronously, so the value is in place before the screen starts.
            host.app.getSharedPreferences(host.app.getPackageName() + "." + screen + ".PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
            Activity activity = launch(host, screen, false);
            // With no playlist, the app's label is shared in place of a track title.
            assertEquals(screen, "Listening to Offline MP3 Player", shareMenu(activity));
        }
    }

    @Test
    public void shareFromRow() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = launch(new Host(), screen, true);
            assertEquals(screen, "Listening to " + title(activity, screen, 0), shareRow(activity, 0));
            // 807 words the details as artist, album, year; 816 and 832 as album, artist, year.
            String details = screen.equals("Audio320807") ? "Ann, Tides, 1999" : "Tides, Ann, 1999";
            assertEquals(screen, "Listening to Night Radio (" + details + ") " + NIGHT, shareRow(activity, 3));
        }
    }

    @Test
    public void shareTextLeavesOutEmptyPartsAndUnshareableUrls() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = launch(new Host(), screen, true);
            // Null artist and empty album are dropped, leaving "(2001)". The rtsp URL is kept.
            assertEquals(screen, "Listening to Rain (2001) rtsp://127.0.0.1/rain", shareRow(activity, 4));
            assertEquals(screen, "Listening to Duet (Bo, 2005)", shareRow(activity, 5));
            // An empty title leaves the https URL as the whole text.
            assertEquals(screen, "Listening to https://127.0.0.1/untitled.mp3", shareRow(activity, 6));
            assertEquals(screen, "Listening to Home Tape (Attic)", shareRow(activity, 7));
        }
    }

    /**
     * Starts the screen. With extra rows, the service already holds the screen's playlist as the program builds
     * it from the screen's arrays, followed by tracks of other kinds, and the screen adopts it as its own.
     */
    private static Activity launch(Host host, String screen, boolean extraRows) throws Exception {
        if (extraRows) {
            String pkg = host.app.getPackageName();
            // The id is package + "." + screen, and the asset folder ends in the screen's digits:
            // "Audio320807".substring(5) is "320807".
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(pkg + "." + screen,
                    screen + "/playlist_801941_622955_" + screen.substring(5));
            expander.loadResources(host.app, array(host.app, screen, "files"), array(host.app, screen, "titles"),
                    array(host.app, screen, "descriptions"), array(host.app, screen, "types"));
            // expand appends five tracks after the bundled ones. The details below index items 3
            // to 7, which assumes three bundled tracks per screen.
            expander.expand(
                    new String[] {NIGHT, "rtsp://127.0.0.1/rain", "file:///sdcard/duet.mp3",
                            "https://127.0.0.1/untitled.mp3", "file:///sdcard/tape.mp3"},
                    new String[] {"Night Radio", "Rain", "Duet", "", "Home Tape"},
                    new String[5], new String[] {"URL", "LIVE_STREAM", "URL", "URL", "URL"});
            Playlist playlist = expander.build();
            // Night Radio gets all three details; the later items mix null and empty values.
            details(playlist.getItem(3), "Ann", "Tides", "1999");
            details(playlist.getItem(4), null, "", "2001");
            details(playlist.getItem(5), "Bo", null, "2005");
            details(playlist.getItem(7), "", "Attic", null);
            // The service holds this playlist before the screen starts.
            host.audio.setPlaylist(playlist);
        }
        return host.launch(screen).get();
    }

    /** The title of a bundled track, from the screen's arrays. */
    private static String title(Activity activity, String screen, int index) {
        return activity.getResources().getStringArray(array(activity, screen, "titles"))[index];
    }

    private static int array(Context context, String screen, String name) {
        // Builds names such as Audio320807_track_titles; an unknown name gives id 0.
        return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
    }

    private static void details(AudioItem item, String artist, String album, String year) {
        item.artist = artist;
        item.album = album;
        item.year = year;
    }

    private static View row(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Picks Share in the options menu the screen built. */
    private static String shareMenu(Activity activity) {
        // Acts on the options menu that the shadow recorded for the screen.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.share, 0);
        return sent(activity);
    }

    /** Long-presses the row and picks Share in its context menu. */
    private static String shareRow(Activity activity, int index) {
        row(activity, index).performLongClick();
        // The context menu is expected as the latest dialog, an AlertDialog with a list of
        // entries.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = entries.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are matched by their label text, so their order in the menu does not matter.
            if (adapter.getItem(i).toString().equals(activity.getString(R.string.audio_context_menu_share))) {
                shadowOf(entries).performItemClick(i);
                return sent(activity);
            }
        }
        // Fails the test when no entry matched.
        throw new AssertionError("no Share entry for row " + index);
    }

    private static String sent(Activity activity) {
        // The next started intent is consumed here; if none was started, intent is null and
        // getAction throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
