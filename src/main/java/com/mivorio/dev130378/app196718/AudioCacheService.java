/*
 * Keeps a map of audio items for each named cache file, downloads items into a cache folder, and
 * saves and loads those maps through helper services, reporting every change as a local broadcast.
 * Callers use download, delete and setCacheFile through a binding or through start intents.
 * Download requests go to FileDownloader, and its broadcasts come back to FileDownloaderReceiver,
 * which updates the current map and counts finished work against activeDownloads; that counter
 * keeps the service in the foreground until it reaches zero. Maps travel between this service and
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through a static registry keyed by cache
 * file name, and the inner receivers handle their results. Each status change stamps changeTime
 * and each matching save stamps saveTime, and comparing the two decides whether a save is needed
 * when downloads drain or the service is destroyed.
 */
package com.mivorio.dev130378.app196718;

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

import com.mivorio.dev130378.app196718.AudioCacheMap.CacheDeleteCallback;
import com.mivorio.dev130378.app196718.CacheItem.CacheState;
import com.mivorio.dev130378.app196718.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Process-wide registry of maps, keyed by cache file name, shared with the helper services
     * that save and load them. It stays null until the first putCacheMap, and getCacheMap treats
     * null as "nothing registered".
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Registers map under fileName, or removes the entry when map is null. A null or empty name is
     * ignored, so the registry never holds an empty key.
     */
    public static void putCacheMap (String fileName,AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        // Created lazily as a ConcurrentHashMap so the receivers and the helper services can read
        // it alongside this service.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(fileName, map);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap (String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose map is in cacheMap. An empty string means no file has been
     * chosen yet, and setCacheFile and switchFile rely on that.
     */
    private String currentFile = "";
    /**
     * Guard against starting AudioCacheLoader twice for the same file. It is cleared when the
     * loader reports the file loaded, cancelled, not found or failed.
     */
    private String loadingFile;
    /**
     * Guard against starting AudioCacheSaver twice for the same file. The saver receiver only
     * reacts to results whose name matches it, then resets it to "".
     */
    private String savingFile;
    private String pendingFile = "";
    /**
     * Wall-clock stamps: changeTime is set on every status change and every load, saveTime only
     * when a save of savingFile succeeds. hasChanged compares the two.
     */
    private long changeTime;
    private long saveTime;
    /**
     * Number of downloads holding the service in the foreground. It never goes below zero, because
     * each decrement path clamps it back to 0.
     */
    private int activeDownloads;
    /**
     * URIs that have been handed to FileDownloader and have not yet finished. The set is replaced
     * by null whenever it becomes empty, so callers go through isPending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private CacheEventCallback listener;

    /**
     * Passed to every AudioCacheMap this service owns. It turns the map's delete results into a
     * DELETED broadcast or an ERROR broadcast that carries a localized message.
     */
    private CacheDeleteCallback deleteCallback = new CacheDeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map for currentFile. It starts without a status callback; onCreate and switchFile attach
     * statusListener, and onDestroy detaches both callbacks and nulls the field.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to the active map so that every item state change marks the cache dirty, goes out
     * as a STATUS_CHANGE broadcast with the state name and file, and then reaches listener if one
     * is set.
     */
    private CacheEventCallback statusListener = new CacheEventCallback() {
        @Override
        public void onStatusChanged(String file, CacheState state) {
            // Moving changeTime past saveTime is what makes hasChanged, and so saveIfChanged,
            // start a save.
            changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev130378.app196718.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(file, state);
        }
    };

    /**
     * Saves the current map only if some status change or load happened after the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasChanged())
            saveFile(currentFile);
    }

    /**
     * Flags a cache file as not found in the "AudioCacheService" preferences, so mergeCache skips
     * it on later calls. A null or empty file name writes nothing.
     */
    private static void markNotFound (Context context,String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", 0);
            if (settings == null)
                return;
            SharedPreferences.Editor e = settings.edit();
            if (e == null)
                return;
            e.putBoolean("notfound_" + file, true);
            // apply writes the preference in the background, so a read right after this call
            // already sees the flag but the disk write may still be in progress.
            e.apply();
        }
    }

    /**
     * Makes fileUri the current cache file. fileUri must be non-null; an empty value or the file
     * that is already current is ignored.
     */
    public final void setCacheFile(String fileUri) {
        if (fileUri.length() <= 0)
            return;
        if (cacheMap != null) {
            if (fileUri.equals(currentFile))
                return;
            // When no file has been current yet, switching with loadCache true keeps the entries
            // gathered so far by merging them into the new file's map.
            if (currentFile == null || currentFile.length() <= 0) {
                switchFile(fileUri, true);
                return;
            }
            // The outgoing map is registered under its old name before the save starts, so it
            // stays reachable after cacheMap is replaced below.
            putCacheMap(currentFile, cacheMap);
            saveFile(currentFile);
        }
        // Switching away from a real file does not merge: the new file starts from its own
        // registered map or from an empty one while the loader runs.
        switchFile(fileUri, false);
    }

    /**
     * Hands map to AudioCacheSaver as a foreground service. The map goes into the static registry
     * under the same name that the FILENAME extra carries. A null or empty name or a null map does
     * nothing.
     */
    private void startSaver (String fileName,AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null)
            return;
        // A save of the same file that is still running is not started again; savingFile is
        // cleared when the saver reports saved, cancelled or error.
        if (fileName.equals(savingFile))
            return;
        Intent i = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName,map);
        i.putExtra("com.mivorio.dev130378.app196718.extra.FILENAME", fileName);
        savingFile = fileName;
        // startForegroundService is used so the saver may start while the app is in the background
        // on newer platform versions.
        ContextCompat.startForegroundService(this, i);
    }

    private void saveFile (String fileName) {
        startSaver(fileName,cacheMap);
    }

    /**
     * Makes fileName current, reusing its registered map when there is one. With loadCache true,
     * the entries of the map being replaced are merged into the map taking its place.
     */
    private void switchFile (String fileName,boolean loadCache) {
        AudioCacheMap map = getCacheMap(fileName);
        // No map is registered yet: a fresh map is created, registered at once, and loadFile asks
        // AudioCacheLoader to fill it.
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusListener;
            // Keep the entries gathered before any file was known:
            if (loadCache && previous != null)
                cacheMap.mergeFrom(previous);
            // Register the new map so it can be found by file name:
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // A registered map may come from the loader or from an earlier file switch, so this
            // service's callbacks are reattached before it becomes current.
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusListener;
            // Merge the entries of the current map into the registered one:
            if (loadCache && cacheMap != null && map != cacheMap) {
                // The identity check avoids merging a map into itself when the registered map is
                // already the current one.
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile changes only after cacheMap does, so the two always describe the same file
        // once this method returns.
        currentFile = fileName;
    }

    /**
     * True when the newest change is later than the newest confirmed save, for example changeTime
     * 1500 against saveTime 1200. Equal stamps count as unchanged.
     */
    private boolean hasChanged() {
        return (changeTime > saveTime);
    }

    /**
     * This query and the accessors below forward to the current map, which is null only after
     * onDestroy, and return a neutral value in that case.
     */
    public final boolean isDownloaded(String fileUri) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(fileUri);
        return false;
    }

    public final boolean hasItem(String fileUri) {
        if (cacheMap != null)
            return cacheMap.hasItem(fileUri);
        return false;
    }

    public final CacheItem getItem(String fileUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fileUri);
        // An empty CacheItem rather than null, so callers can read fields without a null check.
        return CacheItem.empty();
    }

    public final String getPath(String fileUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fileUri);
        return "";
    }

    /**
     * Asks FileDownloader to cancel fileUri, but only while its item is QUEUED or DOWNLOADING.
     * Other states, an empty URI or a destroyed map do nothing.
     */
    public final void cancelDownload(String fileUri) {
        if (cacheMap == null)
            return;
        if (fileUri == null || fileUri.length() <= 0)
            return;
        CacheState state = cacheMap.getState(fileUri);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev130378.app196718.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", fileUri);
            intent.putExtra("com.mivorio.dev130378.app196718.extra.TIMESTAMP", System.currentTimeMillis());
            // The cache file name travels with the request so that FileDownloaderReceiver can tell
            // whether the result belongs to the current file.
            intent.putExtra("com.mivorio.dev130378.app196718.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Starts or short-cuts a download of fileUri into the cache folder and returns whether the
     * request was accepted. It returns false when there is no map, the URI is empty, or CachePrefs
     * reports the cache unavailable.
     */
    public final boolean download(String fileUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI still in pendingDownloads is already counted, so returning here without touching
        // activeDownloads keeps the counter balanced.
        if (isPending(fileUri))
            return true;
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // The service enters the foreground before any work, so it can keep running while the
        // download is in progress. Every counted DOWNLOADED, CANCELLED or ERROR, or a request that
        // is not handed to FileDownloader, brings the counter back down.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
        if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
            // Without overwrite, an item marked downloaded is served from the cache, but only when
            // its file is still on disk; otherwise it is downloaded again below.
            if (!overwrite && cacheMap.isDownloaded(fileUri)) {
                String fileName = cacheMap.getPath(fileUri);
                File file = new File(fileName);
                if (file.exists()) {
                    cacheMap.setState(fileUri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", fileUri);
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.TO_PATH", fileName);
                    broadcastManager.sendBroadcast(intent);
                    // The ALREADY_IN_CACHE path needs no downloader result, so the foreground
                    // count taken above is given back right away.
                    releaseDownload();
                    return true;
                }
            }
            if (CachePrefs.isCacheAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // the request.
                cacheMap.setState(fileUri, CacheState.QUEUED);
                // Make sure the cache folder exists:
                File dir = new File(cacheMap.getCacheDir() );
                // mkdirs ignores the case where the folder already exists, so it is safe to run on
                // every request.
                dir.mkdirs();
                // The target name is generated and stored in the map first, so the TO_PATH extra
                // below comes from getPath and matches what the map records.
                String toName = cacheMap.makeFileName(fileUri);
                cacheMap.setFileName(fileUri, toName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", fileUri);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TO_PATH", cacheMap.getPath(fileUri));
                intent.putExtra("com.mivorio.dev130378.app196718.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev130378.app196718.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev130378.app196718.extra.OVERWRITE", overwrite);
                ArrayList<String> rejected = new ArrayList<>();
                rejected.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev130378.app196718.extra.UNACCEPTABLE_MIME_TYPES", rejected);
                startService(intent);
                // Marking the URI pending after startService ties its later DOWNLOADED, CANCELLED
                // or ERROR result to the count taken above.
                addPending(fileUri);
                return true;
            }
        }
        // Reached when the request was not handed to FileDownloader, so the count taken above is
        // returned.
        releaseDownload();
        return false;
    }

    /**
     * Gives back one foreground count. When none remain, it clamps the counter to 0, saves a
     * changed map, and leaves the foreground while removing the notification.
     */
    private void releaseDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Builds the download notification once on the "audio_cache" channel and reuses it, so later
     * calls only change the text and progress of the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (null == notificationBuilder) {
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

    /**
     * The set is created on first use because the receivers set it to null whenever it empties.
     */
    private void addPending (String fileUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileUri);
    }

    /**
     * False for a null URI or while no downloads are pending.
     */
    final boolean isPending (String fileUri) {
        return (pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri));
    }

    /**
     * Plain download: keeps an existing cached file, no autoplay.
     */
    public final boolean download(String fileUri) {
        return download(fileUri, false, false, null);
    }

    /**
     * Removes the cached file of fileUri and returns true when the request is taken, false when
     * there is no map, the URI is empty, the cache is unavailable or the item is not downloaded. A
     * file that exists is deleted in the background, and the result arrives through the callback.
     */
    public final boolean delete(String fileUri) {
        if (cacheMap != null && fileUri != null && fileUri.length() > 0 && CachePrefs.isCacheAvailable() && cacheMap.isDownloaded(fileUri)) {
            final String path = cacheMap.getPath(fileUri);
            final String uri = fileUri;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // This local callback hides the field of the same name. It marks the item not
                    // downloaded and READY only after the file is actually gone.
                    FileDeleteCallback deleteCallback = new FileDeleteCallback() {
                        @Override
                        public void onComplete (boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setState(uri, CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else
                                broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(deleteCallback);
                    task.execute(path);
                    return true;
                }
                // The file is already missing from disk, so the item is reset at once and no
                // DELETED broadcast is sent.
                cacheMap.setDownloaded(uri, false);
                cacheMap.setState(uri, CacheState.READY);
            }
            // With an empty recorded path the item is left as it is, but the call still reports
            // true.
            return true;
        }
        return false;
    }

    /**
     * Asks AudioCacheLoader to load another cache file so that the current entries can be merged
     * into it and the file removed afterwards. fileUri must be non-null; empty names, the current
     * file and files flagged by markNotFound are skipped.
     */
    public final void mergeCache(String fileUri) {
        if (fileUri.length() <= 0)
            return;
        boolean notFound = false;
        if (fileUri.length() > 0) {
            SharedPreferences settings = getSharedPreferences("AudioCacheService", 0);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + fileUri, false);
            }
        }
        // A file flagged earlier by a merge or a FILE_NOT_FOUND result is never requested again.
        if (notFound)
            return;
        if (fileUri.equals(currentFile))
            return;
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.mivorio.dev130378.app196718.extra.FILENAME", fileUri);
        // MERGE_AND_DELETE makes the loader's result take the merge branch in
        // AudioCacheLoaderReceiver instead of the normal load path.
        i.putExtra("com.mivorio.dev130378.app196718.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    /**
     * The setters forward to the current map and do nothing after onDestroy has nulled it.
     */
    public final void setPosition(String fileUri, int seconds) {
        if (cacheMap != null)
            cacheMap.setPosition(fileUri, seconds);
    }

    public final void setState(String fileUri, CacheState cacheState) {
        if (cacheMap != null)
            cacheMap.setState(fileUri, cacheState);
    }

    public final void setDownloaded(String fileUri, boolean requestStorage) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fileUri, requestStorage);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the notification channel, prepares the map and registers the four local receivers,
     * each only if it is not registered yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter broadcastFilter;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so older versions use the builder
        // without one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge (false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel (notificationChannel);
        }
        // The shared EMPTY map is replaced with a private one, so status and delete callbacks are
        // never attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusCallback = statusListener;
        if (downloaderReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev130378.app196718.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
        }
        if (saverReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // Registering the saver receiver resets the save guard, so the first save after
                // creation is never skipped as a duplicate.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                // Same reset for the load guard.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Handles start intents by action. START and SET_ITEM only keep the service started, and
     * unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here; a null intent or action would throw.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev130378.app196718.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev130378.app196718.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
            // A missing or empty FILENAME means the current file, when one is set.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev130378.app196718.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED lets callers ask for a save that is skipped when hasChanged is
            // false.
            if (!onlyIfChanged || hasChanged()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev130378.app196718.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev130378.app196718.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev130378.app196718.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FROM_URI");
            download(fromUri,
                    intent.getBooleanExtra("com.mivorio.dev130378.app196718.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev130378.app196718.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted unless new
        // start intents arrive.
        return android.app.Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first so no result reaches the service while it is torn down, then
     * saves and releases the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save has to run before cacheMap is nulled, because startSaver registers that map for
        // the saver.
        saveIfChanged();
        // The map can stay in the static registry, so its callbacks are cleared to stop it from
        // reaching this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Starts AudioCacheLoader for fileName unless that file is already loading. Null or empty
     * names are ignored.
     */
    final void loadFile (String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFile))
                return;
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev130378.app196718.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(i);
            // A file loaded here no longer needs to wait in pendingFile.
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Relays an error for one item with a readable message. Like every broadcast here, it stays
     * inside the app through LocalBroadcastManager.
     */
    final void broadcastFileError(String fileUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.FILE", fileUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no message and an empty FILE extra, used when the failure belongs to a whole
     * cache file rather than one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast helpers below all use CATEGORY_DEFAULT, matching the filters registered in
     * onCreate.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app196718.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives AudioCacheSaver results. Results for files other than savingFile are ignored, so an
     * old or duplicate save cannot reset the guard.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A successful save moves saveTime forward: with changeTime 1000 and a SAVED
                    // arriving at 1500, hasChanged becomes false until the next status change.
                    saveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev130378.app196718.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The guard is cleared on success, cancel and error alike, so the next
                    // startSaver for this file is accepted.
                    savingFile = "";
                    // A non-empty pendingFile is loaded only after the saver has finished,
                    // whatever its outcome.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile (pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled (fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile (pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile (pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results, either for a normal load of the current file or for a
     * merge started by mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge branch: the loaded map of another file absorbs the current entries and
                    // replaces the current map, and the loaded file is deleted and never merged
                    // again.
                    if (intent.getBooleanExtra("com.mivorio.dev130378.app196718.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFile)) {
                                // Merge the current map into the loaded one and use it from now on:
                                AudioCacheMap map = getCacheMap(fileName);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteCallback = deleteCallback;
                                        map.statusCallback = statusListener;
                                        if (map != cacheMap && cacheMap != null) {
                                            map.mergeFrom(cacheMap);
                                        }
                                        // From here the merged map serves currentFile, so it is
                                        // registered under that name and not under the loaded
                                        // file's name.
                                        cacheMap = map;
                                        putCacheMap(currentFile, cacheMap);
                                    }

                                    // Delete the loaded cache file:
                                    File file = getFileStreamPath(fileName);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files folder, which is where the loaded cache file is
                                    // deleted.
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteCallback deleteCallback = new FileDeleteCallback() {
                                            @Override
                                            public void onComplete (boolean success) {
                                                // Nothing to do, the file is marked as not found below.
                                            }
                                        };
                                        FileDeleteTask task = new FileDeleteTask(deleteCallback);
                                        task.execute(path);
                                    }

                                    // Mark the file as not found without waiting for the delete:
                                    markNotFound(AudioCacheService.this, fileName);

                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheMaps != null) {
                                            // Drop the loaded map from the registry:
                                            cacheMaps.remove(fileName);
                                        }
                                    }
                                    // merged stays false when the loaded map is not registered or
                                    // the file is current, and then nothing is broadcast.
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // Stamping changeTime makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it under currentFile.
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded (fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // A normal load is used only for the current file; switchFile picks up its
                        // registered map and merges in entries gathered while loading.
                        switchFile(fileName, true);
                        if (fileName.equals(pendingFile))
                            pendingFile = "";
                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // The load guard is cleared only here for a normal load, so a LOADED
                        // result for a file that is no longer current leaves loadingFile set.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
                // Cancellation is reported only for the file this service is still waiting on.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
                // A merge whose file is missing only flags it so mergeCache skips it next time; a
                // normal load of the awaited file reports an error.
                if (intent.getBooleanExtra("com.mivorio.dev130378.app196718.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev130378.app196718.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FILENAME");
                // Errors of merge loads are dropped; only the awaited normal load reports a
                // general error and clears the guard.
                if (!intent.getBooleanExtra("com.mivorio.dev130378.app196718.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. A result is applied to the current map when it was
     * requested for the current cache file or when the current map already has the item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This local variable hides the field of the same name: it is the cache file the
            // download was started for, and current says whether that is still the service's file.
            String currentFile = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.AUDIO_CACHE_FILENAME");
            boolean current = (currentFile != null && currentFile.equals(AudioCacheService.this.currentFile));
            if ("com.mivorio.dev130378.app196718.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (current || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                    // Marking the URI pending here lets the finishing result be counted even for a
                    // request that started under another cache file.
                    addPending(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev130378.app196718.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev130378.app196718.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // On success the item is marked downloaded, autoplay fires if requested, and the
            // foreground count is given back when this download was counted.
            if ("com.mivorio.dev130378.app196718.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (current || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A PendingIntent that was cancelled in the meantime throws
                                // CanceledException; it is ignored, so the download still counts
                                // as finished.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // tracked has to be taken before the URI is removed from pendingDownloads,
                    // since isPending would be false afterwards.
                    boolean tracked = current || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (tracked) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download that belongs to another cache file is also recorded there:
                // AudioCacheUpdater writes it into that file, and its SAVED result later relays
                // the DOWNLOADED broadcast.
                if (!current) {
                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.TO_PATH");
                    if (currentFile == null || currentFile.length() <= 0)
                        return;
                    if (fromUri == null || fromUri.length() <= 0)
                        return;
                    if (toPath == null || toPath.length() <= 0)
                        return;
                    // Let the updater record the download in the cache file it belongs to:
                    Intent updaterIntent = new Intent("com.mivorio.dev130378.app196718.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.mivorio.dev130378.app196718.extra.AUDIO_CACHE_FILENAME", currentFile);
                    updaterIntent.putExtra("com.mivorio.dev130378.app196718.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.mivorio.dev130378.app196718.extra.PATH", toPath);
                    // startForegroundService lets the updater start while the app is in the
                    // background on newer platform versions.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            } else if ("com.mivorio.dev130378.app196718.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Progress is shown in the shared notification; totals of 0 from missing extras
                // give an empty bar.
                if (current || cacheMap.hasItem(fromUri)) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev130378.app196718.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev130378.app196718.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.TO_PATH");
                    int lastSlash;
                    String fileName = "";
                    if (toPath != null) {
                        // The last path part becomes the notification text: "/data/cache/a.mp3"
                        // gives "a.mp3", "C:\x\b.mp3" with no forward slash gives "b.mp3", and a
                        // path with neither separator is shown whole.
                        lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = toPath.lastIndexOf('\\');
                        if (lastSlash >= 0) {
                            fileName = toPath.substring (lastSlash + 1);
                        } else
                            fileName = toPath;
                    }
                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.mivorio.dev130378.app196718.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // A cancelled download gets the CANCELLED state and, if it was counted, gives back
                // its foreground count the same way releaseDownload does.
                if (current || cacheMap.hasItem(fromUri)) {
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    boolean tracked = current || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (tracked) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // An error sets the ERROR state and relays the downloader's message when there is
                // one, otherwise a general error.
                if (current || cacheMap.hasItem(fromUri)) {
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    String error = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app196718.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE", error);
                        broadcastIntent.putExtra("com.mivorio.dev130378.app196718.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else
                        broadcastError();
                    // Same counting as for DOWNLOADED and CANCELLED: every counted download gives
                    // back exactly one unit, whatever its outcome.
                    boolean tracked = current || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (tracked) {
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

    /**
     * Receives AudioCacheUpdater results, keyed by the KEY extra that FileDownloaderReceiver set
     * to the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String toPath = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.PATH");
                // Autoplay was copied from the downloader extras, so a download finished for
                // another cache file still plays once it is recorded.
                if (intent.getBooleanExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app196718.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only a still-pending URI gives back a foreground count; otherwise the download
                // is only reported.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(fromUri, toPath);
            } else if ("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // A cancelled or failed update sends no broadcast, but a pending URI still gives
                // back its foreground count so the service can leave the foreground.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev130378.app196718.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app196718.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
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
