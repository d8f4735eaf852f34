/*
 * Runs as an Android service that keeps a live AudioCacheMap from audio URIs to local files. It
 * drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services and
 * listens to their local broadcasts. Each helper result lands in one of four inner receivers,
 * which update the map and this service's bookkeeping and re-broadcast the outcome under the
 * AudioCache action names. Maps reach other services through the static cacheMaps registry keyed
 * by cache file name, so a map is registered before a saver is started for it. Status changes
 * stamp lastChangeTime and confirmed saves stamp lastSaveTime, and comparing the two decides
 * whether a save is due. Downloads started here keep the service in the foreground with a progress
 * notification until the count of active downloads falls back to zero, when the map is saved if
 * changed.
 */
package com.galribex.completequranmp3offline;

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

public class AudioCacheService extends Service implements CacheStatusCallback {
	
	/**
	 * Process-wide registry from cache file name to map, created lazily by registerCacheMap and
	 * read through the public static getCacheMap. It outlives any one service instance, so a map
	 * stays reachable by name after onDestroy drops the instance field. Being a ConcurrentHashMap,
	 * a put or remove on one thread is seen by a later get on another.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * When non-null, every status change seen by statusChangeListener is forwarded here after the
	 * STATUS_CHANGE broadcast is sent.
	 */
	private CacheStatusCallback.StatusListener statusCallback = null;

	/**
	 * Both stamps are System.currentTimeMillis() values and both start at 0, so a fresh service
	 * reports nothing unsaved until an item status changes.
	 */
	private long lastChangeTime = 0;
	private long lastSaveTime = 0;

	/**
	 * Name of the save in flight, or empty. startSaver refuses a second save of the same name,
	 * startLoader queues loads while it is non-empty, and the saver receiver reacts only to
	 * results carrying this name.
	 */
	private String savingFileName;
	/**
	 * A single slot rather than a list: a second load requested during the same save overwrites
	 * the first, so only the last request is started when the save ends.
	 */
	private String queuedLoadFileName = "";
	/**
	 * Name of the load in flight, or empty. startLoader skips a repeat of this name, and the
	 * loader receiver ignores CANCELLED and error results for any other name.
	 */
	private String loadingFileName;

	/**
	 * The cache file the live cacheMap belongs to. It starts empty and startDownload tags each
	 * download with it, so downloads begun before any file is chosen still match as current when
	 * their result arrives, because both values are empty.
	 */
	String currentFileName = "";

	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	/**
	 * URIs started here or reported as downloading and not yet settled. It is set back to null
	 * each time it empties, which is why every reader null-checks it first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Raised only by startDownload and lowered once per settled pending download; it is clamped at
	 * zero, and reaching zero triggers saveCurrentIfChanged and stopForeground.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so each use overwrites the text and
	 * progress left by the previous one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Writes a flag under the key notfound_ plus the name in the private AudioCacheService
	 * preferences; a null or empty name is ignored. apply() updates the in-memory preferences at
	 * once and writes to disk in the background.
	 */
	private static void saveNotFoundFlag(Context context, String theFileName) {
		if (theFileName != null && theFileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + theFileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag written by saveNotFoundFlag, returning false when the key is absent. It calls
	 * length() on the name without a null check, so callers must pass a non-null name.
	 */
	@SuppressWarnings("unused")
	static boolean hasNotFoundFlag(Context context, String theFileName) {
		if (theFileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + theFileName, false);
			}
		}
		return false;
	}

