/*
 * Exercises the row context menu's ringtone, notification and alarm entries on each screen as a
 * user would: long-press, pick an entry, answer confirm dialogs and permission prompts. The
 * settings right is switched through AppOpsManager and the storage permission through the shadow
 * application, and prompt results are fed back to the activity. After the service work runs,
 * assertSound compares the default sound URI, its MediaStore flags and folder, and its bytes with
 * the bundled asset. Two tests call SetRingtoneService directly or serve a remote track from a
 * local HTTP server.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's context menu on every screen: the
 * system-settings and storage permission steps, the refusals, and SetRingtoneService writing the sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String[] SCREENS = { "Audio320807", "Audio320816", "Audio320832" };
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of the service's extras and of its RINGTONE_SET and ERROR broadcast actions.
     */
    private static final String SERVICE = "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.";
    private Host host;

    @Before
    public void phone() {
        host = new Host();
        // Mounted storage and a granted permission are the default, so each test only takes away
        // what it checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    @Test
    public void eachEntrySetsItsDefault() throws Exception {
        for (String name : SCREENS) {
            Activity screen = host.launch(name).get();
            // Rows 0 to 2 are the assets track1 to track3; all three choices are queued before one
            // host.run.
            choose(screen, 0, R.string.audio_context_menu_ringtone);
            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            choose(screen, 2, R.string.audio_context_menu_alarm_sound);
            host.run();
            assertSound(RingtoneManager.TYPE_RINGTONE, screen, 0);
            assertSound(RingtoneManager.TYPE_NOTIFICATION, screen, 1);
            assertSound(RingtoneManager.TYPE_ALARM, screen, 2);
        }
    }

    @Test
    public void withoutSettingsRightTheSettingsScreenLeadsOn() throws Exception {
        for (String name : SCREENS) {
            Activity screen = host.launch(name).get();
            // Sets the settings right to MODE_ERRORED, so the screen asks before opening the
            // system settings screen.
            allowSettings(false);
            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            answer(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
            // The settings screen is opened for a result with request code 50.
            assertEquals(50, settings.requestCode);
            assertNothingStarted();
            allowSettings(true);
            // The result code is CANCELED yet the right is now granted, and the sound is set, so
            // the screen resumes according to the right it finds.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            host.run();
            assertSound(RingtoneManager.TYPE_NOTIFICATION, screen, 1);

            // Declined, or back from the settings screen still without the right: the request is dropped, so a
            // later result no longer resumes it.
            allowSettings(false);
            choose(screen, 2, R.string.audio_context_menu_alarm_sound);
            answer(R.string.write_settings_permission_request, AlertDialog.BUTTON_NEGATIVE);
            allowSettings(true);
            // This request was declined in the dialog, so an OK result with the right granted must
            // not resume it.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            allowSettings(false);
            choose(screen, 2, R.string.audio_context_menu_alarm_sound);
            answer(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
            settings = shadowOf(screen).getNextStartedActivityForResult();
            // Back without the right, the request is dropped, and the later OK result below starts
            // nothing.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            allowSettings(true);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertNothingStarted();
        }
    }

    @Test
    public void withoutStorageRightThePermissionResultLeadsOn() throws Exception {
        for (String name : SCREENS) {
            Activity screen = host.launch(name).get();
            shadowOf(host.app).denyPermissions(STORAGE);
            // Without a rationale the screen goes straight to the system prompt; the ringtone
            // entry uses request code 1.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            choose(screen, 0, R.string.audio_context_menu_ringtone);
            answerPrompt(screen, 1, true);
            assertSound(RingtoneManager.TYPE_RINGTONE, screen, 0);

            // With the rationale the confirm dialog asks first; its request carries the menu code.
            shadowOf(host.app).denyPermissions(STORAGE);
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            choose(screen, 2, R.string.audio_context_menu_alarm_sound);
            answer(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
            // The alarm entry's prompt carries request code 3.
            answerPrompt(screen, 3, true);
            assertSound(RingtoneManager.TYPE_ALARM, screen, 2);

            // Refused at the rationale or at the request: nothing is set.
            shadowOf(host.app).denyPermissions(STORAGE);
            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            answer(R.string.file_save_permission_request, AlertDialog.BUTTON_NEGATIVE);
            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            answer(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
            // The notification entry uses code 2; denying the prompt starts no service.
            answerPrompt(screen, 2, false);
            assertNothingStarted();
        }
    }

    @Test
    public void refusals() throws Exception {
        for (String name : SCREENS) {
            Activity screen = host.launch(name).get();
            Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
            // Turns the first track into a live stream, which the screen refuses with a toast
            // naming the sound kind.
            playlist.getItem(0).type = TrackType.LIVE_STREAM;
            choose(screen, 0, R.string.audio_context_menu_notification_sound);
            assertRefused(screen.getString(R.string.unable_to_set_live_stream,
                    screen.getString(R.string.notification_sound)));

            // Removed storage is refused before any permission step.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(screen, 1, R.string.audio_context_menu_alarm_sound);
            assertRefused(screen.getString(R.string.unable_to_set_no_external_storage,
                    screen.getString(R.string.alarm_sound)));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Without a phone the menu offers no ringtone, and a request made before is refused when it resumes.
            shadowOf(host.app).denyPermissions(STORAGE);
            // The storage prompt stays open while the phone type changes below, so the request
            // resumes under the new type.
            choose(screen, 1, R.string.audio_context_menu_ringtone);
            TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // Without a phone the menu drops the ringtone entry; the menu is then dismissed.
            assertFalse(entries(menu(screen, 1)).contains(screen.getString(R.string.audio_context_menu_ringtone)));
            ShadowDialog.getLatestDialog().dismiss();
            answerPrompt(screen, 1, true);
            assertRefused(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
            // Restores the phone type so the next screen offers the ringtone entry again.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void serviceAnswersErrorWhenTheTrackCannotBeCopied() {
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the action suffix after SERVICE, for example "ERROR".
                answers.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
        AudioItem web = new AudioItem();
        web.url = "http://127.0.0.1:9/track.mp3";
        AudioItem missing = new AudioItem();
        missing.url = "missing.mp3";
        missing.type = TrackType.ASSET;
        // A URL item and an ASSET whose file is not in the folder; the test expects both copies to
        // fail.
        for (AudioItem item : new AudioItem[] { web, missing }) {
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra(SERVICE + "AUDIO_ITEM", item)
                    .putExtra(SERVICE + "AUDIO_FOLDER", "Audio320807/playlist_801941_622955_320807")
                    .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
            host.run();
        }
        // Two errors, no alarm default written, and no MediaStore rows left behind.
        assertEquals(List.of("ERROR", "ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void remoteTrackIsCopiedFromItsUrl() throws Exception {
        // 50,000 bytes, each set to 3, so the copy can be compared byte for byte.
        byte[] song = new byte[50_000];
        Arrays.fill(song, (byte) 3);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/web.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/web.mp3";
            // Installs a one-track playlist holding the web URL, so row 0 of the launched screen
            // is that track.
            host.audio.setPlaylist(new Playlist.PlaylistExpander(host.app.getPackageName() + ".Audio320807",
                    "Audio320807/playlist_801941_622955_320807")
                    .expand(new String[] { url }, new String[] { "Web" }, new String[1], new String[] { "URL" }).build());
            choose(host.launch("Audio320807").get(), 0, R.string.audio_context_menu_ringtone);
            host.run();
        } finally {
            server.stop(0);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        try (Cursor sound = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
                null, null, null)) {
            assertTrue(sound.moveToFirst());
            // The file behind the new default holds exactly the served bytes.
            assertArrayEquals(song, Files.readAllBytes(new File(sound.getString(0)).toPath()));
        }
    }

    /** Long-presses a row and returns the context menu that opens. */
    private static AlertDialog menu(Activity screen, int row) {
        ViewGroup rows = screen.findViewById(R.id.recycler);
        // The long press must be handled, or no menu opened.
        assertTrue(rows.getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> entries = new ArrayList<>();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            entries.add(list.getItemAtPosition(i).toString());
        }
        return entries;
    }

    /** Picks the entry of a row's context menu, as the user does. */
    private static void choose(Activity screen, int row, int entry) {
        AlertDialog menu = menu(screen, row);
        // Looks the entry up by its text, so the test fails if the menu does not offer it.
        int index = entries(menu).indexOf(screen.getString(entry));
        assertTrue(index >= 0);
        shadowOf(menu).clickOnItem(index);
        // Runs the click's posted work so dialogs and prompts appear before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the confirm dialog that shows the given message. */
    private static void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirms this is the dialog for the expected message before pressing a button.
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the system's storage prompt, which the screen opened with the given request code. */
    private void answerPrompt(Activity screen, int requestCode, boolean grant) {
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
        assertEquals(requestCode, prompt.requestCode);
        String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only the storage permission may be asked for, and nothing may start before the answer.
        assertArrayEquals(new String[] { STORAGE }, asked);
        assertNothingStarted();
        if (grant) {
            // Granted before the result is delivered, so the screen's own permission check agrees
            // with the result.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Builds a result carrying the same names and results extras as the system's permission
        // prompt.
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
        host.run();
    }

    /** Gives or takes the right to change system settings, as the system's settings screen does. */
    private void allowSettings(boolean allowed) {
        // MODE_ERRORED stands for a denied right, MODE_ALLOWED for a granted one.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertNothingStarted() {
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
    }

    /** The default of the type is the row's track: a MediaStore entry of that kind and a copy in its folder. */
    private void assertSound(int type, Activity screen, int row) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        try (Cursor sound = host.app.getContentResolver().query(uri, columns, null, null, null);
             InputStream track = host.app.getAssets().open(screen.getLocalClassName() + "/playlist_801941_622955_"
                     + screen.getLocalClassName().substring(5) + "/track" + (row + 1) + ".mp3")) {
            assertTrue(sound.moveToFirst());
            ViewGroup rows = screen.findViewById(R.id.recycler);
            assertEquals(((TextView) rows.getChildAt(row).findViewById(R.id.row_title)).getText(), sound.getString(1));
            // Exactly one of IS_RINGTONE, IS_NOTIFICATION and IS_ALARM is set: "100", "010" or
            // "001" by type.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE ? "100" : type == RingtoneManager.TYPE_NOTIFICATION
                    ? "010" : "001", sound.getInt(2) + "" + sound.getInt(3) + sound.getInt(4));
            File file = new File(sound.getString(0));
            // The copy must sit in the standard folder for its kind, Ringtones, Notifications or
            // Alarms.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS, file.getParentFile().getName());
            // The copied file must equal the bundled asset byte for byte.
            assertArrayEquals(track.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }
}
