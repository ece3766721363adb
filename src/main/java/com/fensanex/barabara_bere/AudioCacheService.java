/*
 * Keeps one active audio cache map for the app and drives work on it through other services:
 * FileDownloader fetches items, AudioCacheSaver and AudioCacheLoader write and read named cache
 * files, and AudioCacheUpdater applies finished downloads to a cache that is no longer current.
 * Each of these reports back through local broadcasts, which four inner receivers turn into
 * changes to the current map, to the activeDownloads count and to the file names of the save or
 * load in flight. Named maps also live in a static registry keyed by file name, and shared
 * preferences hold a flag for files the loader could not find. The status listener stamps
 * lastChangeTime on every item status change, and saveIfChanged compares that stamp with
 * lastSaveTime to decide whether to write. Results leave the service as AudioCache broadcasts
 * through LocalBroadcastManager.
 */
package com.fensanex.barabara_bere;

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

public class AudioCacheService extends Service 
                               implements AudioCacheControl {
	
	/**
	 * Capacity for every AudioCacheMap this service creates: in the field initializer, in onCreate
	 * and in switchCache.
	 */
	static int getDefaultCapacity() { return 1024; }

	// 
	// Local broadcast manager
	//   
	LocalBroadcastManager localBroadcastManager;
	
	//
	// Notification building
	//
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and then reused, so the PROGRESS handler only changes
	 * the text and progress on the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;

    /**
     * Every foreground start counts one active download. The DOWNLOADED, CANCELLED and ERROR
     * handlers count it back down, as does startDownload when it hands nothing to the downloader,
     * and the service leaves the foreground when the count reaches zero. Keep the increments and
     * decrements paired.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // The PROGRESS handler posts under this same notification id, so progress updates replace
        // this foreground notification in place rather than adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }
	
	//
	// Audio cache files map
	//
	private static Map<String, AudioCacheMap> audioCaches;
	
	/**
	 * A null map removes the name, and a null or empty name does nothing. The map is static, so
	 * every instance of this service in the process shares the registrations, and they stay after
	 * a service instance is destroyed.
	 */
	public static void registerCache(String fileName, AudioCacheMap audioCache) {
		if (fileName != null && fileName.length() > 0) {		
			// Created on the first registration, so getCache returns null for every name until
			// then.
			if (audioCaches == null) audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
			if (audioCaches != null) {
				if (audioCache != null) {
					audioCaches.put(fileName, audioCache);	
				}
				else {
					audioCaches.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, for an unregistered name, and before anything has
	 * been registered.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap audioCache = null;
		if (fileName != null && fileName.length() > 0) {		
			if (audioCaches != null) {
				audioCache = audioCaches.get(fileName);
			}
		}
		return audioCache;
	}
	
	/**
	 * Reads the flag stored as "notfound_" plus the file name in the private preferences file
	 * "AudioCacheService"; an unflagged name or a null or empty name gives false. loadAndMerge
	 * uses it to skip files already found missing.
	 */
	private static boolean isMarkedNotFound(Context context, String fileName) {
		boolean notFound = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return notFound;
	}

	/**
	 * No method in this class clears the flag, so once a name is marked, loadAndMerge skips it
	 * from then on.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					// apply updates the in-memory preferences at once and writes to disk in the
					// background, so a following isMarkedNotFound in this process already sees
					// true.
					editor.apply();
				}
			}
		}
	}

    //
    // Audio cache map deletion handling
    //
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Attached to each map this service creates or adopts, so a deletion reported by the map
        // becomes a DELETED broadcast, or an ERROR broadcast whose message names the path that
        // could not be deleted.
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    // Record and broadcast status changes, then pass them on to the external listener
    private AudioCacheControl.StatusListener externalListener;

    /**
     * Only one external listener is kept: a new call replaces the previous one, and null stops
     * forwarding. It is called after this service has stamped and broadcast the change.
     */
    public final void setStatusListener(AudioCacheControl.StatusListener listener) {
        externalListener = listener;
    }
    /**
     * Installed on the current map in onCreate, switchCache and the merge branch of the loader
     * receiver, so whichever map is current reports its status changes here.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            // Stamping first means any status change makes hasUnsavedChanges true, so the next
            // saveIfChanged or ONLY_IF_CHANGED save writes the map.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };

	//
	// Timestamps of the most recent cache change and save 
	//
	private long lastChangeTime;	

	/**
	 * A change is unsaved when it happened after the start of the last completed save. Both times
	 * come from System.currentTimeMillis(), so a change in the millisecond a save starts counts as
	 * saved.
	 */
	private boolean hasUnsavedChanges() {
		// Both times start at zero, so a new service reports no unsaved changes until a status
		// change or a load stamps lastChangeTime. Example: a save starting at 1000 that completes
		// sets lastSaveTime to 1000; a change at 1005 then makes this true.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Set only when the saver reports SAVED, and then from savingStartTime rather than from the
	 * time the reply arrived.
	 */
	private long lastSaveTime;

	//
	// File downloader management
	//
	private FileDownloaderReceiver downloaderReceiver;	
	/**
	 * Handles FileDownloader broadcasts for DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
	 * ERROR, each keyed by the FROM_URI extra. A broadcast with a null or empty key is ignored in
	 * every branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean isCurrentCache = false;
			String audioCacheFileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.AUDIO_CACHE_FILENAME");
			// startDownload tags each request with the file name current at that moment, so a
			// match means the download belongs to the cache that is current now.
			if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) isCurrentCache = true;
			// Downloads for another cache are only handled if the current cache holds the key
			if ("com.fensanex.barabara_bere.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String downloadKey = intent.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI");
				if (downloadKey != null && downloadKey.length() > 0) {
					if (isCurrentCache || currentCache.contains(downloadKey)) {
						final String downloadPath = intent.getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH");  
						currentCache.setStatus(downloadKey, CacheItem.Status.DOWNLOADING);
						// Adding to a set is idempotent, so a key that startDownload already added
						// stays a single entry. A key not started here also becomes pending, and
						// the DOWNLOADED, CANCELLED and ERROR handlers then count it down like one
						// started here.
						addPendingDownload(downloadKey);
						broadcastDownloading(downloadKey, downloadPath);
					}
				}
			}
			if ("com.fensanex.barabara_bere.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String downloadKey = intent.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI");
				if (downloadKey != null && downloadKey.length() > 0) {
					if (isCurrentCache || currentCache.contains(downloadKey)) {
						final String downloadPath = intent.getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH");  
						currentCache.setSaved(downloadKey, true);
						currentCache.setStatus(downloadKey, CacheItem.Status.DOWNLOADED);
						// The pending intent carried back by the downloader is fired only when
						// AUTOPLAY is true; a pending intent that has been cancelled is skipped
						// without any report.
						boolean autoplay = intent.getBooleanExtra("com.fensanex.barabara_bere.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensanex.barabara_bere.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
						// Update the download count for the current cache or a pending download
					    boolean updatePendingStats = (isCurrentCache || isPendingDownload(downloadKey));
					    if (pendingDownloads != null) {
					        pendingDownloads.remove(downloadKey);
					        // An empty set is dropped to null; addPendingDownload creates a new
					        // one on the next add, and isPendingDownload treats null as empty.
					        if (pendingDownloads.isEmpty()) pendingDownloads = null;
					    }
						broadcastDownloaded(downloadKey, downloadPath);
						// Example: with two downloads running the count goes from 2 to 1 and the
						// notification stays; with one it reaches 0, so any unsaved change is
						// saved and stopForeground(true) removes the notification. The clamp keeps
						// the count from going below zero when more ends arrive than starts.
						if (updatePendingStats) {
						    activeDownloads--;
						    if (activeDownloads <= 0) {
						        activeDownloads = 0;
						        saveIfChanged();
						        stopForeground(true); 
						    }
						}
					}
					// Runs whether or not the block above ran. If it did, the key is no longer
					// pending, so the updater's SAVED reply for it only rebroadcasts DOWNLOADED
					// and does not count down a second time.
					if (!isCurrentCache) {
                        // Download for another cache - handle via updater
						final String toPath = intent.getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH");
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
							if (downloadKey != null && !downloadKey.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {
									Intent updaterIntent = new Intent("com.fensanex.barabara_bere.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									// All extras of the download broadcast are copied first, so
									// the three puts that follow override any extra of the same
									// name, AUDIO_CACHE_FILENAME included.
									if (intent != null) updaterIntent.putExtras(intent.getExtras());
									updaterIntent.putExtra("com.fensanex.barabara_bere.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
									updaterIntent.putExtra("com.fensanex.barabara_bere.extra.KEY", downloadKey);
									updaterIntent.putExtra("com.fensanex.barabara_bere.extra.PATH", toPath);
									// From Android O on this starts the updater as a foreground
									// service, which must then call startForeground promptly;
									// before O ContextCompat falls back to startService.
									// AudioCacheUpdaterReceiver handles the updater's SAVED,
									// CANCELLED and ERROR broadcasts.
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			}
			else if ("com.fensanex.barabara_bere.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String downloadKey = intent.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI");
				if (downloadKey != null && downloadKey.length() > 0) {
					if (isCurrentCache || currentCache.contains(downloadKey)) {
						// Missing extras read as 0. setProgress takes ints, so both byte counts
						// are narrowed before use.
						long progress = intent.getLongExtra("com.fensanex.barabara_bere.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.fensanex.barabara_bere.extra.TOTAL_BYTES", 0);			
						String downloadPath = intent.getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH");
						// Extract the file name from the full path
						String displayText = "";
						if (downloadPath != null) {
							displayText = downloadPath;
							int slash = downloadPath.lastIndexOf('/');
							if (slash < 0) slash = downloadPath.lastIndexOf('\\');
							if (slash >= 0) {
								displayText = downloadPath.substring(slash + 1);
							}
						}
						Notification notification = getNotificationBuilder()
							.setContentText(displayText)
							.setProgress((int)total, (int)progress, false)
							.build();
						// Posting under the foreground notification's id updates it in place
						// instead of adding a new notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.fensanex.barabara_bere.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String downloadKey = intent.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI");
				if (downloadKey != null && downloadKey.length() > 0) {
					// Cancellation for the current cache or a key held by the current cache
					if (isCurrentCache || currentCache.contains(downloadKey)) {
						currentCache.setStatus(downloadKey, CacheItem.Status.CANCELLED);
						// Handle main cache or pending download update
						if (isCurrentCache || isPendingDownload(downloadKey)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(downloadKey);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
							    activeDownloads = 0;
							    saveIfChanged();
						        stopForeground(true); 
							}
						}
					}
				}
			}
			else if ("com.fensanex.barabara_bere.FileDownloader.broadcast.ERROR".equals(action)) {
				final String downloadKey = intent.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI");
				if (downloadKey != null && downloadKey.length() > 0) {
					// Error for the current cache or a key held by the current cache
					if (isCurrentCache || currentCache.contains(downloadKey)) {
						currentCache.setStatus(downloadKey, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.fensanex.barabara_bere.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// The one-argument broadcastErrorMessage carries the text in the FILE
							// extra, not in ERROR_MESSAGE.
							broadcastErrorMessage(errorMessage);
						}
						else {
							broadcastError();
						}
						// Handle main cache or pending download update
						if (isCurrentCache || isPendingDownload(downloadKey)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(downloadKey);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
							    activeDownloads = 0;
							    saveIfChanged();
						        stopForeground(true); 
							}
						}
					}
				}
			}
		}
	}

	//
	// Audio cache saver management
	//	

	// Name of the audio cache file currently being saved, and when that save started
	private String savingFileName;
	/**
	 * Copied into lastSaveTime only when the saver reports SAVED for savingFileName, so after a
	 * cancelled or failed save earlier changes still count as unsaved.
	 */
	private long savingStartTime;
	
	private AudioCacheSaverReceiver saverReceiver;	
	/**
	 * Ignores any saver broadcast whose FILENAME is not the save in flight. Each outcome clears
	 * savingFileName and then starts loading a queued file name, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.fensanex.barabara_bere.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Changes made after the save started may be missing from the file
					lastSaveTime = savingStartTime;
					broadcastSaved(fileName);
					// startSaving refuses a name equal to savingFileName, so leaving it set would
					// block every later save under that name.
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.fensanex.barabara_bere.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.fensanex.barabara_bere.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}		
		}
	}

	/**
	 * Name of a cache file to load once the save in flight has ended; the empty string means none.
	 */
	private String queuedFileName = "";

	// Request that the next cache to be selected is loaded from the
	// serialized version in file storage
	final void loadFile(String fileName) {
		// A name already being loaded is skipped, so repeated requests start the loader only once
		// until the loader receiver clears loadingFileName. Before onCreate sets it to "",
		// loadingFileName is null and equals gives false.
		if (fileName != null && fileName.length() > 0 && (!fileName.equals(loadingFileName))) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName);
			// Set before the loader starts so the loader receiver can match CANCELLED,
			// FILE_NOT_FOUND and ERROR replies against it.
			loadingFileName = fileName;
	        startService(loaderIntent);
			if (fileName.equals(queuedFileName)) queuedFileName = "";
		}
	}
	
	/**
	 * Name of the load started by loadFile; empty after onCreate, onDestroy and each reply the
	 * receiver matches for it.
	 */
	private String loadingFileName;

	// Audio cache loader management

	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Two kinds of reply arrive here. Plain loads come from loadFile and are applied only if their
	 * file is still current; replies flagged MERGE_AND_DELETE come from loadAndMerge and fold that
	 * file's cache into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fensanex.barabara_bere.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.barabara_bere.extra.MERGE_AND_DELETE", false);
					if (!mergeAndDelete) {
						if (fileName.equals(currentFileName)) {
							// If the registry now holds a different map under this name than
							// currentCache, switchCache merges the current entries into it and
							// adopts it; if it holds the same map, only the listeners are set
							// again.
							switchCache(fileName, true);
							if (fileName.equals(queuedFileName)) queuedFileName = "";
							// Stamped so the loaded state, merged entries included, counts as
							// unsaved and the next saveIfChanged writes it back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
					else {
						boolean success = false;
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// The map registered under the merged file's name. If there is none,
							// nothing changes and no LOADED broadcast is sent.
							AudioCacheMap audioCache = AudioCacheService.getCache(fileName);
							if (audioCache != null) {
								audioCache.deleteListener = deleteListener;
								audioCache.statusListener = statusListener;
								if (audioCache != currentCache) {
									if (currentCache != null) {
										// Merges the entries of the current cache into the map
										// loaded from the other file, which then becomes current.
										audioCache.merge(currentCache);
									}
								}
								currentCache = audioCache;
								// The adopted map is now registered under the current name, and
								// the other name is removed from the registry below, so the merged
								// file's entries continue under currentFileName.
								registerCache(currentFileName, currentCache);
								final File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
				                    // The deletion's result is ignored, and markNotFound below
				                    // runs without waiting for the deletion to finish.
				                    FileDeleter.DeleteCallback deleteCallback = new FileDeleter.DeleteCallback() {
				                        @Override
				                        public void onComplete(boolean success) {
				                        }
				                    };
	                                FileDeleter fileDeleter = new FileDeleter(deleteCallback);
	                                fileDeleter.execute(path);
								}
								// Flagged so a later loadAndMerge does not request this file
								// again.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0) {
									if (audioCaches != null) {
										audioCaches.remove(fileName);
									}
								}
								success = true;
							}
						}
						if (success) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
				}
			}
			else if ("com.fensanex.barabara_bere.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
				// A cancellation for any name other than the load in flight is ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.fensanex.barabara_bere.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.barabara_bere.extra.MERGE_AND_DELETE", false);
				// A missing file fails a plain load with an ERROR broadcast; for a merge it is
				// only flagged, so loadAndMerge stops asking for it. markNotFound ignores a null
				// or empty name.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
				else {
					markNotFound(AudioCacheService.this, fileName);
				}
			}
			else if ("com.fensanex.barabara_bere.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.barabara_bere.extra.MERGE_AND_DELETE", false);
				// Merge failures are dropped without a flag, so a later loadAndMerge may ask for
				// the same file again.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}					
				}
			}
		}
	}

    private AudioCacheUpdaterReceiver updaterReceiver;    
    /**
     * Handles AudioCacheUpdater replies for finished downloads that belong to another cache. Only
     * keys still in pendingDownloads move the activeDownloads count, and only SAVED sends a
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fensanex.barabara_bere.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.fensanex.barabara_bere.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.fensanex.barabara_bere.extra.PATH"); 
                    boolean autoplay = intent.getBooleanExtra("com.fensanex.barabara_bere.extra.AUTOPLAY", false);
                    // Autoplay fires whether or not the key is pending, as long as the reply
                    // carries AUTOPLAY true and a pending intent.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensanex.barabara_bere.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If a pending download, update stats
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); 
                        }
                    }
                    else {
                        // Not a pending download - only broadcast
                        broadcastDownloaded(key, path);                        
                    }
                }
            }
            else if ("com.fensanex.barabara_bere.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast and only release a pending key's
                // count.
                final String key = intent.getStringExtra("com.fensanex.barabara_bere.extra.KEY");   
                if (key != null && key.length() > 0) {
                    // Update stats if a pending download
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); 
                        }                        
                    }
                }
            }
            else if ("com.fensanex.barabara_bere.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.fensanex.barabara_bere.extra.KEY");   
                if (key != null && key.length() > 0) {
                    // Update stats if a pending download
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); 
                        }                        
                    }
                }
            }
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is made for each bind call.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Called before any onStartCommand or onBind, so the channel, the map's listeners and all
		// four receivers are in place before the first request arrives.
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on. The id "audio_cache" must match the one
		// getNotificationBuilder uses, and low importance keeps progress updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// If the audio cache is null or the shared instance, replace it with a new one
		if (currentCache == null || currentCache == AudioCacheMap.SHARED) {
		    currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		}
		
	    // The map from the field initializer already has the delete listener but no status
	    // listener until this line.
	    currentCache.statusListener = statusListener;
		
		// Register file downloader listener
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.fensanex.barabara_bere.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fensanex.barabara_bere.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fensanex.barabara_bere.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fensanex.barabara_bere.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fensanex.barabara_bere.FileDownloader.broadcast.ERROR");
			// A broadcast that carries categories matches a filter only if every one of its
			// categories is listed there, so DEFAULT is added to each filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}			    
		}
		// Register AudioCacheSaver listener
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fensanex.barabara_bere.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fensanex.barabara_bere.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fensanex.barabara_bere.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		// Register AudioCacheLoader listener
		if (loaderReceiver == null) {	
			IntentFilter filter = new IntentFilter("com.fensanex.barabara_bere.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fensanex.barabara_bere.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fensanex.barabara_bere.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fensanex.barabara_bere.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
        // Register background updater listener
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.barabara_bere.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fensanex.barabara_bere.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fensanex.barabara_bere.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }            
        }
	}
	
	/**
	 * Receivers go first so no broadcast changes state during teardown. The save comes before the
	 * map is released, because startSaving needs the map.
	 */
	@Override
	public void onDestroy() {
		// Unregister file downloader listener
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// Unregister AudioCacheSaver listener
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		// Unregister AudioCacheLoader listener
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
        // Unregister AudioCacheUpdater listener
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }		
		saveIfChanged();
		// Detach and release the current cache
		if (currentCache != null) {
		    // The map can stay in the static registry, so its listeners are cleared to keep it
		    // from calling back into this destroyed service.
		    currentCache.statusListener = null;
		    currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Perform the requested action
		String action = intent.getAction();
		// START and SET_ITEM only make sure the service is running; the other actions take an
		// empty FILENAME to mean the current file name.
		if (action.equals("com.fensanex.barabara_bere.AudioCache.action.START")) {
			// No action needed
		}
		else if (action.equals("com.fensanex.barabara_bere.AudioCache.action.SAVE_CACHE")) {
			// Save cache - possibly only if changed
			String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.fensanex.barabara_bere.extra.ONLY_IF_CHANGED", false);
			// Example: with ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 800, nothing
			// is saved; without the flag the save always starts.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				requestSave(fileName);
			}
		}
		else if (action.equals("com.fensanex.barabara_bere.AudioCache.action.LOAD_CACHE")) {
			// Load cache from file
			String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if (action.equals("com.fensanex.barabara_bere.AudioCache.action.SET_ITEM")) {
			// No action needed
		}
		else if (action.equals("com.fensanex.barabara_bere.AudioCache.action.DOWNLOAD")) {
			// Start downloading data to item
			final String fromUrl = intent.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.fensanex.barabara_bere.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.fensanex.barabara_bere.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.fensanex.barabara_bere.extra.AUTOPLAY_INTENT");
			startDownload(fromUrl, overwrite, autoPlay, autoplayIntent);
		}
		else if (action.equals("com.fensanex.barabara_bere.AudioCache.action.DELETE")) {
			// Delete the item's cached file
			final String key = intent.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI");
			deleteItem(key);
		}
		// If the process is killed, the system does not recreate the service until a new start
		// request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Return true to use onRebind() if a client is bound again
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);		
	}

	/**
	 * Number of foreground starts not yet counted back down; all decrements clamp it at zero and
	 * leave the foreground there.
	 */
	private int activeDownloads;
	
	/**
	 * The empty string means no named cache has been selected yet, and selectCache then adopts the
	 * named cache and keeps the entries gathered so far.
	 */
	private String currentFileName = "";
	/**
	 * Field initializers run in textual order, so deleteListener, declared above, is already set
	 * when this map is built.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * The accessors below use the current map and return an empty path, false or CacheItem.empty()
     * when there is none, as after onDestroy; the setters then do nothing.
     */
    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if (currentCache != null) {
            cacheDirectory = currentCache.getDirectory();
        }
        return cacheDirectory;
    }	
	
    public final CacheItem getItem(String key) {
        CacheItem cacheItem;
        if (currentCache != null) {
            cacheItem = currentCache.getItem(key);
        }
        else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }
    
    public final boolean containsItem(String key) {
        boolean contains = false;
        if (currentCache != null) {
            contains = currentCache.contains(key);
        }
        return contains;
    }
	
    public final boolean isCached(String key) {
        boolean isCached = false;
        if (currentCache != null) {
            isCached = currentCache.isCached(key);
        }
        return isCached;
    }
    
    public final String getItemPath(String key) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(key);
        }
        return path;
    }
    
    public final String getItemTempPath(String key) {
        String tempPath = "";
        if (currentCache != null) {
            tempPath = currentCache.getTempPath(key);
        }
        return tempPath;
    }
    
    public final void setItemIndex(String key, int index) {
        if (currentCache != null) {
            currentCache.setIndex(key, index);
        }
    }
    
    public final void setItemStatusAt(String key, int index, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatusAt(key, index, status);
        }
    }
    
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }
    
    public final void setItemSaved(String key, final boolean saved) {
        if (currentCache != null) {
            currentCache.setSaved(key, saved);
        }
    }

	/**
	 * Keys of downloads that this service counts in activeDownloads; null whenever empty.
	 */
	private Set<String> pendingDownloads;
	
    public final void selectCache(String fileName) {
		// Switch to the named audio cache, saving the current one first
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(fileName, false);
        }        
    }

    private final void saveCurrent() {
		// startSaving registers the map again under the same name before starting the saver.
		registerCache(currentFileName, currentCache);
        requestSave(currentFileName);
	}
	
	/**
	 * Does nothing while no cache is named, because startSaving skips an empty file name.
	 */
	private final void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, currentCache);
		}
	}

	/**
	 * An unregistered name gets a fresh map, which is registered at once and filled from file
	 * later by the loader; with checkLoad the current entries are merged into it first. A
	 * registered map is reused with this service's listeners attached, and with checkLoad the
	 * current entries are merged into it. currentFileName is set last in both cases.
	 */
	private void switchCache(String fileName, boolean checkLoad) {
		AudioCacheMap switchCache = getCache(fileName);
		if (switchCache == null) {
		    AudioCacheMap previousCache = currentCache;
		    currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		    currentCache.statusListener = statusListener;
		    if (checkLoad && previousCache != null) {
		        currentCache.merge(previousCache);
		    }
			registerCache(fileName, currentCache);
			// Loaded after registering, so the LOADED reply finds this map as currentCache under
			// the current name and merges into or adopts whatever the registry then holds.
			loadFile(fileName);
		}
		else {
		    switchCache.deleteListener = deleteListener;
            switchCache.statusListener = statusListener;
			if (checkLoad && currentCache != null && switchCache != currentCache) {
				switchCache.merge(currentCache);
			}
			currentCache = switchCache;
		}
		// Set last. The loader reply arrives later, after this, and is applied only while this
		// name is still current.
		currentFileName = fileName;
	}
	
	//
	// Convenience method to create a notification builder with default settings
	//
	private NotificationCompat.Builder getNotificationBuilder() {
		
		// The channel id matches the channel made in onCreate. setOnlyAlertOnce keeps each
		// progress update from alerting again, and setOngoing stops the user from dismissing the
		// notification.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder; 
	}
	
	// Save the current cache under the given file name
	private void requestSave(String fileName) {
        // Always saves currentCache, whatever name is given, so SAVE_CACHE with another FILENAME
        // writes the current map under that name.
        startSaving(fileName, currentCache);
	}

	/**
	 * Skips a null or empty name, a null map, and a name already being saved. Starting a save
	 * under a different name replaces savingFileName, so the earlier save's reply no longer
	 * matches and is ignored by the saver receiver.
	 */
	private void startSaving(String fileName, AudioCacheMap audioMap) {
		if (fileName != null && fileName.length() > 0 && audioMap != null) {
			if (!fileName.equals(savingFileName)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(fileName, audioMap);
				saverIntent.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName);
				savingFileName = fileName;
				// Recorded when the save is requested; changes stamped after this moment stay
				// unsaved even if the save succeeds.
				savingStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saverIntent);	    
			}
		}
	}

    // Add the key of a pending download
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
        	// ArraySet keeps each key once, so adding a key twice leaves one entry.
        	pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private boolean isPendingDownload(String key) {
    	boolean isPending = false;
    	if (pendingDownloads != null && key != null) {
    		isPending = pendingDownloads.contains(key);
    	}
        return isPending;
    }

	/**
	 * A plain download: no overwrite and no autoplay.
	 */
	public boolean downloadItem(String fromUrl) {
		return startDownload(fromUrl, false, false, null);
	}

	public final boolean startDownload(final String fromUrl, final boolean overwrite, boolean autoPlay, final PendingIntent autoplayIntent) {
		boolean started = false;
		// A key already pending counts as started, with no second foreground start and no second
		// count.
		if (isPendingDownload(fromUrl)) {
		    started = true;
		}
		else {
		    // Counts this request as active before checking anything; the block at the end counts
		    // it back down when nothing reaches the downloader.
		    startForegroundNotification(getNotificationBuilder().setContentText("").build());
		    if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
		        // A download runs when overwrite is set, when the item is not cached, or when its
		        // cached file is missing; otherwise the existing file is reused and reported with
		        // ALREADY_IN_CACHE.
		        if (overwrite || (!currentCache.isCached(fromUrl) || !(new File(currentCache.getPath(fromUrl))).exists())) {
		            // Offline, nothing is queued and the method returns false.
		            if (NetworkUtils.isConnected()) {
		                currentCache.setStatus(fromUrl, CacheItem.Status.QUEUED);    	            
		                File cacheDirectory = new File(currentCache.getDirectory());
		                cacheDirectory.mkdirs();
		                // The new path is stored on the item before the download starts, so
		                // TO_PATH and the item's path are the same file.
		                String tempPath = currentCache.createPath(fromUrl);
		                currentCache.setPath(fromUrl, tempPath);
		                Intent intent = new Intent(this, FileDownloader.class);
		                intent.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", fromUrl);
		                intent.putExtra("com.fensanex.barabara_bere.extra.TO_PATH", currentCache.getPath(fromUrl));
		                intent.putExtra("com.fensanex.barabara_bere.extra.ACCEPT_HEADER", "audio/*");
		                intent.putExtra("com.fensanex.barabara_bere.extra.AUTOPLAY", autoPlay);
		                intent.putExtra("com.fensanex.barabara_bere.extra.AUDIO_CACHE_FILENAME", currentFileName);
		                intent.putExtra("com.fensanex.barabara_bere.extra.TIMESTAMP", System.currentTimeMillis());
		                if (autoplayIntent != null) {
		                    intent.putExtra("com.fensanex.barabara_bere.extra.AUTOPLAY_INTENT", autoplayIntent);
		                }
		                // The downloader always receives OVERWRITE false; the overwrite argument
		                // only decides here whether a cached file is fetched again.
		                intent.putExtra("com.fensanex.barabara_bere.extra.OVERWRITE", false);
		                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		                unacceptableMimeTypes.add("text/html");
		                intent.putStringArrayListExtra("com.fensanex.barabara_bere.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		                startService(intent);
		                addPendingDownload(fromUrl);
                        started = true;
		            }
		        }
		        else {
		            currentCache.setStatus(fromUrl, CacheItem.Status.READY);
		            String path = currentCache.getPath(fromUrl);
		            broadcastAlreadyInCache(fromUrl, path);
		            started = true;
		        }
		    }
		    // Nothing was handed to the downloader, so no handler counts this start back down
		    if (!isPendingDownload(fromUrl)) {
		        activeDownloads--;
		        if (activeDownloads <= 0) {
		            activeDownloads = 0;
		            stopForeground(true);
		        }
		    }
		}
		return started;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The count goes down later, when the
	 * downloader's CANCELLED broadcast arrives, not here.
	 */
	public void cancelDownload(String fromUrl) {
		if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			CacheItem.Status status = currentCache.getStatus(fromUrl);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.fensanex.barabara_bere.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", fromUrl);
				intent.putExtra("com.fensanex.barabara_bere.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.fensanex.barabara_bere.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}		
		}
	}

	/**
	 * Returns false when there is no current map, the key is null or empty, the device is offline
	 * or the item is not cached. A cached item with an empty path is accepted but left unchanged;
	 * an item whose file is already gone is reset to unsaved and READY at once.
	 */
	public boolean deleteItem(String fromUrl) {
	    boolean accepted = false;
		if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
		    if (NetworkUtils.isConnected()) {
		        if (currentCache.isCached(fromUrl)) {
		            final String path = currentCache.getPath(fromUrl);
		            if (path != null && path.length() > 0) {
		                if ((new File(path)).exists()) {
		                    // The callback updates the cache that held the item, even after a switch
		                    final AudioCacheMap audioCache = currentCache;
		                    FileDeleter.DeleteCallback deleteCallback = new FileDeleter.DeleteCallback() {
		                        @Override
		                        public final void onComplete(boolean deleted) {
		                            if (deleted) {
		                                audioCache.setSaved(fromUrl, false);	            
		                                audioCache.setStatus(fromUrl, CacheItem.Status.READY);
		                                broadcastDeleted(fromUrl, path);
		                            }
		                            else {
		                                // Handle error deleting file
		                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
		                            }
		                        }
		                    };
							FileDeleter fileDeleter = new FileDeleter(deleteCallback);
				            fileDeleter.execute(path);		                    
		                }
		                else {
		                    currentCache.setSaved(fromUrl, false);                    
		                    currentCache.setStatus(fromUrl, CacheItem.Status.READY);
		                }
		            }       
		            accepted = true;
		        }
		    }		    
		}   
		return accepted;
	}

	/**
	 * Requests a merge of another cache file into the current one. Names flagged as not found and
	 * the current name are skipped, and loadingFileName is not used, so this load never blocks or
	 * clears a loadFile in flight.
	 */
	public void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			if (!isMarkedNotFound(this,  fileName)) {
				if (!fileName.equals(currentFileName)) {
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName);
					loaderIntent.putExtra("com.fensanex.barabara_bere.extra.MERGE_AND_DELETE", true);
			        startService(loaderIntent);					
				}
			}
		}
	}
	
	//
	// Broadcast intents and extras
	//

    void broadcastStatusChange(String key, CacheItem.Status status) {
        // The status is sent as its enum name, and the item key goes in the FILE extra.
        Intent intent = new Intent();
        intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.barabara_bere.extra.STATUS", status.name());
        intent.putExtra("com.fensanex.barabara_bere.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
	
    /**
     * Sent only from the downloader receiver when a download for the current cache starts.
     */
    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", key);
        intent.putExtra("com.fensanex.barabara_bere.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
	/**
	 * Sent when a download ends, from the downloader receiver and from the updater receiver's
	 * SAVED branch.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", key);
		intent.putExtra("com.fensanex.barabara_bere.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Sent by startDownload when an existing cached file is used in place of a new download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", key);
        intent.putExtra("com.fensanex.barabara_bere.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Sent from deleteListener and from the deletion callback in deleteItem, after a file has been
	 * deleted.
	 */
	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", key);
		intent.putExtra("com.fensanex.barabara_bere.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The three ERROR broadcasts share one action: this one sends an empty FILE, the next
		// sends the message in FILE, and the last sends the key in FILE with the text in
		// ERROR_MESSAGE.
		intent.putExtra("com.fensanex.barabara_bere.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fensanex.barabara_bere.extra.FILE", message);
		localBroadcastManager.sendBroadcast(intent);		
	}

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.barabara_bere.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fensanex.barabara_bere.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);       
    }
	
	/**
	 * Sent after a plain load has been applied, and after a merge, where FILENAME names the merged
	 * file rather than the current one.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Sent only from the saver SAVED handler, after lastSaveTime has been updated.
	 */
	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Used for cancelled saves and cancelled loads alike; receivers can tell them apart only by
	 * the file name.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.fensanex.barabara_bere.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);		
	}

}