	/**
	 * Creates the notification channel, makes sure a live map exists and registers each of the
	 * four receivers once, guarded by null checks; onDestroy unregisters them again.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);


		notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		// Notification channels exist from Android O; getNotificationBuilder posts to this
		// audio_cache channel, kept at low importance with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // No lockscreen notifications please!
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing map or the shared EMPTY placeholder with a fresh one. The status
		// listener is attached in the following lines rather than at construction because
		// statusChangeListener is declared after cacheMap and is still null when the field
		// initializer runs.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(this.mapListener);

		// Broadcast the status changes of the map's items:
		cacheMap.statusListener = this.statusChangeListener;

		// Downloader events DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR are all routed
		// to FileDownloaderReceiver.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galribex.completequranmp3offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galribex.completequranmp3offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.galribex.completequranmp3offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.galribex.completequranmp3offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galribex.completequranmp3offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		// Saver results. savingFileName starts empty here, so the first startSaver call is not
		// mistaken for a repeat and the first load is not queued.
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFileName = "";
			}
		}

		// Loader results. loadingFileName starts empty, so the first startLoader call is not taken
		// for a duplicate of a load in flight.
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}

		// Updater results, for downloads that were recorded into a cache file other than the
		// current one.
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
		}

	}


	/**
	 * All three outcomes clear savingFileName before starting a queued load. This order matters
	 * because startLoader queues again while savingFileName is non-empty, so starting it first
	 * would only put the same name back in the queue.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String broadcastAction = intent.getAction();

			if ("com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {

				String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");

				if (theFileName != null && theFileName.equals(AudioCacheService.this.savingFileName)) {

					// Stamping the time on confirmation is what makes hasUnsavedChanges false
					// again. For example, a change stamped at 1000 ms and this stamp at 1200 ms
					// give 1000 > 1200, which is false.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

					Intent intentToFire = new Intent();
					intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.SAVED");
					intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
					intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILENAME", theFileName);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(intentToFire);

					AudioCacheService.this.savingFileName = "";


					if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
						AudioCacheService.this.startLoader(queuedLoadFileName);
						AudioCacheService.this.queuedLoadFileName = "";
					}
				}

			}
			else if ("com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {

				String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");

				// A cancelled save leaves lastSaveTime untouched, so earlier changes still count
				// as unsaved and the next saveCurrentIfChanged tries again.
				if (theFileName != null && theFileName.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastCancelled(theFileName);
					AudioCacheService.this.savingFileName = "";


					if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
						AudioCacheService.this.startLoader(queuedLoadFileName);
						AudioCacheService.this.queuedLoadFileName = "";
					}
				}

			}
			else if ("com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {

				String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");

				if (theFileName != null && theFileName.equals(AudioCacheService.this.savingFileName)) {

					// The generic error carries no file name; as with a cancel, lastSaveTime is
					// not stamped.
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";


					if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
						AudioCacheService.this.startLoader(queuedLoadFileName);
						AudioCacheService.this.queuedLoadFileName = "";
					}
				}

			}

		}

	}

	/**
	 * The MERGE_AND_DELETE extra chooses the mode. A plain load for the current file makes the
	 * loaded map current. A merge-and-delete load of another file folds the live map into the
	 * loaded one, adopts it under the current name and removes the loaded file from disk and from
	 * the registry. Merge-mode failures stay silent: a missing file only sets the not-found flag,
	 * and an error is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String broadcastAction = intent.getAction();


			if ("com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {

				String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");

				if (theFileName != null && theFileName.length() > 0) {
					if (intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.MERGE_AND_DELETE", false)) {
						if (theFileName != null && theFileName.length() > 0) {
							// Merging the current file into itself is skipped. The loaded map is
							// looked up in the registry; if it is absent, nothing happens and no
							// LOADED is broadcast.
							if (!theFileName.equals(AudioCacheService.this.currentFileName)) {
								AudioCacheMap map = getCacheMap(theFileName);

								// The loaded map was found: merge the current map into it, use it
								// from now on and delete the loaded file.
								if (map != null) {
									if (map != null) {
										map.fileDeleteListener = mapListener;
										map.statusListener = statusChangeListener;
										// The live map's entries are merged into the loaded map
										// before it replaces the live one. It is then registered
										// under currentFileName so that later saves of the current
										// file write the merged map.
										if (map != cacheMap && AudioCacheService.this.cacheMap != null)
											map.mergeFrom(AudioCacheService.this.cacheMap);
										AudioCacheService.this.cacheMap = map;
										registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory. The deletion runs through FileDeleteTask,
									// and its callback ignores the result.
									final File theFile = AudioCacheService.this.getFileStreamPath(theFileName);
									final String theFilePath = theFile.getAbsolutePath();
									if (theFile.exists())
										new FileDeleteTask((succeeded) -> {
										}).execute(theFilePath);
									// The not-found flag and the removed registry entry mark the
									// merged file as gone even while its deletion may still be
									// running.
									AudioCacheService.saveNotFoundFlag(AudioCacheService.this, theFileName);

									registerCacheMap(theFileName, null);

									// Stamping lastChangeTime makes the merged map count as
									// unsaved, so the next saveCurrentIfChanged writes it under
									// the current name.
									AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
									AudioCacheService.this.broadcastLoaded(theFileName);
								}
							}
						}
					}
					else {

						// A result for a file that is no longer current is dropped, and
						// loadingFileName then stays set. switchCacheFile with safely=true adopts
						// the registered map for this name and merges the live map into it first.
						if (theFileName.equals(AudioCacheService.this.currentFileName)) {
							AudioCacheService.this.switchCacheFile(theFileName, true);

							if (theFileName.equals(AudioCacheService.this.queuedLoadFileName))
								AudioCacheService.this.queuedLoadFileName = "";

							// The adopted map counts as changed, so it is written back by the next
							// saveCurrentIfChanged.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(theFileName);

							AudioCacheService.this.loadingFileName = "";
						}

					}
				}

			}
			else if ("com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {

				String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");

				// Only a cancel for the load in flight is reported; loadingFileName is cleared so
				// the same name can be loaded again.
				if (theFileName != null && theFileName.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(theFileName);
					AudioCacheService.this.loadingFileName = "";
				}

			}
			else if ("com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {

				String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.MERGE_AND_DELETE", false);

				// In merge mode a missing file is only flagged, with no broadcast and
				// loadingFileName untouched. In plain mode it is reported as an error for the load
				// in flight.
				if (mergeAndDelete)
					AudioCacheService.saveNotFoundFlag(AudioCacheService.this, theFileName);

				else {
					if (theFileName != null && theFileName.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}


			}
			else if ("com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {

				String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.MERGE_AND_DELETE", false);

				// Errors in merge mode are dropped without a broadcast.
				if (!mergeAndDelete) {

					if (theFileName != null && theFileName.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}

			}

		}

	}

	/**
	 * Results come from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with another cache file. SAVED fires the autoplay intent when asked and re-broadcasts
	 * DOWNLOADED, and each outcome settles a still-pending download the same way the downloader
	 * receiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {


			String broadcastAction = intent.getAction();

			if ("com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {

				String key = intent.getStringExtra("com.galribex.completequranmp3offline.extra.KEY");

				if (key != null && key.length() > 0) {

					String path = intent.getStringExtra("com.galribex.completequranmp3offline.extra.PATH");

					// Sending a PendingIntent that has been cancelled throws CanceledException; it
					// is swallowed so the download is still reported.
					if (intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.AUTOPLAY", false)) {
						PendingIntent onAutoPlay = intent.getParcelableExtra("com.galribex.completequranmp3offline.extra.AUTOPLAY_INTENT");
						if (onAutoPlay != null) {
							try {
								onAutoPlay.send();
							}
							catch (PendingIntent.CanceledException ce) {/**/}
						}
					}

					// If FileDownloaderReceiver already removed this key, it also lowered the
					// count there, so only the broadcast is sent here. A key that is still pending
					// is settled here instead, so each download is counted down once.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						AudioCacheService.this.broadcastDownloaded(key, path);

						// Example: with two downloads active, the first settled result leaves 1
						// and the notification stays up. The second brings the count to 0, saves
						// if changed and calls stopForeground(true), which also removes the
						// notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else
						AudioCacheService.this.broadcastDownloaded(key, path);
				}
			}
			else if ("com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {

				String key =  intent.getStringExtra("com.galribex.completequranmp3offline.extra.KEY");

				if (key != null && key.length() > 0) {
					// A cancel sends no broadcast; it only settles the pending entry and the
					// count.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}

			}
			else if ("com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {

				String key =  intent.getStringExtra("com.galribex.completequranmp3offline.extra.KEY");

				if (key != null && key.length() > 0) {
					// An updater error is settled like a cancel, with no broadcast.
					if (isPendingDownload(key)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}

			}

		}

	}

	/**
	 * An event is handled when its download was tagged with currentFileName or the live map
	 * already tracks its URI. A finished download tagged with another file is also passed to
	 * AudioCacheUpdater so that file's saved map records it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String broadcastAction = intent.getAction();

			String theAudioCacheFilename = intent.getStringExtra("com.galribex.completequranmp3offline.extra.AUDIO_CACHE_FILENAME");
			// AUDIO_CACHE_FILENAME is set from currentFileName by startDownload, so this is true
			// when the download began while the same file was current.
			boolean currentOrLoadedFile = theAudioCacheFilename != null && theAudioCacheFilename.equals(AudioCacheService.this.currentFileName);

			if ("com.galribex.completequranmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {

				String theURI =  intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");

				if (theURI != null && theURI.length() > 0 && (currentOrLoadedFile || AudioCacheService.this.cacheMap.isTracked(theURI))) {
					String thePath = intent.getStringExtra("com.galribex.completequranmp3offline.extra.TO_PATH");
					// Each setStatus passes through statusChangeListener, so it also broadcasts
					// STATUS_CHANGE and marks the map as changed.
					AudioCacheService.this.cacheMap.setStatus(theURI, CacheItem.CacheItemStatus.DOWNLOADING);

					// A download reported by the downloader joins pendingDownloads even when
					// another caller started it, but activeDownloads is raised only by
					// startDownload.
					addPendingDownload(theURI);

					Intent intentToFire = new Intent();
					intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.DOWNLOADING");
					intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
					intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FROM_URI", theURI);
					intentToFire.putExtra("com.galribex.completequranmp3offline.extra.TO_PATH", thePath);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(intentToFire);
				}

			}
			else if ("com.galribex.completequranmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {

				String theURI =  intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");

				if (theURI != null && theURI.length() > 0)
					if (currentOrLoadedFile || AudioCacheService.this.cacheMap.isTracked(theURI)) {

						String thePath = intent.getStringExtra("com.galribex.completequranmp3offline.extra.TO_PATH");

						// The map is updated before the DOWNLOADED broadcast, so a receiver that
						// queries the service on that broadcast finds the item already downloaded.
						AudioCacheService.this.cacheMap.setDownloaded(theURI, true);
						AudioCacheService.this.cacheMap.setStatus(theURI, CacheItem.CacheItemStatus.DOWNLOADED);


						if (intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.AUTOPLAY", false)) {
							PendingIntent onAutoPlay = intent.getParcelableExtra("com.galribex.completequranmp3offline.extra.AUTOPLAY_INTENT");
							if (onAutoPlay != null) {
								try {
									onAutoPlay.send();
								}
								catch (PendingIntent.CanceledException ce) {/**/}
							}
						}

						// Read before the removal below: after removal, isPendingDownload would
						// always be false and a pending download tagged with another file would
						// never be counted down.
						boolean toBePublished = currentOrLoadedFile || isPendingDownload(theURI);


						if (pendingDownloads != null) {
							pendingDownloads.remove(theURI);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(theURI, thePath);

						if (toBePublished) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				// A download for another cache file is recorded by the updater:
				if (!currentOrLoadedFile) {
					String theTargetPath =  intent.getStringExtra("com.galribex.completequranmp3offline.extra.TO_PATH");

					if (theAudioCacheFilename != null && !theAudioCacheFilename.isEmpty()
							&& theURI != null && !theURI.isEmpty()
							&& theTargetPath != null && !theTargetPath.isEmpty()) {

						Intent updaterIntent = new Intent("com.galribex.completequranmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null) {
							// All the downloader's extras are copied, then the file name, KEY and
							// PATH are set; the updater receiver later reads KEY and PATH back
							// under these names.
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.galribex.completequranmp3offline.extra.AUDIO_CACHE_FILENAME", theAudioCacheFilename);
						updaterIntent.putExtra("com.galribex.completequranmp3offline.extra.KEY", theURI);
						updaterIntent.putExtra("com.galribex.completequranmp3offline.extra.PATH", theTargetPath);

						// Started as a foreground service, so from Android O the updater has to
						// call startForeground shortly after starting.
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}

				}

			}
			else if ("com.galribex.completequranmp3offline.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {

				String theURI =  intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");

				// Progress only updates the notification; the map and pendingDownloads are
				// untouched.
				if (theURI != null && theURI.length() > 0 && (currentOrLoadedFile || AudioCacheService.this.cacheMap.isTracked(theURI))) {
					long progress = intent.getLongExtra("com.galribex.completequranmp3offline.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.galribex.completequranmp3offline.extra.TOTAL_BYTES", 0);

					String thePath = intent.getStringExtra("com.galribex.completequranmp3offline.extra.TO_PATH");
					String theFilename = "";
					if (thePath != null) {
						// Example: "/files/cache/001.mp3" yields "001.mp3". A path with only
						// backslashes, such as "dir\\b.mp3", yields "b.mp3", and a path with no
						// separator is used whole.
						int start = thePath.lastIndexOf('/');
						if (start < 0)
							start = thePath.lastIndexOf('\\');
						if (start >= 0)
							theFilename = thePath.substring(start + 1);
						else
							theFilename = thePath;
					}

					// Both byte counts are narrowed to int for setProgress. When both extras are
					// missing they are 0, and setProgress(0, 0, false) shows no bar.
					Notification notification= getNotificationBuilder()
							.setContentText(theFilename)
							.setProgress((int) total,(int) progress,false)
							.build();

					// Posting under the id passed to startForeground updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);

				}

			}
			else if ("com.galribex.completequranmp3offline.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {

				String theURI =  intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");

				if (theURI != null && theURI.length() > 0 && (currentOrLoadedFile || AudioCacheService.this.cacheMap.isTracked(theURI))) {

					AudioCacheService.this.cacheMap.setStatus(theURI, CacheItem.CacheItemStatus.CANCELLED);

					// Unlike DOWNLOADED, a cancelled download is removed from pendingDownloads
					// only when it counts.
					boolean toBePublished = currentOrLoadedFile || isPendingDownload(theURI);

					if (toBePublished) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(theURI);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}

			}
			else if ("com.galribex.completequranmp3offline.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {

				String theURI =  intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");

				if (theURI != null && theURI.length() > 0 && (currentOrLoadedFile || AudioCacheService.this.cacheMap.isTracked(theURI))) {

					AudioCacheService.this.cacheMap.setStatus(theURI, CacheItem.CacheItemStatus.ERROR);

					String theErrorMessage = intent.getStringExtra("com.galribex.completequranmp3offline.extra.ERROR_MESSAGE");
					// A downloader message is forwarded in the FILE extra of the ERROR broadcast;
					// without one, broadcastError sends an empty FILE.
					if (theErrorMessage != null && theErrorMessage.length() > 0) {
						Intent intentToFire = new Intent();
						intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.ERROR");
						intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
						intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILE", theErrorMessage);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(intentToFire);
					}
					else
						AudioCacheService.this.broadcastError();

					// Settled exactly like a cancel, after the error broadcast has gone out.
					boolean toBePublished = currentOrLoadedFile || isPendingDownload(theURI);

					if (toBePublished) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(theURI);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}

				}

			}

		}
	}


	/**
	 * Saves the live map under currentFileName only when a change is newer than the last confirmed
	 * save. startSaver then also skips an empty name or a save of the same name already running.
	 */
	private void saveCurrentIfChanged() {

		if (this.hasUnsavedChanges()) {
			this.startSaver(this.currentFileName, this.cacheMap);
		}

	}

	/**
	 * Saves without checking for changes; callers that want the check use saveCurrentIfChanged or
	 * the ONLY_IF_CHANGED extra.
	 */
	final void saveToCache(String theFileName) {

		this.startSaver(theFileName, this.cacheMap);

	}

	/**
	 * The map goes into the static registry before the saver starts, because the intent carries
	 * only the file name. A save for a different name while one is running is still started and
	 * replaces savingFileName, so the saver receiver then drops results for the earlier name.
	 */
	private void startSaver(String theFileName, AudioCacheMap theMap) {

		if (theFileName != null && theFileName.length() > 0
				&& theMap != null && !theFileName.equals(AudioCacheService.this.savingFileName)) {

			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(theFileName, theMap);

			saverIntent.putExtra("com.galribex.completequranmp3offline.extra.FILENAME", theFileName);

			AudioCacheService.this.savingFileName = theFileName;

			// As a foreground service, the saver has to call startForeground on Android O and
			// later.
			ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}

	/**
	 * The saving check comes before the name check, so a null or empty name passed during a save
	 * clears the queue; the saver receiver skips null and empty queued names.
	 */
	final void startLoader(String theFileName) {

		// The same file is not loaded twice at once. loadingFileName is reset by the loader
		// receiver on LOADED, CANCELLED or error. A load asked for during a save waits in
		// queuedLoadFileName, and the saver receiver starts it when the save ends.
		if (this.savingFileName != null && this.savingFileName.length() > 0)
			this.queuedLoadFileName = theFileName;
		else if (theFileName != null && theFileName.length() > 0 && !theFileName.equals(AudioCacheService.this.loadingFileName)) {

			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

			loaderIntent.putExtra("com.galribex.completequranmp3offline.extra.FILENAME", theFileName);

			AudioCacheService.this.loadingFileName = theFileName;

			startService(loaderIntent);

			// A queued name started directly here is cleared so the saver receiver does not start
			// it a second time.
			if (theFileName.equals(queuedLoadFileName))
				queuedLoadFileName = "";
		}
	}

	/**
	 * A null map removes the name, as the merge path does for a merged-away file. Null or empty
	 * names are ignored, and the registry is created on first use.
	 */
	public static void registerCacheMap(String theFileName, AudioCacheMap theMap) {

		if (theFileName != null && theFileName.length() > 0) {
			if (AudioCacheService.cacheMaps == null)
				AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
			if (AudioCacheService.cacheMaps != null) {
				if (theMap != null)
					AudioCacheService.cacheMaps.put(theFileName, theMap);
				else
					AudioCacheService.cacheMaps.remove(theFileName);
			}
		}

	}

	/**
	 * Returns null for a null or empty name, an unknown name, or when nothing has been registered
	 * yet.
	 */
	public static AudioCacheMap getCacheMap(String theFileName) {

		AudioCacheMap result = null;

		if (theFileName != null && theFileName.length() > 0 && AudioCacheService.cacheMaps != null)
			result = AudioCacheService.cacheMaps.get(theFileName);

		return result;
	}

	/**
	 * With a registered map for the name, the map is adopted, its listeners are re-wired and, when
	 * safely is true, the live map is merged in first. With none, a fresh empty map is registered
	 * and a load is requested, and the live map's entries are not carried over. currentFileName is
	 * set in both cases.
	 */
	final void switchCacheFile(String theFileName, boolean safely) {
		AudioCacheMap theNewMap = AudioCacheService.getCacheMap(theFileName);
		if (theNewMap == null) {
			// We can create one for later use, then start loading:
			AudioCacheService.this.cacheMap = new AudioCacheMap(this.mapListener);
			AudioCacheService.this.cacheMap.statusListener = this.statusChangeListener;
			AudioCacheService.registerCacheMap(theFileName, AudioCacheService.this.cacheMap);
			AudioCacheService.this.startLoader(theFileName);
		}
		else {
			theNewMap.fileDeleteListener = this.mapListener;
			theNewMap.statusListener = this.statusChangeListener;
			if (safely && AudioCacheService.this.cacheMap != null && theNewMap != AudioCacheService.this.cacheMap)
				theNewMap.mergeFrom(AudioCacheService.this.cacheMap);
			AudioCacheService.this.cacheMap = theNewMap;
		}
		AudioCacheService.this.currentFileName = theFileName;
	}

	/**
	 * Example: lastChangeTime 1500 and lastSaveTime 1200 give true; equal stamps, including the
	 * initial 0 and 0, give false.
	 */
	private boolean hasUnsavedChanges() {
		return (this.lastChangeTime > this.lastSaveTime);
	}

	/**
	 * Recreates the set after it was dropped for being empty; adding a URI already present leaves
	 * it unchanged.
	 */
	private void addPendingDownload(String theURI) {
		if (this.pendingDownloads == null)
			this.pendingDownloads = new ArraySet<String>();

		this.pendingDownloads.add(theURI);
	}

	final boolean isPendingDownload(String theURI) {
		return (this.pendingDownloads != null && theURI != null && this.pendingDownloads.contains(theURI));
	}

	/**
	 * A plain download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean downloadFile(String theURI) {

		return AudioCacheService.this.startDownload(theURI, false, false, null);
	}

	/**
	 * Ongoing, alert-once notification on the audio_cache channel; alert-once keeps later progress
	 * updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached on disk, or a download was
	 * started. Returns false for a null map, a null or empty URI, or no network.
	 */
	public final boolean startDownload(String sourceURI, boolean overwrite, boolean autoplay, PendingIntent onAutoPlay) {

		if (this.isPendingDownload(sourceURI))
			return true;

		if (AudioCacheService.this.cacheMap != null && sourceURI != null && sourceURI.length() > 0) {

			// An existing entry whose file is missing on disk falls through to a fresh download.
			if (!overwrite && AudioCacheService.this.cacheMap.hasEntry(sourceURI)) {
				// Or just say it's already done:
				String thePath =  AudioCacheService.this.cacheMap.getFilePath(sourceURI);
				File f = new File(thePath);
				if (f.exists()) {
					AudioCacheService.this.cacheMap.setStatus(sourceURI, CacheItem.CacheItemStatus.READY);

					Intent intentToFire = new Intent();
					intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
					intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
					intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FROM_URI", sourceURI);
					intentToFire.putExtra("com.galribex.completequranmp3offline.extra.TO_PATH", thePath);
					localBroadcastManager.sendBroadcast(intentToFire);
					return true;
				}
			}

			// Start the download
			if (NetworkState.isAvailable()) {
				// QUEUED is set and a new path from createFilePath is stored before the intent
				// reads it back through getFilePath.
				AudioCacheService.this.cacheMap.setStatus(sourceURI, CacheItem.CacheItemStatus.QUEUED);

				File f = new File(AudioCacheService.this.cacheMap.getDirectory());
				// The result of mkdirs is not checked; it also returns false when the directory
				// already exists.
				f.mkdirs();
				String cachedFilePath = AudioCacheService.this.cacheMap.createFilePath(sourceURI);

				AudioCacheService.this.cacheMap.setFilePath(sourceURI, cachedFilePath);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.galribex.completequranmp3offline.extra.FROM_URI", sourceURI);
				downloadIntent.putExtra("com.galribex.completequranmp3offline.extra.TO_PATH", AudioCacheService.this.cacheMap.getFilePath(sourceURI));
				downloadIntent.putExtra("com.galribex.completequranmp3offline.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.galribex.completequranmp3offline.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.galribex.completequranmp3offline.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFileName);
				downloadIntent.putExtra("com.galribex.completequranmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (onAutoPlay != null)
					downloadIntent.putExtra("com.galribex.completequranmp3offline.extra.AUTOPLAY_INTENT", onAutoPlay);
				// The downloader is always sent OVERWRITE false; the overwrite argument only
				// decides whether the existing-file check above runs.
				downloadIntent.putExtra("com.galribex.completequranmp3offline.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.galribex.completequranmp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				Notification notification = getNotificationBuilder().setContentText("").build();
				// Raised once per started download and lowered by its settled result. A second
				// startForeground with the same id reposts the same notification.
				this.activeDownloads++;
				this.startForeground(R.id.audio_download_notification, notification);

				startService(downloadIntent);

				// Rather than doing a request to check if the download is queued, we just keep track ourselves:
				addPendingDownload(sourceURI);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true whenever the map has an entry for the URI, even if its path is empty and
	 * nothing is done. An existing file is deleted through FileDeleteTask, with flags reset and
	 * DELETED broadcast only in the callback on success. A missing file just has its flags reset
	 * at once, with no broadcast.
	 */
	public final boolean deleteCachedFile(final String sourceURI) {

		if (AudioCacheService.this.cacheMap != null && sourceURI != null && sourceURI.length() > 0) {
			if (AudioCacheService.this.cacheMap.hasEntry(sourceURI)) {
				final String filePath =  AudioCacheService.this.cacheMap.getFilePath(sourceURI);
				if (filePath != null && filePath.length() > 0) {
					File f = new File(filePath);
					if (f.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onFinished(boolean succeeded) {
								if (succeeded) {
									AudioCacheService.this.cacheMap.setDownloaded(sourceURI, false);
									AudioCacheService.this.cacheMap.setStatus(sourceURI, CacheItem.CacheItemStatus.READY);
									AudioCacheService.this.broadcastDeleted(sourceURI, filePath);
								}
								else
									AudioCacheService.this.broadcastErrorMessage(sourceURI, getString(R.string.unable_to_delete_file, filePath));
							}
						}).execute(filePath);
					}
					else {
						AudioCacheService.this.cacheMap.setDownloaded(sourceURI, false);
						AudioCacheService.this.cacheMap.setStatus(sourceURI, CacheItem.CacheItemStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The broadcast helpers below all send on the local broadcast manager with CATEGORY_DEFAULT,
	 * matching the filters used in this service.
	 */
	final void broadcastLoaded(String theFileName) {

		Intent intentToFire = new Intent();
		intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.LOADED");
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILENAME", theFileName);
		localBroadcastManager.sendBroadcast(intentToFire);

	}

	final void broadcastCancelled(String theFileName) {

		Intent intentToFire = new Intent();
		intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.CANCELLED");
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILENAME", theFileName);
		localBroadcastManager.sendBroadcast(intentToFire);

	}

	final void broadcastDownloaded(String theURI, String thePath) {
		Intent intentToFire = new Intent();
		intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.DOWNLOADED");
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FROM_URI", theURI);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.TO_PATH", thePath);
		localBroadcastManager.sendBroadcast(intentToFire);
	}

	final void broadcastDeleted(String theFromURI, String theLocalPath) {

		Intent intentToFire = new Intent();
		intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.DELETED");
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FROM_URI", theFromURI);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.TO_PATH", theLocalPath);
		localBroadcastManager.sendBroadcast(intentToFire);
	}

	/**
	 * Carries no message, only an empty FILE extra, unlike broadcastErrorMessage, which sends both
	 * ERROR_MESSAGE and FILE.
	 */
	final void broadcastError() {
		Intent intentToFire = new Intent();
		intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.ERROR");
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intentToFire);
	}

	final void broadcastErrorMessage(String theFile, String theErrorMessage) {
		Intent intentToFire = new Intent();
		intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.ERROR");
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.ERROR_MESSAGE", theErrorMessage);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILE", theFile);
		localBroadcastManager.sendBroadcast(intentToFire);
	}

	/**
	 * Given to each AudioCacheMap this service creates or adopts. It turns a reported deletion
	 * into a DELETED broadcast, or into an error carrying the unable_to_delete_file text when the
	 * deletion failed.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onFileDeleted(String quranURI, String localPath, boolean deleted) {
			if (deleted)
				AudioCacheService.this.broadcastDeleted(quranURI, localPath);
			else
				AudioCacheService.this.broadcastErrorMessage(quranURI, getString(R.string.unable_to_delete_file, localPath));
		}
	};

	/**
	 * Instance field initializers run in declaration order, so mapListener above is already set
	 * here. statusChangeListener below is still null at this point, which is why onCreate and
	 * switchCacheFile attach it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);

	/**
	 * Every item status change on the live map passes here. It stamps lastChangeTime so that
	 * hasUnsavedChanges turns true, broadcasts STATUS_CHANGE with the enum constant's name, and
	 * forwards to statusCallback if one is set.
	 */
	private CacheStatusCallback.StatusListener statusChangeListener = new CacheStatusCallback.StatusListener() {

		@Override
		public void onStatusChanged(String theQuranURI, CacheItem.CacheItemStatus newStatus) {

			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			Intent intentToFire = new Intent();
			intentToFire.setAction("com.galribex.completequranmp3offline.AudioCache.broadcast.STATUS_CHANGE");
			intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
			intentToFire.putExtra("com.galribex.completequranmp3offline.extra.STATUS", newStatus.name());
			intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILE", theQuranURI);
			localBroadcastManager.sendBroadcast(intentToFire);

			if (AudioCacheService.this.statusCallback != null)
				AudioCacheService.this.statusCallback.onStatusChanged(theQuranURI, newStatus);
		}
	};


	/**
	 * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not
	 * recreate the service after killing it unless start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// START has no effect beyond creating and starting the service.
		if (action.equals("com.galribex.completequranmp3offline.AudioCache.action.START")) {
		}
		else if (action.equals("com.galribex.completequranmp3offline.AudioCache.action.SAVE_CACHE")) {
			// An empty name falls back to currentFileName; if both are empty, startSaver ignores
			// the request.
			String params = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");
			if (params == null || params.length() == 0) {
				if (this.currentFileName != null && this.currentFileName.length() > 0)
					params = this.currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || this.hasUnsavedChanges()) {
				this.saveToCache(params);
			}
		}
		else if (action.equals("com.galribex.completequranmp3offline.AudioCache.action.LOAD_CACHE")) {
			// Same fallback as SAVE_CACHE; startLoader ignores the request if the name is still
			// empty, or queues it while a save is running.
			String params = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");
			if (params == null || params.length() == 0) {
				if (this.currentFileName != null && this.currentFileName.length() > 0)
					params = this.currentFileName;
			}
			this.startLoader(params);
		}
		else if (action.equals("com.galribex.completequranmp3offline.AudioCache.action.SET_ITEM")) {
			String sourceURI = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");
			String status = intent.getStringExtra("com.galribex.completequranmp3offline.extra.STATUS");
			// The status extra must be the exact name of a CacheItemStatus constant; valueOf
			// throws otherwise.
			this.setStatus(sourceURI, CacheItem.CacheItemStatus.valueOf(status));
		}
		else if (action.equals("com.galribex.completequranmp3offline.AudioCache.action.DOWNLOAD")) {
			String sourceURI = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.AUTOPLAY", false);
			PendingIntent onAutoPlay = intent.getParcelableExtra("com.galribex.completequranmp3offline.extra.AUTOPLAY_INTENT");
			this.startDownload(sourceURI, overwrite, autoplay, onAutoPlay);
		}
		else if (action.equals("com.galribex.completequranmp3offline.AudioCache.action.DELETE")) {
			String sourceURI = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");
			this.deleteCachedFile(sourceURI);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Receivers are unregistered first, then the map is saved if needed. savingFileName was
	 * cleared above, so this final startSaver is not blocked by an earlier save. After cacheMap is
	 * nulled, the map stays reachable through the registry, where startSaver put it.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		this.saveCurrentIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.fileDeleteListener = null;
		}

		this.cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder built around this service.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Falls back to CacheItem.empty() once onDestroy has nulled cacheMap. The other accessors
	 * below likewise return false or an empty string, or do nothing.
	 */
	public final CacheItem getCacheItem(String theQuranURI) {

		if (this.cacheMap != null)
			return this.cacheMap.getItem(theQuranURI);

		return CacheItem.empty();
	}

	public final boolean isTracked(String theQuranURI) {

		if (this.cacheMap != null)
			return this.cacheMap.isTracked(theQuranURI);

		return false;
	}

	public final boolean hasCacheEntry(String theQuranURI) {

		if (this.cacheMap != null)
			return this.cacheMap.hasEntry(theQuranURI);

		return false;
	}

	public final void setDownloadedFlag(String theQuranURI, boolean on) {

		if (this.cacheMap != null)
			this.cacheMap.setDownloaded(theQuranURI, on);

	}

	/**
	 * Sets an item's progress on the live map; the call is ignored after onDestroy.
	 */
	public final void setProgress2(String theQuranURI, int progress) {
		if (this.cacheMap != null)
			this.cacheMap.setProgress(theQuranURI, progress);
	}

	public final void setStatus(String theQuranURI, CacheItem.CacheItemStatus status) {

		if (this.cacheMap != null)
			this.cacheMap.setStatus(theQuranURI, status);

	}

	public final String getFilePath(String theQuranURI) {

		if (this.cacheMap != null)
			return this.cacheMap.getFilePath(theQuranURI);

		return "";
	}

}
