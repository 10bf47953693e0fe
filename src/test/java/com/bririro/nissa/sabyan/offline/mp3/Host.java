package com.bririro.nissa.sabyan.offline.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the phone's part under Robolectric, which records startService and bindService calls but runs no
 * service: screens bind to real AudioService and AudioCacheService instances, every started intent runs on
 * its real service (IntentServices on their own worker thread), the media player knows a duration for any
 * source, and screens start through their launcher entries. It holds no app logic.
 */
final class Host {
    /**
     * Every source reports this duration, so a track's total shows as "0:02", and waiting
     * TRACK_MILLIS + 100 always carries playback past the end of one track.
     */
    static final int TRACK_MILLIS = 2000;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<String, Service> started = new HashMap<>();

    Host() {
        // Set before any service makes a player. MediaInfo(2000, 0) gives any data source a 2000
        // ms duration and no preparation delay, so prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The cache first: AudioService binds it when created.
        cache = bind(AudioCacheService.class, ".AudioCache.action.START");
        audio = bind(AudioService.class, ".audio.action.START", ".audio.action.PLAY");
        // Runs whatever the two services started while being created, so the host is idle when the
        // constructor returns.
        run();
    }

    /** Binds the intents with these actions, as the screens build them, to one real instance of the service. */
    private <T extends Service> T bind(Class<T> type, String... actions) {
        // The service is created but never started. Its instance also goes into the started map,
        // so later startService intents reach this same instance.
        T service = Robolectric.buildService(type).create().get();
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            // Must match the screens' intents: this action, no data, and an explicit component. An
            // intent built any other way finds no service to bind.
            Intent intent = new Intent(app.getPackageName() + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        // Keyed by class name because run() looks services up by the started intent's component
        // class.
        started.put(type.getName(), service);
        return service;
    }

    /** Starts a screen the way the launcher does, through its MAIN/LAUNCHER entry in the manifest. */
    <T extends Activity> ActivityController<T> launch(String screen) throws ClassNotFoundException {
        // The screen is found through the manifest, so a screen without a MAIN/LAUNCHER entry
        // can't be launched this way.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            // The match on "." + screen keeps one name from matching the tail of a longer class
            // name.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                @SuppressWarnings("unchecked")
                Class<T> type = (Class<T>) Class.forName(entry.activityInfo.name);
                ActivityController<T> controller = Robolectric.buildActivity(type,
                        new Intent(main).setClassName(app, entry.activityInfo.name)).setup();
                // Lets services started or bound during setup() answer before the caller looks at
                // the screen.
                run();
                return controller;
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + screen);
    }

    /** Runs the started services and the main looper until nothing is left to do. */
    void run() {
        // Work posted to the main looper may start services, so it runs before the queue is read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Drains until no started intent is left, because handling one may start others.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service no screen binds is created on its first intent and reused after that.
            Service service = started.computeIfAbsent(intent.getComponent().getClassName(), this::create);
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // An IntentService handles its intents on its own worker looper. That looper is
                // idled so onHandleIntent has run before the main looper picks up its results.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the given time pass on the main looper (the player's clock), running what falls due. */
    void idleFor(long millis) {
        // Moves the main looper's clock forward by millis, running every task that falls due in
        // that time.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Tasks that fell due may have started services.
        run();
    }

    @SuppressWarnings("unchecked")
    private Service create(String name) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: its title, each row's texts, the control texts, and which of play/pause shows. */
    static String describe(Activity screen) {
        StringBuilder out = new StringBuilder("title: ").append(screen.getTitle()).append('\n');
        ViewGroup rows = screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.append("row ").append(i).append(':').append(texts(rows.getChildAt(i))).append('\n');
        }
        // "shows" reads "play", "pause", both together, or empty, depending on which buttons are
        // visible.
        out.append("track: ").append(text(screen, R.id.track_title)).append('\n')
                .append("time: ").append(text(screen, R.id.time_current)).append(" / ")
                .append(text(screen, R.id.time_total)).append('\n')
                .append("shows: ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "")
                .append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "").append('\n');
        return out.toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Hidden or empty texts are left out. Nested views are collected depth-first in child
            // order.
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? " [" + text + "]" : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
