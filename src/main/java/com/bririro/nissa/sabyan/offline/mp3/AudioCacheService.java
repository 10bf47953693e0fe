/*
 * Keeps a map of cached audio items, keyed by source URI, for one named cache file at a time. It
 * hands the actual work to other services through intents: FileDownloader fetches files,
 * AudioCacheLoader reads a cache file, AudioCacheSaver writes one and AudioCacheUpdater records a
 * download in a file that is not current. Their results come back as local broadcasts, which four
 * receivers registered in onCreate turn into map updates and AudioCache broadcasts for the UI. A
 * count of open downloads keeps the service in the foreground with a progress notification, and
 * when the count reaches zero the map is saved if it changed since the last save started. A static
 * registry maps cache filenames to map instances, so a map can be found by name through
 * getCacheMap.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance and call the public methods directly;
 * started clients use the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheListener
{
/* Notifications */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Obtained in onCreate; posts the download progress notification under the id
	 * audio_download_notification.
	 */
	private NotificationManager notificationManager;

/* Broadcasts */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each receiver field is non-null only while it is registered with localBroadcastManager;
	 * onCreate registers them and onDestroy unregisters and nulls them.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

/* State */
	private AudioCacheMap.MapListener mapListener =
					new AudioCacheMap.MapListener()
					{
						// Reports the result of a deletion done by the map: success broadcasts
						// DELETED, failure broadcasts an error naming the path.
						@Override
						public void onDeleted(String key, String path, boolean success)
						{
							if (success) sendDeleted(key, path);

							else sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					};

	/**
	 * The map in use for currentFilename; setCurrentFile and setCacheMap replace it, and onDestroy
	 * sets it to null, which is why the public methods check it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * currentFilename is sent to FileDownloader as AUDIO_CACHE_FILENAME so results can be matched
	 * to the right file; nextFilename, when non-empty, is loaded once the running save ends.
	 */
	private String currentFilename = "", nextFilename = "";
	/**
	 * Name of the file a loader or saver is working on, or empty when idle; a request for the same
	 * name is ignored while it is set.
	 */
	private String loadingFilename, savingFilename;
	/**
	 * Millisecond times from System.currentTimeMillis; hasUnsavedChanges compares lastChangeTime
	 * with lastSaveTime, which takes the value of saveStartTime when a save succeeds.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Number of download calls not yet ended; the service stays in the foreground while it is
	 * above zero.
	 */
	private int activeDownloads;
	/**
	 * Keys whose downloads this service counted for the current map; set to null as soon as it
	 * empties, so reads go through isPendingUrl or a null check.
	 */
	private Set<String> pendingUrls;
	/**
	 * Receives each state change after itemListener has broadcast it, when non-null.
	 */
	private CacheListener.ItemListener listener;

	/**
	 * Shared by all instances in the process; created lazily by registerCacheMap as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Handles FileDownloader broadcasts; an event is applied to the current map when it was
	 * started for currentFilename or when its key is already in the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// sourceFilename names the cache file the download was started for, as set in download
			// or cancelDownload.
			String action = intent.getAction(), sourceFilename =
					intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUDIO_CACHE_FILENAME");

			boolean currentFilenameReceived =
							sourceFilename!=null && sourceFilename.equals(currentFilename);

			// A download that has started is marked and added to pendingUrls, so its later end
			// event lowers the count through endDownload.
			if ("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI");

				if (fromUri!=null && fromUri.length()>0 &&
							(currentFilenameReceived || cacheMap.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH");

					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingUrl(fromUri);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH", toPath);

					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI");

				if (fromUri!=null && fromUri.length()>0)
				{
					// Both this block and the one below can run: with currentFilename "a" and a
					// broadcast from file "b" whose key is also in the current map, the map is
					// updated here and AudioCacheUpdater is started for "b".
					if (currentFilenameReceived || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH");

						// The flag is set on a finished download and cleared by deleteCachedUrl
						// after the file is removed.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY", false);

						// The PendingIntent from the original request is fired; a cancelled one is
						// ignored.
						if (autoPlay)
						{
							PendingIntent autoPlayIntent =
											intent.getParcelableExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent!=null)
							{
								try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) {}
							}
						}

						// Worked out before the key is removed from pendingUrls, because after
						// removal isPendingUrl would return false.
						boolean fromMainCache = currentFilenameReceived || isPendingUrl(fromUri);

						if (pendingUrls!=null)
						{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						sendDownloaded(fromUri, toPath);

						// The count is lowered only for downloads this service counted, so
						// downloads known only through the map leave it unchanged.
						if (fromMainCache)
						{
							endDownload();
						}
					}

					// The download belongs to another cache file, so that file's map cannot be
					// updated here. AudioCacheUpdater is started to record the result in that
					// file. All the broadcast's extras are carried over, and file, key and path are set
					// explicitly.
					if (!currentFilenameReceived)
					{
						String toPath = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH");

						if (sourceFilename!=null && !sourceFilename.isEmpty() &&
									fromUri!=null && !fromUri.isEmpty() &&
									toPath!=null && !toPath.isEmpty())
						{
							Intent updaterIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
											null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent!=null) updaterIntent.putExtras(intent.getExtras());

							updaterIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUDIO_CACHE_FILENAME", sourceFilename);
							updaterIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.KEY", fromUri);
							updaterIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI");

				if (fromUri!=null && fromUri.length()>0 &&
							(currentFilenameReceived || cacheMap.hasItem(fromUri)))
				{
					long progressBytes = intent.getLongExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TOTAL_BYTES", 0);

					String filePath = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH"), text = "";

					// Show only the file name part of the path
					if (filePath!=null)
					{
						text = filePath;
						// The separator search falls back to a backslash; for "/x/cache/song.mp3"
						// the text is "song.mp3", and with no separator the whole path is shown.
						int offset = filePath.lastIndexOf('/');
						if (offset<0) offset = filePath.lastIndexOf('\\');
						if (offset>=0) text = filePath.substring(offset + 1);
					}

					// The shared builder is updated and rebuilt on every progress event;
					// setOnlyAlertOnce keeps the repeated updates silent.
					Notification notification = getNotificationBuilder().setContentText(text)
									.setProgress((int) totalBytes, (int) progressBytes,
													false).build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI");

				if (fromUri!=null && fromUri.length()>0 &&
							(currentFilenameReceived || cacheMap.hasItem(fromUri)))
				{
					// Every cancelled item of the map is marked, but the count drops only when
					// this service counted the download.
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

					if (currentFilenameReceived || isPendingUrl(fromUri))
					{
						if (pendingUrls!=null)
						{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						endDownload();
					}
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI");

				if (fromUri!=null && fromUri.length()>0 &&
							(currentFilenameReceived || cacheMap.hasItem(fromUri)))
				{
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

					String message = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.ERROR_MESSAGE");

					// A message from the downloader is passed on as is; without one a generic
					// error is broadcast.
					if (message!=null && message.length()>0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.ERROR_MESSAGE", message);

						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else sendError();

					if (currentFilenameReceived || isPendingUrl(fromUri))
					{
						if (pendingUrls!=null)
						{
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						endDownload();
					}
				}
			}
		}
	}

	/**
	 * Reacts only to the result for savingFilename; every outcome clears it and then starts the
	 * deferred load of nextFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename;

			if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

				if (filename!=null && filename.equals(savingFilename))
				{
					// The save counts from when it started, so hasUnsavedChanges stays true for a
					// state change made while the saver wrote.
					lastSaveTime = saveStartTime;

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME", filename);

					localBroadcastManager.sendBroadcast(savedIntent);

					// Clearing the name lets startSave accept the same file again.
					savingFilename = "";

					if (nextFilename!=null && nextFilename.length()>0)
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

				if (filename!=null && filename.equals(savingFilename))
				{
					sendCancelled(filename);

					savingFilename = "";

					if (nextFilename!=null && nextFilename.length()>0)
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

				if (filename!=null && filename.equals(savingFilename))
				{
					sendError();

					savingFilename = "";

					if (nextFilename!=null && nextFilename.length()>0)
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results for three cases: a merge requested by loadIfAbsent, a load
	 * of the current file, and any other requested load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename;

			if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

				if (filename!=null && filename.length()>0)
				{
					// Set by loadIfAbsent: the loaded file is merged into the map in use and then
					// deleted.
					boolean mergeAndDelete = intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.extra.MERGE_AND_DELETE",
									false), processed = false;

					if (mergeAndDelete)
					{
						if (filename.length()>0 && !filename.equals(currentFilename))
						{
							// The map registered under that name is used; setCacheMap copies the
							// current map into it, makes it current and registers it under
							// currentFilename.
							AudioCacheMap map = getCacheMap(filename);

							if (map!=null)
							{
								setCacheMap(map);

								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								// The merged file is deleted in the background and the result is
								// ignored.
								if (file.exists()) new FileDeleteTask(success -> {}).execute(path);

								// Recorded so that loadIfAbsent does not ask for this file again.
								markNotFound(AudioCacheService.this, filename);

								unregisterCacheMap(filename);

								processed = true;
							}
						}
					}

					else if (filename.equals(currentFilename))
					{
						// The loaded map takes over with the entries of the map in use copied into
						// it; lastChangeTime is moved forward so the next flush writes the
						// combined map.
						setCurrentFile(filename, true);
						if (filename.equals(nextFilename)) nextFilename = "";
						lastChangeTime = System.currentTimeMillis();

						sendLoaded(filename);

						loadingFilename = "";
					}

					// Another file loaded on request: its map is registered for a later switch.
					else if (filename.equals(loadingFilename))
					{
						sendLoaded(filename);
						loadingFilename = "";
					}

					// A merge changes the current map, so it is timestamped for saving and
					// announced as a load of the merged file.
					if (processed)
					{
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
					}
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

				if (filename!=null && filename.equals(loadingFilename))
				{
					sendCancelled(filename);
					loadingFilename = "";
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

				// A missing merge file is recorded so it is not requested again; a missing
				// requested file is reported as an error.
				boolean mergeAndDelete = intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.extra.MERGE_AND_DELETE", false);

				if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);

				else if (filename!=null && filename.equals(loadingFilename))
				{
					sendError();
					loadingFilename = "";
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.extra.MERGE_AND_DELETE",
								false);

				// Errors in merge loads are dropped without a broadcast.
				if (!mergeAndDelete && filename!=null && filename.equals(loadingFilename))
				{
					sendError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on for
	 * other cache files.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key;

			if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.KEY");

				if (key!=null && key.length()>0)
				{
					String path = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY", false);

					if (autoPlay)
					{
						PendingIntent autoPlayIntent =
										intent.getParcelableExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY_INTENT");

						if (autoPlayIntent!=null)
						{
							try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) {}
						}
					}

					// isPendingUrl has just confirmed that pendingUrls is non-null, so it can be
					// used directly.
					if (isPendingUrl(key))
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;

						sendDownloaded(key, path);

						endDownload();
					}

					else sendDownloaded(key, path);
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.KEY");

				if (key!=null && key.length()>0)
				{
					if (isPendingUrl(key))
					{
						if (pendingUrls!=null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						endDownload();
					}
				}
			}

			else if ("com.bririro.nissa.sabyan.offline.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.KEY");

				if (key!=null && key.length()>0)
				{
					if (isPendingUrl(key))
					{
						if (pendingUrls!=null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						endDownload();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	/**
	 * Returning true makes Android call onRebind instead of onBind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) { return true; }

	@Override
	public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first, because the receivers below register through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id "audio_cache" must match the id used in getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel(
				"audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The map made at field initialization is kept unless it is missing or the shared EMPTY
		// instance; itemListener is attached so state changes get a timestamp and a broadcast.
		if (cacheMap==null || cacheMap== AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
		cacheMap.listener = itemListener;

		if (downloaderReceiver==null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver!=null) localBroadcastManager.registerReceiver(downloaderReceiver,
							downloaderFilter);
		}

		if (saverReceiver==null)
		{
			IntentFilter saverFilter = new IntentFilter("com.bririro.nissa.sabyan.offline.mp3.AudioCacheSaver.broadcast.SAVED");

			saverFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver!=null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// The first registration sets the name to empty, meaning no save is running.
				savingFilename = "";
			}
		}

		if (loaderReceiver==null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver!=null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// The first registration sets the name to empty, meaning no load is running.
				loadingFilename = "";
			}
		}

		if (updaterReceiver==null)
		{
			IntentFilter updaterFilter = new IntentFilter(
							"com.bririro.nissa.sabyan.offline.mp3.AudioCacheUpdater.broadcast.SAVED");

			updaterFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.bririro.nissa.sabyan.offline.mp3.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver!=null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before flushCache so that a save still running for currentFilename does not
			// block this final one in startSave.
			savingFilename = "";
		}

		if (loaderReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Any save started here finishes after the receivers are gone, so its result is not
		// received.
		flushCache();
		if (cacheMap!=null)
		{
			// The map stays in the static registry, so its listeners are cleared to stop it
			// calling back into this destroyed instance.
			cacheMap.listener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() { super.onLowMemory(); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.START"))
		{

		}

		else if (action.equals("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

			// An empty or missing FILENAME falls back to the current file.
			if ((filename==null || filename.length()==0) && currentFilename!=null &&
						currentFilename.length()>0) filename = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED the save is skipped unless a change was made after the last
			// successful save started.
			if (!onlyIfChanged || hasUnsavedChanges()) saveFile(filename);
		}

		else if (action.equals("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME");

			if ((filename==null || filename.length()==0) && currentFilename!=null &&
						currentFilename.length()>0) filename = currentFilename;

			loadFile(filename);
		}

		else if (action.equals("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.SET_ITEM")) {}

		else if (action.equals("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.extra.OVERWRITE", false),
							autoPlay = intent.getBooleanExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY", false);

			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY_INTENT");

			download(url, overwrite, autoPlay, autoPlayIntent);
		}

		else if (action.equals("com.bririro.nissa.sabyan.offline.mp3.AudioCache.action.DELETE"))
		{
			deleteCachedUrl(intent.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI"));
		}

		// The system does not recreate the service on its own if it is killed.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Attached to each map in use; timestamps the change for hasUnsavedChanges and broadcasts
	 * STATUS_CHANGE with the state name and the key.
	 */
	private CacheListener.ItemListener itemListener = new CacheListener.ItemListener()
	{
		@Override
		public void onStateChanged(String key, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.STATUS", state.name());
			intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILE", key);

			localBroadcastManager.sendBroadcast(intent);

			if (listener!=null) listener.onStateChanged(key, state);
		}
	};

/* Implementation */

	private void addPendingUrl(String key)
	{
		if (pendingUrls==null) pendingUrls = new ArraySet<>();
		pendingUrls.add(key);
	}

	/**
	 * Sends the cancel request to FileDownloader for currentFilename; the outcome returns as a
	 * CANCELLED broadcast, which ends the count.
	 */
	public final void cancelDownload(String key)
	{
		if (cacheMap!=null && key!=null && key.length()>0)
		{
			CacheItem.CacheState state = cacheMap.getState(key);

			// Only queued or running downloads can be cancelled
			if (state==CacheItem.CacheState.QUEUED || state==CacheItem.CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.bririro.nissa.sabyan.offline.mp3.FileDownloader.action.CANCEL",
								null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", key);
				cancelIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);

				startService(cancelIntent);
			}
		}
	}

	/**
	 * Built once and reused; the progress handler overwrites its text and progress on each update.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder==null)
		{
			notificationBuilder =
							new NotificationCompat.Builder(getApplicationContext(),
											"audio_cache").setContentTitle(
											getString(R.string.status_downloading)).setCategory(
											NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
											android.R.drawable.stat_sys_download).setTicker("")
									.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns true whenever the key is cached, even if the path is empty (nothing changes) or the
	 * file is already gone (the map is reset at once with no DELETED broadcast). Returns false
	 * when there is no map, the key is empty, caching is disabled or the key is not cached. An
	 * existing file is deleted in the background and the map is updated in the callback.
	 */
	public final boolean deleteCachedUrl(String key)
	{
		if (cacheMap!=null && key!=null && key.length()>0 && CachePrefs.isCacheEnabled())
		{
			if (cacheMap.isCached(key))
			{
				String path = cacheMap.getPath(key);
				if (path!=null && path.length()>0)
				{
					File deleteFile = new File(path);
					if (deleteFile.exists())
					{
						new FileDeleteTask(success ->
									{
										if (success)
										{
											cacheMap.setFlag(key, false);
											cacheMap.setState(key, CacheItem.CacheState.READY);
											sendDeleted(key, path);
										}

										else sendErrorMessage(key,
														getString(R.string.unable_to_delete_file,
																		path));
									}).execute(path);

						return true;
					}

					cacheMap.setFlag(key, false);
					cacheMap.setState(key, CacheItem.CacheState.READY);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * A key already pending returns true before the count rises, so repeat requests do not inflate
	 * activeDownloads. Otherwise it returns true when the file is already cached or a download has
	 * started, and false after ending its own count.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoPlay,
					PendingIntent autoPlayIntent)
	{
		if (isPendingUrl(key)) return true;

		Notification notification = getNotificationBuilder().setContentText("").build();

		// The count rises and the service goes to the foreground before any checks. Every counted
		// call relies on a later end event to bring it down; the already-cached answer and a request
		// that starts no download do it themselves.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap!=null && key!=null && key.length()>0)
		{
			// A cached entry whose file no longer exists falls through and is downloaded again.
			if (!overwrite && cacheMap.isCached(key))
			{
				String path = cacheMap.getPath(key);
				if (new File(path).exists())
				{
					cacheMap.setState(key, CacheItem.CacheState.READY);

					Intent alreadyIntent = new Intent();
					alreadyIntent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", key);
					alreadyIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH", path);

					localBroadcastManager.sendBroadcast(alreadyIntent);
					endDownload();
					return true;
				}
			}

			if (CachePrefs.isCacheEnabled())
			{
				cacheMap.setState(key, CacheItem.CacheState.QUEUED);
				// The result of mkdirs is ignored; the path is built and stored in the map before
				// the request so the downloader and later lookups agree.
				new File(cacheMap.getDirectory()).mkdirs();
				String path = cacheMap.buildPath(key);
				cacheMap.setPath(key, path);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", key);
				downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH", cacheMap.getPath(key));
				downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY", autoPlay);
				downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);

				downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoPlayIntent!=null)
					downloadIntent.putExtra(
									"com.bririro.nissa.sabyan.offline.mp3.extra.AUTOPLAY_INTENT",
									autoPlayIntent);

				downloadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.OVERWRITE", false);

				// An HTML reply is treated as unacceptable.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");

				downloadIntent.putStringArrayListExtra(
								"com.bririro.nissa.sabyan.offline.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(downloadIntent);

				// Recorded as pending so the matching end broadcast calls endDownload.
				addPendingUrl(key);

				return true;
			}
		}

		// Nothing was started, so the count raised above is lowered here.
		endDownload();
		return false;
	}

	/**
	 * Starts a download with no overwrite and no autoplay.
	 */
	public final boolean downloadUrl(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Ends one counted download; the last one to end flushes the map and leaves the foreground.
	 */
	private void endDownload()
	{
		activeDownloads--;
		// The count is floored at zero, so extra end events cannot push it negative. With two
		// downloads it goes 2 to 1 (still in the foreground) and then to 0 (save and leave the
		// foreground).
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			flushCache();
			stopForeground(true);
		}
	}

	/**
	 * Starts a save of the current map only when it changed after the last successful save
	 * started.
	 */
	private void flushCache()
	{
		if (hasUnsavedChanges())
		{
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * Returns CacheItem.empty() when there is no map.
	 */
	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap!=null) return cacheMap.getItem(key);

		return CacheItem.empty();
	}

	public final String getCachePath(String key)
	{
		if (cacheMap!=null) return cacheMap.getPath(key);

		return "";
	}

	/**
	 * A change at 1000 after a save that started at 900 gives 1000 > 900, so there are unsaved
	 * changes; after a save that started at 1000 there are none.
	 */
	private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

	public final boolean hasItem(String key)
	{
		if (cacheMap!=null) return cacheMap.hasItem(key);

		return false;
	}

	public final boolean isInCache(String key)
	{
		if (cacheMap!=null) return cacheMap.isCached(key);

		return false;
	}

	/**
	 * Ignores empty names and the file already loading; loadingFilename is set before the service
	 * starts, and a deferred request for the same file is cleared.
	 */
	final void loadFile(String filename)
	{
		if (filename!=null && filename.length()>0 && !filename.equals(loadingFilename))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME", filename);

			loadingFilename = filename;

			startService(loadIntent);

			if (filename.equals(nextFilename)) nextFilename = "";
		}
	}

	/**
	 * Requests a merge of another cache file into the current map unless it is the current file or
	 * has been marked not found in the "AudioCacheService" preferences.
	 */
	public final void loadIfAbsent(String filename)
	{
		if (filename.length()>0)
		{
			boolean notFound = false;

			if (filename.length()>0)
			{
				SharedPreferences prefs =
								getSharedPreferences("AudioCacheService", MODE_PRIVATE);

				if (prefs!=null) notFound = prefs.getBoolean("notfound_"+
								filename, false);
			}

			if (!notFound && !filename.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME", filename);
				intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.MERGE_AND_DELETE", true);

				startService(intent);
			}
		}
	}

	/**
	 * A null map removes the entry; an empty or null filename is ignored.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		if (filename!=null && filename.length()>0)
		{
			if (cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();

			if (cacheMaps!=null)
			{
				if (map!=null) cacheMaps.put(filename, map);
				else cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null when the name is empty or nothing is registered under it.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename!=null && filename.length()>0 && cacheMaps!=null)
			return cacheMaps.get(filename);

		return null;
	}

	final boolean isPendingUrl(String key)
	{
		return (pendingUrls!=null && key!=null && pendingUrls.contains(key));
	}

	/**
	 * Stores "notfound_" plus the filename as true; apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename!=null && filename.length()>0)
		{
			SharedPreferences prefs =
							context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

			if (prefs!=null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor!=null)
				{
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	public final void setItemFlag(String key, boolean value)
	{
		if (cacheMap!=null) cacheMap.setFlag(key, value);
	}

	public final void setItemProgress(String key, int progress)
	{
		if (cacheMap!=null) cacheMap.setProgress(key, progress);
	}

	public final void setItemState(String key, CacheItem.CacheState value)
	{
		if (cacheMap!=null) cacheMap.setState(key, value);
	}

	private void saveFile(String filename) { startSave(filename, cacheMap); }

	/**
	 * The new map is registered under currentFilename, not under the name it was loaded from, and
	 * it receives the entries of the map in use when the two differ.
	 */
	private void setCacheMap(AudioCacheMap map)
	{
		if (map!=null)
		{
			map.mapListener = mapListener;
			map.listener = itemListener;

			if (map!=cacheMap && cacheMap!=null) map.copyFrom(cacheMap);

			cacheMap = map;

			registerCacheMap(currentFilename, cacheMap);
		}
	}

	/**
	 * Without a registered map, a fresh empty one is registered and the loader is asked to fill
	 * it; otherwise the registered map is reused and, when transferCaches is set, the map in use
	 * is copied into it. currentFilename changes only at the end.
	 */
	private void setCurrentFile(String filename, boolean transferCaches)
	{
		AudioCacheMap targetMap = getCacheMap(filename);

		if (targetMap==null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.listener = itemListener;
			registerCacheMap(filename, cacheMap);
			loadFile(filename);
		}

		else
		{
			targetMap.mapListener = mapListener;
			targetMap.listener = itemListener;

			if (transferCaches && cacheMap!=null && targetMap!=cacheMap)
				targetMap.copyFrom(cacheMap);

			cacheMap = targetMap;
		}

		currentFilename = filename;
	}

	/**
	 * The map is registered under the filename so it can be found with getCacheMap; saveStartTime
	 * is recorded for hasUnsavedChanges. A save for the file already being saved is refused.
	 */
	private void startSave(String filename, AudioCacheMap map)
	{
		if (filename!=null && filename.length()>0 && map!=null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);

			AudioCacheService.registerCacheMap(filename, map);
			intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME", filename);

			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Switching to the current file does nothing. From a named file the old map is registered and
	 * saved and the target replaces it without copying; from an unnamed current map, its entries
	 * are copied into the target so they are kept.
	 */
	public final void switchCache(String filename)
	{
		if (filename.length()>0)
		{
			if (cacheMap!=null)
			{
				if (filename.equals(currentFilename)) return;

				if (currentFilename!=null && currentFilename.length()>0)
				{
					registerCacheMap(currentFilename, cacheMap);
					saveFile(currentFilename);
				}

				else
				{
					setCurrentFile(filename, true);
					return;
				}
			}

			setCurrentFile(filename, false);
		}
	}

	private void unregisterCacheMap(String filename)
	{
		if (filename!=null && filename.length()>0 && cacheMaps!=null) cacheMaps.remove(filename);
	}

/* Local Broadcasts */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Announces a load or save that was cancelled for the given cache file.
	 */
	final void sendCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", url);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for a finished download both of the current file and of files recorded through
	 * AudioCacheUpdater.
	 */
	final void sendDownloaded(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FROM_URI", url);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE and no ERROR_MESSAGE, unlike sendErrorMessage, which names
	 * the key and includes the text.
	 */
	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	final void sendErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILE", key);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Announces that a cache file was loaded or merged.
	 */
	final void sendLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.bririro.nissa.sabyan.offline.mp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME", file);

		localBroadcastManager.sendBroadcast(intent);
	}
}
