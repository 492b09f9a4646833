/*
 * Keeps an in-memory map of audio download entries for the selected cache file, starts downloads,
 * and loads and saves cache files through the FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services. Public methods and onStartCommand actions start those services,
 * and their local broadcasts come back to four inner receivers registered in onCreate. The
 * receivers update the current map, pendingDownloads and activeDownloads, then re-broadcast
 * AudioCache.* actions for the rest of the app. The static cacheMap registry holds maps by file
 * name for every instance, and lastChangeTime compared with lastSaveTime decides whether a save is
 * needed. onCreate must run before any send or receiver method, because all of them use
 * broadcastManager. Each started download raises activeDownloads and each finished one lowers it,
 * and at zero the map is saved and the foreground notification is removed.
 */
package briverel.quran.misharialbaghli;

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

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Capacity given to every AudioCacheMap built here and returned by getCacheCapacity.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Wall-clock milliseconds of the latest status change, load or merge. saveIfChanged and
	 * hasUnsavedChanges compare it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only from savedChangeTime when a matching SAVED arrives, so a change made during a save
	 * stays unsaved. Example: a save starts with lastChangeTime 100, a change at 150 follows, then
	 * SAVED sets lastSaveTime to 100, which is still below 150.
	 */
	private long lastSaveTime;
	/** lastChangeTime when the running save started: a change after it is not in that save. */
	private long savedChangeTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file whose map is held in cache. It is empty until setCurrentCache runs, and
	 * save and load requests without a name fall back to it.
	 */
	private String currentFileName = "";
	/**
	 * File a loader is running for. startLoader skips starting the same name twice, and the loader
	 * receiver clears it on a result.
	 */
	private String loadingFileName;
	/**
	 * Each saver result handler starts a loader for this name when it is non-empty and then clears
	 * it.
	 */
	private String pendingLoadFileName = "";
	/**
	 * While this holds a name, startSaver will not start a second save of it, and the saver
	 * receiver ignores results for other names.
	 */
	private String savingFileName;
	/**
	 * Downloads holding the foreground notification. It is raised in startForegroundNotification,
	 * lowered by every finish handler and clamped at zero, and at zero a save runs and the service
	 * leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * Given to every map built here and reattached to maps taken from the registry. It turns a
	 * delete result into a DELETED broadcast or an ERROR carrying a message.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
			new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				sendDeleted(key, path);
			} else {
				sendErrorMessage(key,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * onCreate replaces this map if it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
			deleteListener);

	/**
	 * Keys started by startDownload or reported DOWNLOADING. Handlers set it to null when the last
	 * key leaves, so every reader checks for null, and startDownload returns at once for a key
	 * already here.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static registry of maps keyed by cache file name, shared by every instance. putCacheMap
	 * creates it lazily as a ConcurrentHashMap, and lookups return null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMap;
	/**
	 * Set in onCreate. Every send method and receiver registration goes through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Optional extra listener. Each status change is broadcast first and then forwarded here.
	 */
	private StatusListener statusListener;
	/**
	 * Attached as statusListener of the current map. Each change stamps lastChangeTime, which
	 * marks the map unsaved, then broadcasts STATUS_CHANGE with the state name and file.
	 */
	private StatusListener broadcastStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fileName, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent;

			intent = new Intent();
			intent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("briverel.quran.misharialbaghli.extra.STATUS", state.name());
			intent.putExtra("briverel.quran.misharialbaghli.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(fileName, state);
			}
		}
	};

	/**
	 * Handles results from AudioCacheSaver. SAVED, CANCELLED and ERROR each clear savingFileName
	 * and then start any pending loader, but only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent newintent;
			String action = intent.getAction();
			String fname;

			if ("briverel.quran.misharialbaghli.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
				// Results for any name other than the save in progress are dropped.
				if (fname != null && fname.equals(savingFileName)) {
					// Uses the change time captured when this save started, so changes made after
					// it still count as unsaved.
					lastSaveTime = savedChangeTime;

					newintent = new Intent();
					newintent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.SAVED");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("briverel.quran.misharialbaghli.extra.FILENAME", fname);
					broadcastManager.sendBroadcast(newintent);

					// Clearing lets startSaver start a new save of this name.
					savingFileName = "";

					fname = pendingLoadFileName;
					if (fname != null && fname.length() > 0) {
						startLoader(fname);
						// startLoader returns before clearing when the name is already loading, so
						// it is cleared here too.
						pendingLoadFileName = "";
					}
				}
				return;
			}

			if ("briverel.quran.misharialbaghli.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
				if (fname != null && fname.equals(savingFileName)) {
					sendCancelled(fname);
					savingFileName = "";

					fname = pendingLoadFileName;
					if (fname != null && fname.length() > 0) {
						startLoader(fname);
						pendingLoadFileName = "";
					}
				}
				return;
			}

			if ("briverel.quran.misharialbaghli.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
				if (fname != null && fname.equals(savingFileName)) {
					// sendError sends an empty FILE, so listeners get no detail for a failed save.
					sendError();
					savingFileName = "";

					fname = pendingLoadFileName;
					if (fname != null && fname.length() > 0) {
						startLoader(fname);
						pendingLoadFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads for a cache file other than
	 * the current one. Only keys still in pendingDownloads release a unit of activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			String path;

			if ("briverel.quran.misharialbaghli.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("briverel.quran.misharialbaghli.extra.KEY");
				if (key != null && key.length() > 0) {
					path = intent.getStringExtra("briverel.quran.misharialbaghli.extra.PATH");

					// The autoplay PendingIntent is fired before DOWNLOADED is broadcast, and a
					// cancelled intent is ignored.
					if (intent.getBooleanExtra(
							"briverel.quran.misharialbaghli.extra.AUTOPLAY", false)) {
						PendingIntent pending = intent.getParcelableExtra(
								"briverel.quran.misharialbaghli.extra.AUTOPLAY_INTENT");
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// For a key this instance is not tracking, DOWNLOADED is still broadcast, but
					// the active count stays as it is.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						sendDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// The last active download has ended, so unsaved changes are written
							// first and then the notification is removed along with foreground
							// state.
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						sendDownloaded(key, path);
					}
				}
				return;
			}

			if ("briverel.quran.misharialbaghli.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("briverel.quran.misharialbaghli.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			if ("briverel.quran.misharialbaghli.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("briverel.quran.misharialbaghli.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results of two kinds. A MERGE_AND_DELETE load, started by
	 * preloadCache, folds another file's map into the current one and deletes that file. A plain
	 * load, started by startLoader, finishes loading currentFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent newintent;
			String action = intent.getAction();
			String fname;
			boolean changed;

			if ("briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
				if (fname != null && fname.length() > 0) {
					// Without MERGE_AND_DELETE, a LOADED for a file that is not currentFileName is
					// dropped.
					if (intent.getBooleanExtra(
							"briverel.quran.misharialbaghli.extra.MERGE_AND_DELETE", false)) {
						changed = false;
						// A preload of the current file is skipped. If no map is registered under
						// fname, nothing changes and no LOADED is sent.
						if (fname.length() > 0 &&
								!fname.equals(currentFileName)) {
							AudioCacheMap loaded = getCacheMap(fname);
							if (loaded != null) {
								loaded.deleteListener = deleteListener;
								loaded.statusListener = broadcastStatusListener;
								if (loaded != cache && cache != null) {
									// Entries of the current map are merged into the loaded one,
									// which then replaces it.
									loaded.merge(cache);
								}
								cache = loaded;
								// The merged map is registered under the current file name, so the
								// data from fname now belong to the current file.
								AudioCacheService.putCacheMap(currentFileName, cache);

								File file = getFileStreamPath(fname);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The result of deleting the preloaded file is ignored.
									FileDeleteTask.DeleteCallback callback =
											new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {
										}
									};
									new FileDeleteTask(callback).
											execute(new String[] {path});
								}
								// Marking the file not found makes later preloadCache calls for it
								// return early, so a file is merged and deleted only once.
								markFileNotFound(AudioCacheService.this, fname);

								if (fname.length() > 0 && cacheMap != null) {
									// The registry entry for fname is dropped, since its contents
									// now live under currentFileName.
									cacheMap.remove(fname);
								}
								changed = true;
							}
						}
						if (changed) {
							// The merge counts as a change, so the next saveIfChanged writes the
							// merged map.
							lastChangeTime = System.currentTimeMillis();

							newintent = new Intent();
							newintent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.LOADED");
							newintent.addCategory(Intent.CATEGORY_DEFAULT);
							newintent.putExtra("briverel.quran.misharialbaghli.extra.FILENAME", fname);
							broadcastManager.sendBroadcast(newintent);
						}
					} else if (fname.equals(currentFileName)) {
						// mergeCurrent=true merges the map in use into the map now registered for
						// this file when the two differ. Entries set on the placeholder while
						// loading are therefore carried over.
						setCurrentCache(fname, true);
						// The deferred load is satisfied by this result.
						if (fname.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}

						// Stamped as a change so entries merged in from the placeholder are
						// written by the next save.
						lastChangeTime = System.currentTimeMillis();

						newintent = new Intent();
						newintent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.LOADED");
						newintent.addCategory(Intent.CATEGORY_DEFAULT);
						newintent.putExtra("briverel.quran.misharialbaghli.extra.FILENAME", fname);
						broadcastManager.sendBroadcast(newintent);

						// Clearing lets a later startLoader load this name again.
						loadingFileName = "";
					}
				}
				return;
			}

			if ("briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
				// Only a cancel for the load in progress is reported.
				if (fname != null && fname.equals(loadingFileName)) {
					sendCancelled(fname);
					loadingFileName = "";
				}
				return;
			}

			if ("briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
				// A preload whose file is missing is marked so preloadCache stops retrying it.
				// markFileNotFound returns at once for a null or empty name.
				if (intent.getBooleanExtra(
						"briverel.quran.misharialbaghli.extra.MERGE_AND_DELETE", false)) {
					markFileNotFound(AudioCacheService.this, fname);
				} else if (fname != null && fname.equals(loadingFileName)) {
					sendError();
					loadingFileName = "";
				}
				return;
			}

			if ("briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
				// Errors during a preload are silent. Only errors for the current load are
				// reported.
				if (!intent.getBooleanExtra(
						"briverel.quran.misharialbaghli.extra.MERGE_AND_DELETE", false)) {
					if (fname != null && fname.equals(loadingFileName)) {
						sendError();
						loadingFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast counts as current when its
	 * AUDIO_CACHE_FILENAME equals currentFileName, and otherwise it is handled only when the
	 * current map already contains the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent newintent;
			String action = intent.getAction();
			String key;
			String path;
			String fileName;
			final String cacheFileName = intent.getStringExtra("briverel.quran.misharialbaghli.extra.AUDIO_CACHE_FILENAME");
			boolean current = (cacheFileName != null &&
					cacheFileName.equals(currentFileName));
			boolean countedActive;

			if ("briverel.quran.misharialbaghli.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				key = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(current || cache.contains(key))) {
					path = intent.getStringExtra("briverel.quran.misharialbaghli.extra.TO_PATH");

					// Setting the status fires broadcastStatusListener. Adding the key to
					// pendingDownloads lets the finish handlers release its unit of
					// activeDownloads.
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(key);

					newintent = new Intent();
					newintent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.DOWNLOADING");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", key);
					newintent.putExtra("briverel.quran.misharialbaghli.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(newintent);
				}
			}

			if ("briverel.quran.misharialbaghli.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				key = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (current || cache.contains(key)) {
						path = intent.getStringExtra("briverel.quran.misharialbaghli.extra.TO_PATH");

						// The entry is marked as holding a stored file before its status moves to
						// DOWNLOADED.
						cache.setCached(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra(
								"briverel.quran.misharialbaghli.extra.AUTOPLAY", false)) {
							PendingIntent pending = intent.getParcelableExtra(
									"briverel.quran.misharialbaghli.extra.AUTOPLAY_INTENT");
							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// countedActive is taken before the key is removed from pendingDownloads
						// just below, and it decides whether this download releases one unit of
						// activeDownloads.
						countedActive = (current || isPendingDownload(key));

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						sendDownloaded(key, path);

						if (countedActive) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file goes to the updater, even when the
					// current map also holds the key and was updated above.
					if (!current) {
						// the download belongs to another cache file, let the updater record it there
						path = intent.getStringExtra("briverel.quran.misharialbaghli.extra.TO_PATH");
						// The updater starts only when the cache file, key and path are all
						// non-empty.
						if (cacheFileName != null && !cacheFileName.isEmpty() &&
								key != null && !key.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent updater;
							updater = new Intent(
									"briverel.quran.misharialbaghli.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// All incoming extras, autoplay included, are copied first. The
								// explicit extras below then override the copies.
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("briverel.quran.misharialbaghli.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updater.putExtra("briverel.quran.misharialbaghli.extra.KEY", key);
							updater.putExtra("briverel.quran.misharialbaghli.extra.PATH", path);
							// On API 26 and later, startForegroundService requires the started
							// service to call startForeground soon after starting.
							ContextCompat.startForegroundService(
									AudioCacheService.this, updater);
						}
					}
				}
				return;
			}

			// Updates the shared download notification. The text is the last path segment after
			// '/', or after '\' when there is no '/'. Example: "/d/a/001.mp3" gives "001.mp3", and
			// a path with no separator is shown whole.
			if ("briverel.quran.misharialbaghli.FileDownloader.broadcast.PROGRESS".equals(action)) {
				key = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(current || cache.contains(key))) {
					long downloaded = intent.getLongExtra(
							"briverel.quran.misharialbaghli.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra(
							"briverel.quran.misharialbaghli.extra.TOTAL_BYTES", 0);

					path = intent.getStringExtra("briverel.quran.misharialbaghli.extra.TO_PATH");
					fileName = "";
					if (path != null) {
						fileName = path;
						int posslash = path.lastIndexOf('/');
						if (posslash < 0) {
							posslash = path.lastIndexOf('\\');
						}
						if (posslash >= 0) {
							fileName = path.substring(posslash + 1);
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) total, (int) downloaded, false)
							.build();

					// Uses the same id as startForeground, so this replaces the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
				return;
			}

			// A cancel marks the entry CANCELLED and releases its active unit when the broadcast
			// is current or the key is pending.
			if ("briverel.quran.misharialbaghli.FileDownloader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(current || cache.contains(key))) {
					cache.setStatus(key, CacheItem.CacheState.CANCELLED);

					if (current || isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			// An error marks the entry ERROR, reports it and releases its active unit under the
			// same rule as a cancel.
			if ("briverel.quran.misharialbaghli.FileDownloader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(current || cache.contains(key))) {
					cache.setStatus(key, CacheItem.CacheState.ERROR);

					// A non-empty error message goes out in the FILE extra, and otherwise sendError
					// sends an empty FILE.
					String errorMessage = intent.getStringExtra(
							"briverel.quran.misharialbaghli.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						newintent = new Intent();
						newintent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.ERROR");
						newintent.addCategory(Intent.CATEGORY_DEFAULT);
						newintent.putExtra("briverel.quran.misharialbaghli.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(newintent);
					} else {
						sendError();
					}

					if (current || isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Taken from the system in onCreate and used for progress updates.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so each update only changes the text and
	 * the progress bar.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Each call counts one more active download. Calling startForeground again with the same id
	 * only replaces the notification.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	static int getCacheCapacity() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Reads the field once, because handlers set it to null when it empties.
	 */
	private boolean isPendingDownload(String key) {
		Set<String> pending = pendingDownloads;
		return pending != null && pending.contains(key);
	}

	/**
	 * Creates the ArraySet on the first key, since an empty set is always held as null.
	 */
	private void addPendingDownload(String key) {
		Set<String> pending = pendingDownloads;
		if (pending == null) {
			pending = new ArraySet<String>();
			pendingDownloads = pending;
		}
		pending.add(key);
	}

	/**
	 * Saves the current map under currentFileName only when a change is newer than the last save.
	 * startSaver then does nothing if the name is empty or a save of that name is already running.
	 */
	private void saveIfChanged() {
		if (lastSaveTime >= lastChangeTime) {
			return;
		}

		startSaver(currentFileName, cache);
	}

	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Uses the "audio_cache" channel, which onCreate creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(),
							"audio_cache")
							.setContentTitle(
									getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A null or empty location makes startSaver do nothing.
	 */
	private void saveCacheFile(String location) {
		startSaver(location, cache);
	}

	@Override
	public final int getProgress(String filePath) {
		AudioCacheMap map = cache;
		if (map != null) {
			return map.getProgress(filePath);
		} else {
			return -1;
		}
	}

	public final void setProgress(String filePath, int progress) {
		AudioCacheMap map = cache;
		if (map != null) {
			map.setProgress(filePath, progress);
		}
	}

	public final void setProgressAndStatus(String filePath, int progress, CacheItem.CacheState state) {
		AudioCacheMap map = cache;
		if (map != null) {
			map.setProgressAndStatus(filePath, progress, state);
		}
	}

	/**
	 * Tells listeners the key is already stored at path, so no download was started.
	 */
	private void sendAlreadyInCache(String key, String path) {
		Intent intent;

		intent = new Intent();
		intent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", key);
		intent.putExtra("briverel.quran.misharialbaghli.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String fileName) {
		Intent intent;

		intent = new Intent();
		intent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String key, String path) {
		Intent intent;

		intent = new Intent();
		intent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", key);
		intent.putExtra("briverel.quran.misharialbaghli.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDownloaded(String key, String path) {
		Intent intent;

		intent = new Intent();
		intent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", key);
		intent.putExtra("briverel.quran.misharialbaghli.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendError() {
		Intent intent;

		intent = new Intent();
		intent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the key in FILE and the text in ERROR_MESSAGE. The downloader error path instead
	 * puts its message in FILE.
	 */
	final void sendErrorMessage(String key, String message) {
		Intent intent;

		intent = new Intent();
		intent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("briverel.quran.misharialbaghli.extra.ERROR_MESSAGE", message);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String fileName) {
		Intent intent;

		intent = new Intent();
		intent.setAction("briverel.quran.misharialbaghli.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel is low importance, hidden on the lock screen, and uses no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel
					("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		AudioCacheMap map = cache;
		// A missing map or the EMPTY sentinel is replaced by a fresh map, so later calls always
		// have a writable map.
		if (map == null || map == AudioCacheMap.EMPTY) {
			map = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			cache = map;
		}
		map.statusListener = broadcastStatusListener;

		if (downloaderReceiver == null) {
			FileDownloaderReceiver receiver;
			IntentFilter filter = new IntentFilter("briverel.quran.misharialbaghli.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("briverel.quran.misharialbaghli.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("briverel.quran.misharialbaghli.FileDownloader.broadcast.PROGRESS");
			filter.addAction("briverel.quran.misharialbaghli.FileDownloader.broadcast.CANCELLED");
			filter.addAction("briverel.quran.misharialbaghli.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new FileDownloaderReceiver();
			if (receiver != null) {
				downloaderReceiver = receiver;
				broadcastManager.registerReceiver(receiver, filter);
			}
		}

		if (saverReceiver == null) {
			AudioCacheSaverReceiver receiver;
			IntentFilter filter = new IntentFilter("briverel.quran.misharialbaghli.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("briverel.quran.misharialbaghli.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("briverel.quran.misharialbaghli.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioCacheSaverReceiver();
			if (receiver != null) {
				saverReceiver = receiver;
				broadcastManager.registerReceiver(receiver, filter);
				// Starts with no save in progress, so startSaver is not blocked by an old name.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			AudioCacheLoaderReceiver receiver;
			IntentFilter filter = new IntentFilter("briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioCacheLoaderReceiver();
			if (receiver != null) {
				loaderReceiver = receiver;
				broadcastManager.registerReceiver(receiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			AudioCacheUpdaterReceiver receiver;
			IntentFilter filter = new IntentFilter("briverel.quran.misharialbaghli.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("briverel.quran.misharialbaghli.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("briverel.quran.misharialbaghli.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioCacheUpdaterReceiver();
			if (receiver != null) {
				updaterReceiver = receiver;
				broadcastManager.registerReceiver(receiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		AudioCacheMap map = cache;
		if (map != null) {
			map.statusListener = null;
			map.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String fname;

		if ("briverel.quran.misharialbaghli.AudioCache.action.START".equals(action)) {
			// do nothing
		} else if ("briverel.quran.misharialbaghli.AudioCache.action.SAVE_CACHE".equals(action)) {
			// FILENAME defaults to currentFileName. An empty result becomes null, so nothing is
			// saved.
			fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
			if (fname == null || fname.length() == 0) {
				fname = currentFileName;
				if (fname == null || fname.length() <= 0) {
					fname = null;
				}
			}
			// With ONLY_IF_CHANGED, the save is skipped when no change is newer than the last
			// save.
			if (!intent.getBooleanExtra("briverel.quran.misharialbaghli.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges()) {
				saveCacheFile(fname);
			}
		} else if ("briverel.quran.misharialbaghli.AudioCache.action.LOAD_CACHE".equals(action)) {
			fname = intent.getStringExtra("briverel.quran.misharialbaghli.extra.FILENAME");
			if (fname == null || fname.length() == 0) {
				fname = currentFileName;
				if (fname == null || fname.length() <= 0) {
					fname = null;
				}
			}
			startLoader(fname);
		} else if ("briverel.quran.misharialbaghli.AudioCache.action.SET_ITEM".equals(action)) {
		} else if ("briverel.quran.misharialbaghli.AudioCache.action.DOWNLOAD".equals(action)) {
			// OVERWRITE and AUTOPLAY default to false, and AUTOPLAY_INTENT may be null.
			startDownload(
				intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI"),
				intent.getBooleanExtra("briverel.quran.misharialbaghli.extra.OVERWRITE", false),
				intent.getBooleanExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY", false),
				intent.getParcelableExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY_INTENT")
				);
		} else if ("briverel.quran.misharialbaghli.AudioCache.action.DELETE".equals(action)) {
			deleteCachedFile(intent.getStringExtra("briverel.quran.misharialbaghli.extra.FROM_URI"));
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Returns null for an empty name or while the registry has not been created.
	 */
	public static AudioCacheMap getCacheMap(String location) {
		if (location != null && location.length() > 0 &&
				cacheMap != null) {
			return cacheMap.get(location);
		} else {
			return null;
		}
	}

	public final String getCacheDirectory() {
		if (cache == null) return "";
		return cache.getDirectory();
	}

	@Override
	public final CacheItem.CacheState getStatus(String filePath) {
		AudioCacheMap map = cache;
		return map != null ? map.getStatus(filePath) : CacheItem.CacheState.NONE;
	}

	/**
	 * The pinned flag is stored as the map's cached flag.
	 */
	public final void setPinned(String key, boolean pinned) {
		AudioCacheMap map = cache;
		if (map != null) {
			map.setCached(key, pinned);
		}
	}

	public final void setStatus(String filePath, CacheItem.CacheState status) {
		AudioCacheMap map = cache;
		if (map != null) {
			map.setStatus(filePath, status);
		}
	}

	/**
	 * Downloads without overwrite and without an autoplay PendingIntent.
	 */
	public final boolean download(String key, boolean autoPlay) {
		return startDownload(key, false, autoPlay, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with an existing file, or newly
	 * queued. Returns false when there is no map, the key is empty, or the network is unavailable.
	 */
	public final boolean startDownload(String key, boolean overwrite,
			boolean autoPlay, PendingIntent autoplayIntent) {
		AudioCacheMap map;
		String path;
		String fname;
		Intent intent;

		if (isPendingDownload(key)) {
			return true;
		}

		map = cache;
		if (map == null || key == null || key.length() <= 0) return false;

		// A key marked cached whose file is gone falls through and is downloaded again.
		if (!overwrite && map.isCached(key)) {
			path = map.getFilePath(key);
			if (new File(path).exists()) {
				cache.setStatus(key, CacheItem.CacheState.READY);
				sendAlreadyInCache(key, path);
				return true;
			}
		}

		if (!NetworkChecker.isAvailable()) {
			return false;
		}

		// Entering the foreground here raises activeDownloads, which the downloader's finish
		// broadcast later lowers.
		startForegroundNotification(getNotificationBuilder().
				setContentText("").
				build());

		cache.setStatus(key, CacheItem.CacheState.QUEUED);

		new File(cache.getDirectory()).mkdirs();
		fname = cache.createFileName(key);
		cache.setFileName(key, fname);

		intent = new Intent(this, FileDownloader.class);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", key);
		intent.putExtra("briverel.quran.misharialbaghli.extra.TO_PATH", cache.getFilePath(key));
		intent.putExtra("briverel.quran.misharialbaghli.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY", autoPlay);
		// The download is tagged with the current file. If another file is selected before it
		// finishes, DOWNLOADED sends it to the updater instead.
		intent.putExtra("briverel.quran.misharialbaghli.extra.AUDIO_CACHE_FILENAME",
				currentFileName);
		intent.putExtra("briverel.quran.misharialbaghli.extra.TIMESTAMP",
				System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("briverel.quran.misharialbaghli.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader always gets OVERWRITE false. The overwrite parameter only decides whether
		// the cached check above is skipped.
		intent.putExtra("briverel.quran.misharialbaghli.extra.OVERWRITE", false);

		// text/html responses are listed as unacceptable for the download.
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra(
				"briverel.quran.misharialbaghli.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

		startService(intent);
		addPendingDownload(key);

		return true;
	}

	/**
	 * Sends a cancel only for a QUEUED or DOWNLOADING key. The downloader's CANCELLED broadcast
	 * then updates the status and the active count.
	 */
	public final void cancelDownload(String key) {
		AudioCacheMap map = cache;
		if (map == null || key == null || key.length() <= 0) return;

		CacheItem.CacheState status = map.getStatus(key);
		if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
			return;
		}

		Intent intent = new Intent("briverel.quran.misharialbaghli.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FROM_URI", key);
		intent.putExtra("briverel.quran.misharialbaghli.extra.TIMESTAMP",
				System.currentTimeMillis());
		intent.putExtra("briverel.quran.misharialbaghli.extra.AUDIO_CACHE_FILENAME",
				currentFileName);
		startService(intent);
	}

	/**
	 * Returns false when there is no map, the key is empty or the key is not cached, and true
	 * otherwise. A failed delete is reported later by an ERROR broadcast, not by the return value.
	 */
	public final boolean deleteCachedFile(final String key) {
		AudioCacheMap map = cache;
		if (map == null || key == null || key.length() <= 0) {
			return false;
		}

		if (!map.isCached(key)) {
			return false;
		}

		final String path = cache.getFilePath(key);
		if (path == null || path.length() <= 0) {
			// With an empty path, true is returned and the entry is left as it is.
			return true;
		}
		if (!new File(path).exists()) {
			// The file is already gone, so the entry is unmarked at once and no DELETED broadcast
			// is sent.
			map.setCached(key, false);
			cache.setStatus(key, CacheItem.CacheState.READY);
			return true;
		}

		FileDeleteTask.DeleteCallback callback =
				new FileDeleteTask.DeleteCallback() {
			@Override
			public void onDeleted(boolean success) {
				if (success) {
					// The callback reads the cache field when it runs, so it updates whichever map
					// is current at that time.
					cache.setCached(key, false);
					cache.setStatus(key, CacheItem.CacheState.READY);

					sendDeleted(key, path);
				} else {
					sendErrorMessage(key, getString(R.string.unable_to_delete_file,
							path));
				}
			}
		};

		new FileDeleteTask(callback).execute(new String[] {path});

		return true;
	}

	public final CacheItem getCacheItem(String key) {
		AudioCacheMap map = cache;
		return (map != null) ? map.getItem(key) : CacheItem.empty();
	}

	public final boolean isInCacheMap(String key) {
		AudioCacheMap map = cache;
		return (map != null) ? map.contains(key) : false;
	}

	public final boolean isCached(String key) {
		AudioCacheMap map = cache;
		return (map != null) ? map.isCached(key) : false;
	}

	public final String getFilePath(String key) {
		AudioCacheMap map = cache;
		return (map != null) ? map.getFilePath(key) : "";
	}

	public final String getCacheKey(String filePath) {
		AudioCacheMap map = cache;
		return (map != null) ? map.getKey(filePath) : "";
	}

	/**
	 * Stores "notfound_" plus the name in the private "AudioCacheService" preferences. apply
	 * writes the value asynchronously.
	 */
	private static void markFileNotFound(Context context, String location) {
		if (location == null || location.length() <= 0) {
			return;
		}

		SharedPreferences preferences =
				context.getSharedPreferences("AudioCacheService",
				MODE_PRIVATE);
		if (preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;

		editor.putBoolean("notfound_" + location, true);

		editor.apply();
	}

	/**
	 * Skips an empty name, a name marked not found, and the current file. Otherwise it starts a
	 * MERGE_AND_DELETE load, whose LOADED merges that file into the current map.
	 */
	public final void preloadCache(String location) {
		if (location.length() <= 0) return;

		boolean notFound = false;
		if (location.length() > 0) {
			SharedPreferences preferences = getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean(
						"notfound_" + location, false);
			}
		}
		if (notFound) return;

		if (location.equals(currentFileName)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FILENAME", location);
		intent.putExtra("briverel.quran.misharialbaghli.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * When switching files, the current map is registered under its name and a save is started
	 * before the new file becomes current. If no file has been selected yet, the existing map is
	 * merged into the new one (mergeCurrent=true) instead of being saved.
	 */
	public final void selectCache(String location) {
		if (location.length() <= 0) return;

		if (cache != null) {
			// Selecting the current file again does nothing.
			if (location.equals(currentFileName)) return;

			if (currentFileName == null || currentFileName.length() <= 0) {
				setCurrentCache(location, true);
				return;
			}
			// The outgoing map stays in the registry under its name, so selecting it again reuses
			// it without reloading.
			putCacheMap(currentFileName, cache);
			saveCacheFile(currentFileName);
		}

		// With no map held, the new file becomes current and nothing is saved.
		setCurrentCache(location, false);
	}

	/**
	 * When no map is registered for location, an empty placeholder becomes current and is
	 * registered at once, and a loader is started. Its LOADED broadcast calls back here with
	 * mergeCurrent=true.
	 */
	private void setCurrentCache(String location, boolean mergeCurrent) {
		AudioCacheMap loaded = getCacheMap(location);
		if (loaded == null) {
			loaded = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			cache = loaded;
			loaded.statusListener = broadcastStatusListener;
			putCacheMap(location, cache);
			startLoader(location);
		} else {
			// Listeners are reattached because onDestroy clears them on the map it held.
			loaded.deleteListener = deleteListener;
			loaded.statusListener = broadcastStatusListener;

			// Without mergeCurrent, the previous map is simply replaced.
			if (mergeCurrent && cache != null && loaded != cache) {
				loaded.merge(cache);
			}
			cache = loaded;
		}

		currentFileName = location;
	}

	/**
	 * Skips an empty name and a name already loading. loadingFileName is set before the service
	 * starts so that a repeat call is ignored.
	 */
	final void startLoader(String location) {
		if (location == null || location.length() <= 0) return;

		if (location.equals(loadingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FILENAME", location);
		loadingFileName = location;
		startService(intent);

		if (location.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	/**
	 * Registers the map under location before starting, because the intent carries only the name.
	 * savedChangeTime records which changes this save covers.
	 */
	private void startSaver(String location, AudioCacheMap map) {
		if (location == null || location.length() <= 0) return;
		if (map == null) return;

		if (location.equals(savingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(location, map);
		intent.putExtra("briverel.quran.misharialbaghli.extra.FILENAME", location);
		savingFileName = location;
		savedChangeTime = lastChangeTime;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Saves through the running instance when there is one, and otherwise starts the service with
	 * SAVE_CACHE and ONLY_IF_CHANGED. A freshly created instance has both times at 0, so
	 * hasUnsavedChanges is false and nothing is saved.
	 */
	static void requestSaveCache(Context context, final AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent intent = new Intent("briverel.quran.misharialbaghli.AudioCache.action.SAVE_CACHE",
					null, context.getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra("briverel.quran.misharialbaghli.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * An empty name is ignored, and a null value removes the entry for that name.
	 */
	public static void putCacheMap(String filename, AudioCacheMap value) {
		if (filename == null || filename.length() <= 0)
			return;

		Map<String, AudioCacheMap> map = cacheMap;
		if (map == null) {
			map = new ConcurrentHashMap<String, AudioCacheMap>();
			cacheMap = map;
		}
		if (map == null) return;

		if (value != null) {
			map.put(filename, value);
		} else {
			map.remove(filename);
		}
	}

}
