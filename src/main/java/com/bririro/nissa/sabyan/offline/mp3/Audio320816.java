package com.bririro.nissa.sabyan.offline.mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every transport and mode button and as the row click and
 * context-menu listener of AudioListAdapter, so row taps and long presses come back here with a
 * track index.
 */
public class Audio320816 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler. The
     * adapter is created lazily by refreshAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is replaced by the playlist manager's result, and in
     * onServiceConnected by the service's own instance when isSameAs reports a match, after which
     * both share one object and its current index.
     */
    private Playlist playlist;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu;
     * saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh animation was requested while no menu item existed yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressRunning;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Together with pendingTrackIndex, holds a set-as-ringtone request across the permission
     * dialog, the system settings screen and the permission callback. A value of -1 in either
     * means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * compared with the no_track string and saved in the instance state.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set and
     * only onDestroy clears it, so a non-null value does not mean the service is still bound.
     */
    private AudioService audioService;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once,
     * by refreshAdapter or onServiceConnected, whichever first finds both the playlist and the
     * service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound cache service; only valid while cacheBound is true. Context-menu actions fall back to
     * sending intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheListener cacheListener;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started anew on each cache service connection and cancelled in onStop, so at most the latest
     * task is referenced here.
     */
    private Audio320816.CacheSyncTask cacheSyncTask;
    private static boolean initialized = true;
    /**
     * One checker shared by all instances of this screen, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate and used for every receiver registration in onStart and onStop, so
     * broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Builds the share text for one track. With a title, details in parentheses follow in the
     * order album, artist, year, skipping empty ones: title "Song", artist "A" and year "2001"
     * give "Song (A, 2001)". A shareable URL is appended after a space. Without a title only the
     * URL is used, with no details. The result is always passed through the listening_to format
     * string, even when the track text is empty or the item is null.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackStr = "";
        String trackInfo;

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                trackStr = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one detail is present, so a bare
                // title never ends in "()".
                if (includeAlbum || includeArtist || includeYear) {
                    String withDetails = trackStr + " (";

                    if (includeAlbum) {
                        withDetails += album;

                        if (includeArtist) {
                            withDetails += ", " + artist;
                        }

                        if (includeYear) {
                            withDetails += ", " + year;
                        }
                    } else if (includeArtist) {
                        withDetails += artist;

                        if (includeYear) {
                            withDetails += ", " + year;
                        }
                    } else if (includeYear) {
                        withDetails += year;
                    }

                    withDetails += ")";
                    trackStr = withDetails;
                }

                // The URL is appended only in the titled branch; the untitled branch below uses
                // the URL alone, whether or not it is shareable.
                if (audioItem.isUrlShareable()) {
                    if (trackStr.length() > 0) {
                        trackStr = trackStr + " ";
                    }

                    trackStr = trackStr + audioItem.url;
                }
            } else {
                String url = audioItem.url;

                if (url != null && url.length() > 0) {
                    trackStr = audioItem.url;
                }
            }
        }

        trackInfo = getString(R.string.listening_to, trackStr);
        return trackInfo;
    }

    /**
     * Stores the request in the pending fields first, because the dialog callbacks and
     * onRequestPermissionsResult read it from there. There are three outcomes: if storage write
     * access is already granted the ringtone is set at once and the pending pair cleared; if the
     * platform asks for a rationale a dialog explains it before requesting; otherwise the
     * permission is requested directly. The permission request code is the ringtone type, which
     * onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(final int ringtoneType, int trackIndex) {
        final String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permissions[0])
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Declining, or any button other than OK, abandons the request
                                    // by clearing both pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read back from pendingRingtoneType,
                                        // which still holds the ringtone type stored at the start
                                        // of this method.
                                        ActivityCompat.requestPermissions(Audio320816.this, permissions, pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // A type other than the three SET_AS constants does nothing here, but the pending pair
            // is still cleared below.
            switch (ringtoneType) {
                case Constants.SET_AS_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Constants.SET_AS_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Constants.SET_AS_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver; onCreate passes one day normally and 0 when track info is being
     * restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Constants.INTENT_PLAYLIST_LOAD, null,
                this, Audio320816_PlaylistManager.class);
        intent.putExtra(Constants.EXTRA_PLAYLIST_FILENAME, Constants.PLAYLIST_FILENAME);
        intent.putExtra(Constants.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Vertical scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    @SuppressWarnings("WeakerAccess")
    int trackInfoScrollY;
    @SuppressWarnings("WeakerAccess")
    String trackInfoTitle;
    @SuppressWarnings("WeakerAccess")
    String trackInfoAlbum;
    @SuppressWarnings("WeakerAccess")
    String trackInfoArtist;
    @SuppressWarnings("WeakerAccess")
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built by showTrackInfo from a stream result; empty
     * hides that section of the info dialog.
     */
    @SuppressWarnings("WeakerAccess")
    String trackInfoShoutcast;
    @SuppressWarnings("WeakerAccess")
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value makes onPrepareDialog start a fetch when
     * the progress dialog is prepared, and it is saved so a restart can repeat the fetch.
     */
    @SuppressWarnings("WeakerAccess")
    AudioItem pendingItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    @SuppressWarnings("WeakerAccess")
    MetadataTask currentTask;
    /**
     * A stream URL for which no live metadata fetch is made. It is volatile so a write from any
     * thread is seen by the UI thread that reads it.
     */
    @SuppressWarnings("WeakerAccess")
    volatile String lastBadStreamUrl;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it;
     * onPrepareDialog fills the views only while it is set.
     */
    @SuppressWarnings("WeakerAccess")
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Receives a fetch result and shows it. The fetch state is cleared at once, so a later
     * preparation of the progress dialog does not start another fetch. The dialog work is posted
     * to the handler so it runs on the thread that created the handler. Artist, album and year are
     * always cleared, so only title, stream summary and description can appear.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Audio320816.Constants.DIALOG_TRACK_INFO_PROGRESS);

                    // A null result or the object returned by TrackResult.empty(), compared by
                    // reference, yields a title-only display with no stream summary.
                    if (trackResult == null || trackResult == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String endl = System.getProperty("line.separator");

                        if (trackResult.getSongTitle().length() > 0) {
                            // The song title goes two line breaks below the item title, e.g.
                            // "Station" and "Song" give "Station", a blank line, then "Song".
                            trackInfoTitle = item.title + endl + endl + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text, zero the offline text; each
                        // figure then follows on its own line using the platform line separator.
                        trackInfoShoutcast = ""
                                + getString(trackResult.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + endl
                                + getString(R.string.metadata_current_listeners, trackResult.currentListeners,
                                trackResult.uniqueListeners)
                                + endl
                                + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                                + endl
                                + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                                + endl
                                + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields set above, so
                    // they must be assigned before this call.
                    showDialog(Audio320816.Constants.DIALOG_SHOW_TRACK_INFO);
                    differsFromLastBadStreamUrl(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, refreshes
     * the rows and the indicator, then persists the mode so getShuffleMode returns it afterwards.
     * The toast is shown only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleList;

                // The service's list gets its own shuffle only when hasSameOrder reports it
                // differs from the screen's list. When both are the one object already shuffled
                // above, it is not shuffled a second time.
                if (playlist != null) {
                    shuffleList = !audioPlaylist.hasSameOrder(playlist);
                } else {
                    shuffleList = true;
                }

                if (shuffleList) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // The rows show the new order, so a tap plays the track it shows.
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // The enum name is stored and read back with valueOf by getShuffleMode, so
                // renaming a constant breaks previously saved values.
                editor.putString(Constants.PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses the inactive color, ALL_TRACKS and ONE_TRACK use
     * the active color, and ONE_TRACK also swaps to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color = inactiveColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    // The theme-primary tint set here is replaced by the active-color filter
                    // applied after the switch.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                // Any other mode gets the plain icon with the inactive tint and returns early,
                // skipping the shared tint step.
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
     * only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the screen's playlist, then updates the
     * indicator and persists the mode name for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(Constants.PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; back
     * or outside touches go to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the caller asks for it and the service is on this
     * playlist; in every other case play is visible and pause is gone. Both buttons are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean shouldHidePlay) {
        if (shouldHidePlay && isPlayingThisPlaylist()) {
            shouldHidePlay = true;
        } else {
            shouldHidePlay = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldHidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldHidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for any non-null uri that differs from lastBadStreamUrl, and false for null.
     */
    private boolean differsFromLastBadStreamUrl(String url) {
        boolean isNew = false;

        if (url != null && url.equals(lastBadStreamUrl) == false) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Forgets any running fetch and its item and resets the saved scroll offset, without touching
     * dialogs.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    void refreshTrackInfo() {
        // onPrepareDialog(DIALOG_SHOW_TRACK_INFO), run by showDialog, already fills the views from
        // the fields.
    }

    void prepareTrackInfo() {
        // onPrepareDialog(DIALOG_SHOW_TRACK_INFO), run by showDialog, already fills the views from
        // the fields.
    }

    /**
     * One Toast is reused, so each new message replaces the text of the same toast instead of
     * stacking new toasts.
     */
    private Toast toast = null;

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both colors start equal; applyToolbarColors derives them from the toolbar theme, and the
     * indicators use them for on and off states.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it and the share
     * fallbacks use it.
     */
    int appLabelResId = -1;

    /**
     * Stores the request and explains the need for system settings access. OK opens the system
     * screen for this app's package, whose return lands in onActivityResult with
     * REQUEST_WRITE_SETTINGS; that handler continues with the storage permission step using the
     * stored values. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bririro.nissa.sabyan.offline.mp3"));
                                startActivityForResult(intent, Constants.REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Writes the duration text, looking up and caching the view the first time.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the controls. A primaryColor of -1
     * means take the toolbar theme's primary text color; if the theme attribute is absent,
     * activeColor keeps its previous value. The inactive color is the theme's secondary text
     * color, with the active color as fallback. Transport buttons, title and times get the active
     * tint, while the shuffle and repeat indicators start inactive until their update methods
     * recolor them.
     */
    private void applyToolbarColors(int primaryColor) {
        ImageView imageView;
        TextView textView;

        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeStyle(this, toolbarTheme));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeStyle(this, toolbarTheme), activeColor);
        }

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and, for the ringtone type only, that the device has
     * telephony. Each failure gets its own long toast. On success the item, the playlist's asset
     * folder and the type go to SetRingtoneService. The type must be one of the three
     * RingtoneManager types, since the error messages format it with getRingtoneTypeLabel, which
     * throws otherwise.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(Constants.EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
                        intent.putExtra(Constants.EXTRA_RINGTONE_AUDIO_FOLDER, playlist.assetDir);
                        intent.putExtra(Constants.EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused position
     * blinks. It is started on pause and stopped by startBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starts one track on the player service. The playlist's current index is set first, the item
     * is read through the adapter, and the service gets the playlist with start position 0 and
     * autoplay off before the play action with the index. The title view is dropped so it is
     * looked up again. If the service object is known but no longer bound, for example after
     * onServiceDisconnected or onStop, it is bound again and onServiceConnected refreshes the
     * controls; otherwise they are refreshed here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The adapter is read without checking recyclerView, which onCreate sets before any row
        // can be tapped.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            Intent intent;

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(Constants.EXTRA_TRACK_INDEX, trackIndex);
                startService(intent);
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Builds the lowercase key "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Remembers the text in statusText even when the view cannot be found, so the value survives
     * into the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
     * playlist built from the expander settings alone (asset folder, automatic origin, stored
     * modes, and this class's name as id) is first stored as the manager's current playlist, so
     * the manager has the target to fill. The result is saved afterwards and announced with
     * PLAYLIST_EXPANDED. The refresh animation starts here and stops when that broadcast or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Constants.INTENT_PLAYLIST_EXPAND, null,
                getApplicationContext(), Audio320816_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetDir = Constants.PLAYLIST_NAME;
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio320816_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(Constants.EXTRA_PLAYLIST_FILES_RES_ID, R.array.Audio320816_track_files);
        intent.putExtra(Constants.EXTRA_PLAYLIST_TITLES_RES_ID, R.array.Audio320816_track_titles);
        intent.putExtra(Constants.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, R.array.Audio320816_track_descriptions);
        intent.putExtra(Constants.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.Audio320816_track_types);
        intent.putExtra(Constants.EXTRA_PLAYLIST_FILENAME, Constants.PLAYLIST_FILENAME);
        intent.putExtra(Constants.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * Creates the adapter the first time, with this activity as click and context listener, or
     * else swaps in the current playlist. It then scrolls to the row index saved by
     * savePlaybackState in the activity's private preferences. It also consumes any pending
     * autoplay, but only when both the playlist and the service exist; otherwise the pending
     * values stay for onServiceConnected.
     */
    private void refreshAdapter() {
        int listIndex;
        SharedPreferences sharedPreferences;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio320816));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses a file private to this activity, separate from the getPrefs file
        // that holds the shuffle and repeat modes.
        sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null) {
            listIndex = sharedPreferences.getInt(Constants.PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||: playback starts when the service is stopped, or paused
                // on a different playlist. Paused on this playlist, nothing plays, yet
                // autoPlayTrack is still cleared below.
                if (audioService.isStopped() || audioService.isPaused() && !playingSameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playingSameList) {
                    playTrack(0);
                }
            } else {
                // Without any autoplay request there is nothing to clear, so the method ends here.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * True from a bindService call until onStop; together with serviceBound it keeps onStart from
     * binding twice.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Handles the player service connection. It refreshes the controls, and if the service is
     * paused on this playlist it starts the blinking time. It then syncs playlists: if the service
     * holds a non-empty list that isSameAs the screen's, the screen adopts the service's instance;
     * if the service holds none or an empty one, it receives the screen's. Any autoplay request is
     * then honoured without checking the service state, unlike refreshAdapter. Finally both
     * indicators are refreshed from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service object through serviceRef, letting this activity call
            // the service directly as well as through action intents.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // From here on the screen and the service share one playlist object, so
                        // index and order changes on either side are seen by both.
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the shared cache file, then loads this screen's
     * cache file if it is absent, and a fresh CacheSyncTask reconciles the entries. The task gets
     * the activity before execute because doInBackground reads its fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache(Constants.SHARED_CACHE_FILENAME);
            audioCacheService.loadIfAbsent(Constants.CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio320816.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The fallbacks to the
     * playlist, the service, then OFF run only if getPrefs returns null, so a stored value always
     * wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString(Constants.PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Constants.PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL; a stored name always wins over the
     * playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            String shuffleModeName = sharedPreferences.getString(Constants.PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible or the list is empty, so
     * refreshAdapter can scroll back to it. With a playlist, its player state name and current
     * index are saved too. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt(Constants.PREF_LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString(Constants.PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(Constants.PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSameAs reports the service
     * holds this playlist; it does not check whether playback is running.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingSameList = false;

        if (audioService != null && playlist != null) {
            playingSameList = playlist.isSameAs(audioService.getPlaylist());
        }

        return playingSameList;
    }

    /**
     * Before Android M there is no runtime grant for system settings, so access counts as given.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    // A missing TelephonyManager is treated as a phone as well.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone;

        if (telephonyManager == null) {
            hasPhone = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * The visibility the blink runnable applies on its next tick.
     */
    private boolean labelVisible = false;
    private MenuItem refreshMenuItem;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper,
     * which is where dialogs and views are touched.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressRunning so onCreateOptionsMenu starts the animation once the item is found.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    private int displayRotation = -1;

    /**
     * Polls the service position once per second while it plays, updating the seek bar and current
     * time. It reposts itself only while isPlaying is true, so pausing or stopping ends the chain.
     * A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
     * looked up again on each call because onStop drops the cached one. When the service is on
     * this playlist: prepared playback sets the bar's maximum to the duration, shows position and
     * duration, starts polling if playing, and fills the title when none is shown or it reads
     * no_track. Otherwise every control is reset to the no-track state and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                int progress;
                String timeString;
                int duration;

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);
                    duration = audioService.getDuration();

                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    } else {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the player, so the polling setProgress calls never feed
                // back into seekTo. The time text follows the drag even when the service is on
                // another playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean shouldHidePlay = audioService.isPlaying();
                updatePlayPauseButtons(shouldHidePlay);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands this screen's playlist to the manager as its current playlist, then asks it to write
     * the JSON file. The PLAYLIST_SAVED broadcast that follows is ignored by
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Constants.INTENT_PLAYLIST_SAVE, null,
                this, Audio320816_PlaylistManager.class);
        intent.putExtra(Constants.EXTRA_PLAYLIST_FILENAME, Constants.PLAYLIST_FILENAME);
        Audio320816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops blinking and leaves the current time visible.
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service's
     * list equals this screen's, or the service has none, the new list is passed on directly. When
     * they differ and isSameAs fails, the method returns and the service keeps its unrelated list.
     * Otherwise the service's current index is carried over if its item is the track the service
     * is on; if not, the new list is searched by item, then by URL. Example: index -1 and a
     * current item whose URL sits at index 2 of the new list give index 2. The service's playback
     * state is also copied.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.reset();

                // Callers assign the new playlist to the playlist field before calling, so this
                // compares the service's list with the new one.
                if (!audioPlaylist.equalsPlaylist(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrackIndex = audioPlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1
                            || !AudioItem.areSameTrack(audioPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions are ignored; any other index starts that track.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }

        playTrack(i);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Shared ids, file names, intent actions, extras and preference keys. The action and extra
     * strings must match those used by the services and the playlist manager. Each SET_AS value
     * equals its matching group id, so onContextItemSelected can switch on the SET_AS constants
     * for items added with the group ids, and the same values serve as permission request codes.
     */
    static class Constants {
        /**
         * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
         */
        static final int DIALOG_TRACK_INFO_PROGRESS = 3;
        static final int DIALOG_SHOW_TRACK_INFO = 2;
        static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
        static final String CACHE_FILENAME = "Audio320816_cache.dat";
        static final String PLAYLIST_FILENAME = "Audio320816_playlist.json";
        /**
         * Asset folder of the tracks, used as the playlist's assetDir and as the asset path prefix
         * when no playlist is loaded yet.
         */
        static final String PLAYLIST_NAME = "Audio320816/playlist_801941_622955_320816";
        static final String INTENT_PLAYLIST_LOAD = "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.LOAD";
        static final String INTENT_PLAYLIST_EXPAND = "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.EXPAND";
        static final String INTENT_PLAYLIST_SAVE = "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.action.SAVE";
        static final String INTENT_PLAYLIST_LOADED = "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String INTENT_PLAYLIST_NOT_LOADED = "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String INTENT_PLAYLIST_SAVED = "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String INTENT_PLAYLIST_EXPANDED = "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String INTENT_ERROR = "com.bririro.nissa.sabyan.offline.mp3.Audio320816.PlaylistManager.broadcast.ERROR";
        static final String EXTRA_PLAYLIST_FILENAME = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME";
        static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String EXTRA_STATUS = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.STATUS";

        static final String ACTION_AUDIO_START = "com.bririro.nissa.sabyan.offline.mp3.audio.action.START";
        static final String ACTION_AUDIO_PLAY = "com.bririro.nissa.sabyan.offline.mp3.audio.action.PLAY";
        static final String EXTRA_TRACK_INDEX = "com.bririro.nissa.sabyan.offline.mp3.extra.TRACK_INDEX";
        static final String EXTRA_PLAYER_TYPE = "com.bririro.nissa.sabyan.offline.mp3.extra.PLAYER_TYPE";
        static final String EXTRA_PLAYLIST_ID = "com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_ID";
        static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_MANAGER_PREFIX";
        static final String EXTRA_TITLE = "com.bririro.nissa.sabyan.offline.mp3.extra.TITLE";
        static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bririro.nissa.sabyan.offline.mp3.extra.PLAYLIST_LOAD_INTENT";
        static final String EXTRA_STATE = "com.bririro.nissa.sabyan.offline.mp3.extra.STATE";
        static final String EXTRA_SEEK_POSITION = "com.bririro.nissa.sabyan.offline.mp3.extra.SEEK_POSITION";
        static final String EXTRA_NOW_PLAYING_TEXT = "com.bririro.nissa.sabyan.offline.mp3.extra.NOW_PLAYING_TEXT";
        static final String EXTRA_ERROR_MESSAGE = "com.bririro.nissa.sabyan.offline.mp3.extra.ERROR_MESSAGE";
        static final String BROADCAST_STATE_CHANGED = "com.bririro.nissa.sabyan.offline.mp3.broadcast.STATE_CHANGED";
        static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bririro.nissa.sabyan.offline.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
        static final String BROADCAST_POSITION_CHANGED = "com.bririro.nissa.sabyan.offline.mp3.broadcast.POSITION_CHANGED";
        static final String BROADCAST_TRACK_CHANGED = "com.bririro.nissa.sabyan.offline.mp3.broadcast.TRACK_CHANGED";
        static final String BROADCAST_ERROR = "com.bririro.nissa.sabyan.offline.mp3.broadcast.ERROR";

        static final String ACTION_CACHE_DOWNLOAD = "com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DOWNLOAD";
        static final String ACTION_CACHE_DELETE = "com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DELETE";
        static final String EXTRA_FROM_URI = "com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI";
        static final String EXTRA_AUTOPLAY = "com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY";
        static final String EXTRA_AUTOPLAY_INTENT = "com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY_INTENT";

        static final String INTENT_RINGTONE_SET = "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.RINGTONE_SET";
        static final String INTENT_RINGTONE_ERROR = "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.ERROR";
        static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.AUDIO_ITEM";
        static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.AUDIO_FOLDER";
        static final String EXTRA_RINGTONE_TYPE = "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.RINGTONE_TYPE";

        static final String PREFS_FILENAME = "com.bririro.nissa.sabyan.offline.mp3.AudioActivity";
        static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
        static final String PREF_REPEAT_MODE = "REPEAT_MODE";
        /**
         * Key in the activity's private preferences, not in the PREFS_FILENAME file.
         */
        static final String PREF_LIST_INDEX = "listIndex";
        static final String PREF_PLAYER_STATE = "playerState";
        static final String PREF_CURRENT_TRACK = "currentTrack";
        static final int SET_AS_RINGTONE = 1;
        static final int SET_AS_NOTIFICATION_SOUND = 2;
        static final int SET_AS_ALARM_SOUND = 3;
        static final int SET_AS_RINGTONE_GROUP_ID = 1;
        static final int SET_AS_NOTIFICATION_SOUND_GROUP_ID = 2;
        static final int SET_AS_ALARM_SOUND_GROUP_ID = 3;
        static final int SHARE_TRACK_GROUP_ID = 4;
        static final int TRACK_INFO_GROUP_ID = 6;
        static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
        static final int DOWNLOAD_GROUP_ID = 12;
        static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
        static final int PLAY_TRACK_GROUP_ID = 14;
        static final int PLAY_TRACK_GROUP_ID_ALT = 15;
        static final int PAUSE_TRACK_GROUP_ID = 16;
        static final int STOP_TRACK_GROUP_ID = 17;
        static final int RESET_POSITION_GROUP_ID = 18;
        static final int DELETE_GROUP_ID = 19;
        /**
         * Request code for the system write-settings screen; it differs from the ringtone type
         * codes 1 to 3 used for permission requests.
         */
        static final int REQUEST_WRITE_SETTINGS = 50;
    }

    /**
     * onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the player's state, position, now-playing, track and error
     * broadcasts. Every broadcast is dropped unless the service is on this playlist, which also
     * drops all of them before the service connects. State changes update buttons, blinking and
     * progress, and the rows are redrawn afterwards so row indicators follow the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (Constants.BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(Constants.EXTRA_STATE);
                intent.getIntExtra(Constants.EXTRA_PLAYER_TYPE, 0);

                // valueOf throws if the extra is missing or holds an unknown state name. The
                // service must always send one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early and resets progress, since no
                    // position exists yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing does a full updateControls, which also restarts position polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped blanks the title, unless it already reads no_track, and resets
                    // progress.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (Constants.BROADCAST_POSITION_CHANGED.equals(action)) {
                // Uses the cached seek bar only; if onStop dropped it and updateControls has not
                // run since, the update is skipped.
                if (seekBar != null) {
                    int position = intent.getIntExtra(Constants.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if (Constants.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(Constants.EXTRA_NOW_PLAYING_TEXT);

                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the new text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (Constants.BROADCAST_TRACK_CHANGED.equals(action)) {

            } else if (Constants.BROADCAST_ERROR.equals(action)) {
                String error = intent.getStringExtra(Constants.EXTRA_ERROR_MESSAGE);

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Both branches are empty, so ringtone results cause no visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Constants.INTENT_RINGTONE_SET.equals(action)) {

            } else if (Constants.INTENT_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both install the manager's current
     * playlist with the stored modes, push it to the service, rebind the adapter and refresh the
     * indicators. LOADED also saves it and refreshes the controls and blinking, while EXPANDED
     * stops the refresh animation even when no playlist came back. NOT_LOADED falls back to
     * expanding from resources, SAVED is ignored, and an ERROR carrying a status stops the
     * animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusName;
            boolean playingSameList = false;
            String action = intent.getAction();

            if (Constants.INTENT_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or isSameAs reports it holds the old one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        playingSameList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio320816_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playingSameList) {
                        // playingSameList can only be true when audioService was non-null above,
                        // so this access is guarded.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (Constants.INTENT_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Constants.INTENT_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        playingSameList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio320816_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!Constants.INTENT_PLAYLIST_SAVED.equals(action)) {
                if (Constants.INTENT_ERROR.equals(action)
                        && (statusName = intent.getStringExtra(Constants.EXTRA_STATUS)) != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:

                        case ERROR_SAVING:

                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries of every playlist item on a background thread, reading the
     * activity's fields directly. Each iteration checks isCancelled, so onStop's cancel ends the
     * loop early. It returns whether any entry changed, and onPostExecute redraws the rows only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320816 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached file counts as existing only when caching is enabled. With caching
                // disabled, every cached flag is cleared and every DOWNLOADED entry falls back to
                // NONE.
                boolean shouldPurge = CachePrefs.isCacheEnabled();
                boolean shouldRedownload = CachePrefs.isAutoDownloadEnabled();
                AudioItem currentItem;
                String itemUri;
                CacheItem cacheItem;
                boolean trackExists;

                if (activity.audioService != null) {
                    boolean playingSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside this playlist no item is current; itemPlaying only matters together
                    // with playingSameList below.
                    currentItem = playingSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; itemCount > i && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            itemUri = item.url;
                            boolean itemPlaying = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.cached) {
                                    // Requires a non-empty file name and a file at the service's
                                    // cache path; a cached entry without one loses its cached
                                    // flag.
                                    trackExists = shouldPurge && (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getCachePath(itemUri)))
                                            .exists());

                                    if (!trackExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists gains the cached flag;
                                    // otherwise it is reset to NONE. Either way the row changed.
                                    trackExists = shouldPurge && (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getCachePath(itemUri)))
                                            .exists());

                                    if (trackExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from cacheItem as fetched above. QUEUED items
                                // are downloaded only when auto-download is on and the item is
                                // downloadable and not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (shouldRedownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadUrl(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one in this playlist is stale and becomes
                                    // STOPPED.
                                    if (!playingSameList || !itemPlaying) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Marks the service's current item STREAMING, PLAYING or PAUSED,
                            // whether or not the cache had an entry for it. A stopped service
                            // leaves the state untouched and does not count as a change.
                            if (playingSameList && itemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; download queueing and
                    // play states need the service.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; itemCount > i && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            itemUri = item.url;

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.cached) {
                                    trackExists = shouldPurge && (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getCachePath(itemUri)))
                                            .exists());

                                    if (!trackExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    trackExists = shouldPurge && (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getCachePath(itemUri)))
                                            .exists());

                                    if (trackExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the rows alone even if entries changed.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320816_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the checker shared by every instance of this screen.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * For the write-settings request, the grant is checked with canWriteSettings and resultCode is
     * not consulted. With access granted, the flow goes on to the storage permission using the
     * stored pending values; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each flag gates both the context-menu entry and the action handler; all start enabled.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go through the service when it is on this
     * playlist; otherwise only the list's own current index moves and the rows are redrawn.
     * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with
     * a confirming toast.
     */
    @Override
    public void onClick(View view) {
        int viewId;

        if (view == null) {
            return;
        }

        viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra(Constants.EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(Constants.EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceCause.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action, as set up by
     * onCreateItemContextMenu. Ringtone actions ask for system settings access first where needed,
     * then storage access. Pause, stop and reset-position act on the player only when the row is
     * the service's current track in this playlist. Cases that break fall through to return true,
     * so a known group counts as handled even when its conditions fail; only an id of -1 and
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            // Only the item is stored; preparing the progress dialog then starts the matching
            // fetch.
            case Constants.TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(Constants.DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;

            case Constants.SET_AS_RINGTONE:
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Constants.SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(Constants.SET_AS_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case Constants.SET_AS_NOTIFICATION_SOUND:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Constants.SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(Constants.SET_AS_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;

            case Constants.SET_AS_ALARM_SOUND:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Constants.SET_AS_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(Constants.SET_AS_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;

            case Constants.SHARE_TRACK_GROUP_ID:
                if (showShareAction) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            String trackInfo = describeTrack(selectedItem);

                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppLabel.getLabel(this, appLabelResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case Constants.DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code so ones for different
                        // tracks are not merged, since extras do not count when matching them. The
                        // play intent carries the playlist id, the manager prefix, the title and a
                        // pending reload of the saved playlist. The cache service runs it once the
                        // download finishes.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(Constants.ACTION_AUDIO_PLAY, null,
                                this, AudioService.class);
                        playIntent.putExtra(Constants.EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(Constants.EXTRA_PLAYER_TYPE, 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }

                        playIntent.putExtra(Constants.EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio320816_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(Constants.EXTRA_TITLE, title);
                        }

                        Intent loadIntent = Audio320816_PlaylistManager.createLoadIntent(this,
                                Constants.PLAYLIST_FILENAME);
                        playIntent.putExtra(Constants.EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes as a download intent with the autoplay pending intent attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent(Constants.ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(Constants.EXTRA_FROM_URI, audioItem.url);
                            downloadIntent.putExtra(Constants.EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(Constants.EXTRA_AUTOPLAY_INTENT, pendingPlay);
                            startService(downloadIntent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case Constants.DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadUrl(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent(Constants.ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(Constants.EXTRA_FROM_URI, audioItem.url);
                            downloadIntent.putExtra(Constants.EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case Constants.CANCEL_DOWNLOAD_GROUP_ID:
                // Cancelling needs the bound service; without it the case just breaks.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;

            case Constants.PLAY_TRACK_GROUP_ID:
            case Constants.PLAY_TRACK_GROUP_ID_ALT:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;

            case Constants.PAUSE_TRACK_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean sameList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        sameList = true;
                    }
                    if (sameList) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case Constants.STOP_TRACK_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean sameList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        sameList = true;
                    }
                    if (sameList) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case Constants.RESET_POSITION_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean sameList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        sameList = true;
                    }
                    // For the current track the player seeks to 0 and the cached progress is
                    // reset; for any other row only the cached progress is reset, which needs the
                    // cache service.
                    if (sameList) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        sameList = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUrl(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUrl(position), 0);
                        sameList = true;
                    } else {
                        sameList = false;
                    }
                    if (sameList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case Constants.DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedUrl(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent(Constants.ACTION_CACHE_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(Constants.EXTRA_FROM_URI, audioItem.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order: local broadcast manager, title, inflated controls and
     * their listeners, then the list. Saved state is restored before the playlist is requested,
     * because the track-info flags choose the load age. The autoplay extra is read, the playlist
     * is obtained along one of the three paths, and the music volume stream, content ad, display
     * rotation and theme tints follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio320816_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the ids of the inflated layout, so that the buttons can
            // be found by their own ids.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        ImageButton imageButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelRes(this);
        }

        // True when track info was showing or being fetched before the restart.
        boolean restoringTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // There are three ways the playlist can arrive. An expandable playlist is loaded or
        // expanded by the playlist manager service and arrives later through
        // PlaylistManagerReceiver. A non-expandable one is built at once from the resource arrays.
        // While the manager is still loading or expanding, neither path runs here.
        if (!Audio320816_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320816_track_types,
                    R.array.Audio320816_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The one-day age is passed only when no track info was showing or being fetched;
                // otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetDir = Constants.PLAYLIST_NAME;
                Playlist.PlaylistExpander loaded = expander.loadResources(this, R.array.Audio320816_track_files,
                        R.array.Audio320816_track_titles,
                        R.array.Audio320816_track_descriptions,
                        R.array.Audio320816_track_types);
                loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                // The service is not bound yet, so any autoplay request survives this call and is
                // honoured in onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed; after a restart the restored value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320816_track_types,
                        R.array.Audio320816_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio320816_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets progressRunning for
                // onCreateOptionsMenu to replay.
                updateRefreshMenuItem();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the tints from the toolbar theme; onToolbarSwatchReady applies them again once
        // swatch colors are known.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs, which are created once per id and reused until removeDialog
     * drops them. Cancelling the progress dialog cancels the running fetch and removes the dialog;
     * with no task running nothing is cleared. Closing the info dialog by OK or cancel clears
     * showingTrackInfo so a restart does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case Constants.DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(Constants.DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                d = progressDialog;
                break;

            case Constants.DIALOG_SHOW_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                d = builder.create();
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    /**
     * Pins the share item with its icon, or removes it when sharing is off. The refresh item is
     * kept and remembered only when needRefresh is set, and any animation requested before the
     * menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; each item that sets handled to false is passed on to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshAdapter
                // can restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                Intent intent = null;

                String trackInfo;
                String nowPlaying;

                // Prefers the service's now-playing text when playback is prepared, skipping the
                // no_track placeholder, and appends the current item's URL if shareable: "Song"
                // and URL "u" give the listening_to text, a space, then "u". Otherwise the current
                // playlist item is described, and failing both, the app label is shared.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }

                    AudioItem stationItem = audioService.getCurrentItem();

                    if (stationItem != null && stationItem.isUrlShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += stationItem.url;
                    }

                    trackInfo = nowPlaying;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                } else {
                    trackInfo = "";
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode yet still pass the item to the superclass.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, while showingTrackInfo is set, each section
     * (heading, divider line and text) is shown only when its field is non-empty, and the title
     * falls back to track_has_no_title. For the progress dialog with an item pending, a fetch
     * starts according to the item kind. Without a pending item, for example when the dialog
     * reappears after a restart, the failure handler is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView descriptionView;
        View heading;
        View line;
        TextView textView;

        if (id == Constants.DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String trackTitle;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(trackTitle);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it applies after the dialog lays out the new
                            // description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Constants.DIALOG_TRACK_INFO_PROGRESS && pendingItem != null) {
            final AudioItem item = pendingItem;
            MetadataCallback callback;

            if (item.type.isLiveStream()) {
                // For a live stream whose uri equals lastBadStreamUrl, no network fetch is made and
                // the title-only info is shown at once.
                if (differsFromLastBadStreamUrl(item.url)) {
                    pendingItem = item;
                    callback = new MetadataCallback() {
                        @Override
                        public void onMetadataReady(TrackResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio320816_StreamInfoCallback(this, item));
                    currentTask = fetchTask;
                    fetchTask.execute(new String[]{item.url});
                } else {
                    showTrackInfo(item, TrackResult.empty());
                }
            } else {
                pendingItem = item;
                callback = new MetadataCallback() {
                    @Override
                    public void onMetadataReady(TrackResult result) {
                        showTrackInfo(item, result);
                    }
                };

                // Assets are read through a file descriptor by AssetInfoTask; any other item has
                // its URL fetched by HtmlMetadataTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio320816_TrackInfoCallback(this, item));
                    currentTask = assetTask;

                    try {
                        String uri = item.url;
                        // Asset paths are resolved against the playlist folder when it is set.
                        // Example: folder "audio" and uri "x.mp3" open "audio/x.mp3". While the
                        // playlist still loads after a restart, the folder is this screen's own.
                        String assetFolder = playlist != null ? playlist.assetDir : Constants.PLAYLIST_NAME;

                        if (assetFolder != null && !"".equals(assetFolder)) {
                            uri = assetFolder + "/" + uri;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException io) {
                        io.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    new Audio320816_TrackInfoFallback(Audio320816.this, item).run();
                                }
                            });
                        }
                    }
                } else {
                    HtmlMetadataTask htmlTask = new HtmlMetadataTask(new Audio320816_TrackInfoCallback(this, item));
                    currentTask = htmlTask;
                    htmlTask.execute(new String[]{item.url});
                }
            }
        } else if (id == Constants.DIALOG_TRACK_INFO_PROGRESS && handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    new Audio320816_TrackInfoFailure(Audio320816.this).run();
                }
            });
        }
    }

    /**
     * Each time the menu opens, it checks the stored shuffle and repeat choices in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleModeMenu;
        MenuItem choice;
        SubMenu repeatModeMenu;

        if (shuffleModeItem != null) {
            shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                choice = shuffleModeMenu.findItem(id);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                choice = repeatModeMenu.findItem(id);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type used in requestStoragePermission. An empty result
     * array, as after an interrupted request, counts as denied. The pending pair is cleared in
     * every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.SET_AS_RINGTONE:
                boolean setRingtone = false;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone = true;
                }

                if (setRingtone) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case Constants.SET_AS_NOTIFICATION_SOUND:
                boolean setNotificationSound = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setNotificationSound = true;
                }
                if (setNotificationSound) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case Constants.SET_AS_ALARM_SOUND:
                boolean setAlarmTone = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAlarmTone = true;
                }
                if (setAlarmTone) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion and
     * SAVED a reload with one-day age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus plStatus = Audio320816_PlaylistManager.getStatus(this);

            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when present. The
     * scroll offset is read from the dialog only while it is showing, otherwise the key is left
     * out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action unless it is bound or a bind is pending, and
     * binds the cache service on every start, since onStop unbinds it each time. Each receiver is
     * registered only when none exists, so a start without a stop in between does not register
     * twice. The closing updateControls usually finds no service yet, so the no-track state shows
     * until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(Constants.ACTION_AUDIO_START, null,
                    this, AudioService.class);
            intent.putExtra(Constants.EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(Constants.BROADCAST_STATE_CHANGED);
            filter.addAction(Constants.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(Constants.BROADCAST_POSITION_CHANGED);
            filter.addAction(Constants.BROADCAST_TRACK_CHANGED);
            filter.addAction(Constants.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(Constants.INTENT_RINGTONE_SET);
            filter.addAction(Constants.INTENT_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Constants.INTENT_PLAYLIST_LOADED);
            filter.addAction(Constants.INTENT_PLAYLIST_NOT_LOADED);
            filter.addAction(Constants.INTENT_PLAYLIST_SAVED);
            filter.addAction(Constants.INTENT_PLAYLIST_EXPANDED);
            filter.addAction(Constants.INTENT_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save or expansion runs. It then cancels the cache
     * sync, unbinds from the player service, and unregisters all receivers so that onStart can
     * register them again. Cached views are cleared because they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio320816_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart always binds the cache service, so its bind is always undone here.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 means no swatch, so the controls panel keeps its background; the
     * content color goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets audio_main as the layout; onCreate then finds the recycler, the controls stub and the
     * ad container in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row's context menu only for a valid index. Each entry's id is the track index and
     * its group id the action, which onContextItemSelected decodes. Track info is offered only
     * when the item exists, and the ringtone entry only on devices with telephony, matching the
     * check in setAsRingtone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(Constants.TRACK_INFO_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneAction && hasTelephony()) {
                contextMenu.add(Constants.SET_AS_RINGTONE_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction) {
                contextMenu.add(Constants.SET_AS_NOTIFICATION_SOUND_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction) {
                contextMenu.add(Constants.SET_AS_ALARM_SOUND_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction) {
                contextMenu.add(Constants.SHARE_TRACK_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
}
