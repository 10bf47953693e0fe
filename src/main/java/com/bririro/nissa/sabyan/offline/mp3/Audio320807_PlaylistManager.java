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
 * Loads, saves and builds playlists in a background thread.
 */
public class Audio320807_PlaylistManager extends IntentService {
	/**
	 * The trailing dot is removed to form the shared preferences file name used by getStatus and
	 * setStatus.
	 */
	private static final String PREFIX = "com.bririro.nissa.sabyan.offline.mp3.Audio320807.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = PREFIX
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * The extras use a separate namespace from PREFIX, so both sender and receiver must use these
	 * exact keys.
	 */
	private static final String EXTRA_FILENAME = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bririro.nissa.sabyan.offline.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This field is static, so every service instance and every caller shares the same current
	 * playlist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the ACTION_CANCEL path reads this field on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Create a load intent for the given file.
	 * @param context current context
	 * @param filename filename of playlist
	 * @return created {@link Intent}
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
				ACTION_LOAD, null, context,
				Audio320807_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// allow any age for the playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the status from the shared preferences.
	 * @param wrapper the current {@link Context}
	 * @return current {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		// default value
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// check preferences
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFIX.substring(
				0, PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		// valueOf throws if the stored name is no longer a PlaylistStatus constant.
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * get the common prefix of the actions and broadcasts
	 * @return prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Save the given playlist with the given filename.
	 * @param playlist playlist to save
	 * @param filename filename of playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty name is reported as ERROR_SAVING and not saved.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// invalid entry
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// create a file
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a cancel request can mark it CANCELLED while the save is
			// running.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// successfully saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is also written to preferences so that the static getStatus checks see it from
	 * any context.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0,
				PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Send the current error over the system. 
	 * @param filename filename for which the error occurred
	 * @param playlistName playlist name for which the error occurred
	 */
	private void broadcastError(final String filename, final String playlistName) {
		// just inform that a problem occurred
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the cause from the status, so setStatus must always run before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistName != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * get the current playlist
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * check if the playlist is expanding
	 * @param wrapper the current {@link Context}
	 * @return {@code true} if it is being expanded
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * check if the playlist is loading
	 * @param wrapper the current {@link Context}
	 * @return {@code true} if it is being loaded
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as both loading and saving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * check if the playlist is saving
	 * @param wrapper the current {@link Context}
	 * @return {@code true} if it is being saved
	 */
	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * create a new playlist manager in the background
	 */
	public Audio320807_PlaylistManager() {
		super("Audio320807_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because onHandleIntent calls are queued
			// behind the running job. The intent is still passed to super, so it later reaches
			// onHandleIntent as a no-op.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// stop loading or saving process
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the max age defaults to one day (86400000 ms);
				// createLoadIntent always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					// try to load file
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancelled loader also counts as cancelled here; the expander check uses
					// whatever expander a previous expand left behind.
					if (cancelled || (loader != null) && loader.isCancelled()
							|| (expander != null) && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// not loaded at all
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// completed, set current track list and inform about success
						// playlist was loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// invalid entry
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// get all resource ids
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RESOURCE_ID,
							0);
					final int trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RESOURCE_ID,
							0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) passes the empty check; in that case savePlaylist
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlist;
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.assetDir);
							if (expander != null) {
								// expand all tracks in this list
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);
								expander.source = currentPlaylist.source;
								expander.target = currentPlaylist.target;
								expander.tag = currentPlaylist.tag;
								expander.flags = currentPlaylist.flags;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								// invalid entry
								playlist = null;
							}
						} else {
							// invalid entry
							playlist = null;
						}
					} else {
						// invalid entry
						playlist = null;
					}
					// This checks cancellation before success, so a cancelled expansion is never
					// adopted even if build returned a list.
					if ((expander != null) && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the old current playlist before it is replaced
						// by the expanded one.
						AudioService.onPlaylistExpanded(currentPlaylist);
						// adopt current track list and inform about its expansion
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio320807_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// save current playlist
							savePlaylist(playlist, savePlaylistFilename);
						}
					} else {
						// invalid entry
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save the current playlist
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		// cancel pending playlist creation
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not increase the computed
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// do not even build or post; a failed load is an error
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// else build from the loaded data
				final long age = now - loader.timestampMillis;
				// A negative age, meaning the file time is in the future, counts as stale just
				// like one that is too old.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (final FileNotFoundException e) {
				// A missing file is an expected case and is not logged; the caller sees null and
				// sends PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
				// does not exist yet
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio320807_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
