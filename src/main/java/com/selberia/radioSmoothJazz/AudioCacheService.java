/*
 * Keeps one current map of audio URLs and their local files, and drives the downloads, saves and
 * loads of that map through separate services whose results come back as local broadcasts.
 * Requests arrive as onStartCommand actions or as direct calls such as startDownload and delete.
 * Each started download raises a foreground notification and a counter. Receivers for downloader,
 * saver, loader and updater broadcasts update the map, rebroadcast the news under AudioCache
 * actions and give back counts. When the counter reaches zero, the map is saved if it changed
 * since the last save and the foreground state ends.
 */
package com.selberia.radioSmoothJazz;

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
 * Implements AudioCache by passing item queries and updates to currentMap. Each pass-through
 * returns a default instead when currentMap is null, as it is after onDestroy: an empty string,
 * false, or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Set in onCreate; used for progress updates to the same notification id that startForeground
     * uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground requests still open. showForegroundNotification adds one, and each
     * final result for a counted URL takes one away. It is clamped at zero, and reaching zero
     * saves the map if it changed and ends the foreground state.
     */
    private int downloadCount;
    /**
     * URLs with a download in flight that this service counts. The set is created on first add and
     * set back to null once emptied, so every reader must allow for null, as isPending does.
     */
    private Set<String> pendingUrls;
    private AudioCache.StatusListener statusListener;
    /**
     * Set to the current time on every status change of an attached map and after each load or
     * merge. hasChangedSinceSave compares it with lastSavedTime.
     */
    private long lastModifiedTime;
    /**
     * Takes savingStartTime only when the saver reports SAVED for the file being saved.
     */
    private long lastSavedTime;
    /**
     * Taken just before a save starts, so a change made while the save runs stays newer than
     * lastSavedTime and is still seen as unsaved.
     */
    private long savingStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name of the load in flight, "" when idle. loadFile skips a second load of the same
     * name, and loader results for other names are ignored.
     */
    private String loadingFilename;
    /**
     * File name of the save in flight, "" when idle. startSaver skips a second save of the same
     * name, and saver results for other names are ignored.
     */
    private String savingFilename;
    /**
     * A file name whose load is started once the current save ends with SAVED, CANCELLED or ERROR.
     * It is cleared when that load starts.
     */
    private String queuedFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * File name the current map belongs to. Every download is tagged with it, so downloader
     * results can be matched to the map even after a switch.
     */
    String currentCacheName = "";

    /**
     * Name-keyed registry of maps, shared by all instances because it is static. It is created
     * lazily in registerCache, so getCache returns null before the first registration.
     * ConcurrentHashMap does not accept null keys or values, which is why registerCache removes
     * the entry when given a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call counts one open request. Calling startForeground again with the same id replaces
     * the notification, so several downloads still show a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A broadcast is handled when its cache file name equals currentCacheName (isUseCache), or
     * else when currentMap already holds the URL. CANCELLED and ERROR of a URL still pending here
     * are handled too, to give back its count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // isUseCache is true only when the broadcast names the current cache file. A missing
            // file name leaves it false, and the URL must then already be in currentMap.
            String action = intent.getAction();
            boolean isUseCache = false;
            String fileName = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentCacheName)) {
                isUseCache = true;
            }
            if ("com.selberia.radioSmoothJazz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //Indicates the file is in an active download
                String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FROM_URI");
                // Adding to the Set does nothing if the URL is already pending. This branch does
                // not raise downloadCount.
                if (url != null && url.length() > 0 && (isUseCache || currentMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.TO_PATH");
                    currentMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(url);
                    notifyDownloading(url, path);
                }
            }
            if ("com.selberia.radioSmoothJazz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //Indicates the file is saved in the cache directory
                String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isUseCache || currentMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.TO_PATH");
                        currentMap.setCached(url, true);
                        currentMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent is sent once the entry is marked downloaded.
                        // If it has been cancelled, the exception is swallowed and the rest of the
                        // handling goes on.
                        if (intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.selberia.radioSmoothJazz.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {}
                            }
                        }
                        // The count is given back when the result belongs to the current cache
                        // file, or when this service counted the URL as pending. isPending is
                        // checked before the URL is removed from pendingUrls just below; checked
                        // afterwards, it would always be false.
                        boolean removeCount = isUseCache;
                        if (!removeCount) {
                            removeCount = isPending(url);
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        notifyDownloaded(url, path);
                        // When the last open request ends: the map is saved if it changed, then
                        // stopForeground(true) removes the notification.
                        if (removeCount) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A DOWNLOADED result for a different cache file goes to AudioCacheUpdater as
                    // a SET_DOWNLOADED request. All the original extras are copied and the file
                    // name, key and path are added. This also happens when currentMap holds the
                    // URL but the broadcast names another file. It needs a non-empty file name,
                    // URL and target path.
                    if (!isUseCache) {
                        String toPath = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && url != null && url.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.selberia.radioSmoothJazz.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.selberia.radioSmoothJazz.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.selberia.radioSmoothJazz.extra.KEY", url);
                            updaterIntent.putExtra("com.selberia.radioSmoothJazz.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.selberia.radioSmoothJazz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //Progress update during a download in progress
                String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isUseCache || currentMap.hasItem(url))) {
                    // Both byte counts default to 0 when absent. They are cast to int for
                    // setProgress.
                    long progress = intent.getLongExtra("com.selberia.radioSmoothJazz.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.selberia.radioSmoothJazz.extra.TOTAL_BYTES", 0);
                    String tempPath = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.TO_PATH");
                    // Only the last segment of the target path is shown. Without a path the text
                    // is empty.
                    String tempName = "";
                    if (tempPath != null) {
                        tempName = fileNameOf(tempPath);
                    }

                    // The shared builder keeps this text and progress for later builds, until
                    // startDownload sets the text back to "".
                    Notification notification = getNotificationBuilder()
                            .setContentText(tempName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Posting under the foreground notification's id updates that notification in
                    // place instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.selberia.radioSmoothJazz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //Indicates the download was interrupted
                String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FROM_URI");
                // Also handled when the URL is only pending here. In that case the map is left
                // untouched and only the count is given back.
                boolean inCurrentMap = isUseCache || currentMap.hasItem(url);
                if (url != null && url.length() > 0 && (inCurrentMap || isPending(url))) {
                    if (inCurrentMap) {
                        currentMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    }
                    // Same decision as for DOWNLOADED. Here, though, the URL is removed from
                    // pendingUrls only when the count is given back.
                    boolean removeCount = isUseCache;
                    if (!removeCount) {
                        removeCount = isPending(url);
                    }
                    if (removeCount) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.selberia.radioSmoothJazz.FileDownloader.broadcast.ERROR".equals(action)) {
                //Indicates a problem downloading the file
                String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FROM_URI");
                boolean inCurrentMap = isUseCache || currentMap.hasItem(url);
                if (url != null && url.length() > 0 && (inCurrentMap || isPending(url))) {
                    if (inCurrentMap) {
                        currentMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                    }
                    // With no message the generic ERROR broadcast is sent; otherwise the message
                    // goes into it.
                    String error = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.ERROR_MESSAGE");
                    if (error == null || error.length() == 0) {
                        notifyError();
                    } else {
                        notifyErrorMessage(error);
                    }
                    // Same pending and count release as for CANCELLED.
                    boolean removeCount = isUseCache;
                    if (!removeCount) {
                        removeCount = isPending(url);
                    }
                    if (removeCount) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores a null or empty name. A null map removes the entry for that name; otherwise the map
     * is stored under the name, replacing any earlier one.
     */
    public static void registerCache(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                caches.put(name, map);
            } else {
                caches.remove(name);
            }
        }
    }

    /**
     * Writes the flag "notfound_" plus the name into the private preferences file
     * "AudioCacheService". apply() writes asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String name) {
            if (name != null && name.length() > 0 ) {
                SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + name, true);
                        editor.apply();
                    }
                }
            }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String name) {
        AudioCacheMap map = null;
        if (name != null && name.length() > 0) {
            if (caches != null) {
                map = caches.get(name);
            }
        }
        return map;
    }

    /**
     * Set on every map this service creates or adopts. It turns each delete result into a DELETED
     * broadcast or an ERROR broadcast with a message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean success) {
            if (success) {
                notifyDeleted(key, path);
            } else {
                notifyError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Made when the instance is constructed. onCreate attaches the status listener, switchCache
     * and mergeCache may replace the map, and onDestroy sets it to null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Skips an empty name, a null map, and a name that is already being saved. The map is
     * registered under the file name first, since the saver receives only that name. Starting a
     * save of another file while one runs replaces savingFilename, and the saver's later results
     * for the first file are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null
                && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, map);
            saveIntent.putExtra("com.selberia.radioSmoothJazz.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Saves currentMap under the given name, whether or not it changed.
     */
    final void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Attached to every map this service adopts. Each status change updates lastModifiedTime,
     * sends a STATUS_CHANGE broadcast, and reaches statusListener if one is set.
     */
    private AudioCache.StatusListener internalStatusListener = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastModifiedTime = System.currentTimeMillis();
            notifyStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Adopts the map registered as name in place of currentMap, then removes name. It returns
     * false for an empty name, for the current cache name, or when nothing is registered under
     * name. Example: with currentCacheName "a" and a loaded "b", map b gets merge(currentMap),
     * becomes current and is registered as "a". File "b" is then deleted, marked not found and
     * dropped from the registry.
     */
    private boolean mergeCache(String name) {
        boolean merged = false;
        if (name != null && name.length() > 0 && !name.equals(currentCacheName)) {
            AudioCacheMap sourceCache = getCache(name);
            if (sourceCache != null) {
                sourceCache.deleteListener = deleteListener;
                sourceCache.statusListener = internalStatusListener;
                if (sourceCache != currentMap) {
                    if (currentMap != null) {
                        sourceCache.merge(currentMap);
                    }
                }
                // The adopted map keeps the current name, so later saves write it to the current
                // file and not to the merged one.
                currentMap = sourceCache;
                registerCache(currentCacheName, currentMap);
                merged = true;
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File sourceFile = getFileStreamPath(name);
                final String path = sourceFile.getAbsolutePath();
                if (sourceFile.exists()) {
                    // The result of the delete is ignored. The name is marked not found whether or
                    // not the file existed.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onFinished(boolean success) {
                        }
                    });
                    task.execute(path);
                }
                markNotFound(AudioCacheService.this, name);
                // caches is non-null here because getCache just returned a map from it.
                caches.remove(name);
            }
        }
        return merged;
    }

    /**
     * If nothing is registered under filename, an empty map becomes current, is registered and a
     * load starts. When the loader reports LOADED for the current name, the receiver calls
     * switchCache again, which now finds a registered map. When merge is true, a different
     * currentMap is merged into the found map before it takes over.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentMap.statusListener = internalStatusListener;
            registerCache(filename, currentMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            if (merge) {
                if (currentMap != null && map != currentMap) {
                    map.merge(currentMap);
                }
            }
            currentMap = map;
        }
        // Set last, so the load above starts before the current name changes.
        currentCacheName = filename;
    }

    /**
     * Starts a save only if a status changed after the last successful save began.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentCacheName, currentMap);
        }
    }

    /**
     * Skips an empty name and a name already loading. The loader is started with startService, not
     * as a foreground service. Starting the queued file here also clears the queue.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.selberia.radioSmoothJazz.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The status goes out as its enum constant name, with the key in the FILE extra.
     */
    final void notifyStatusChange(String key, CacheItem.CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.STATUS", status.name());
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Sent when startDownload finds a downloaded entry whose file still exists, so no download is
     * needed.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FROM_URI", fromUri);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FROM_URI", key);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used when there are no details.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast carrying both the message and the key it concerns.
     */
    final void notifyError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloading(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FROM_URI", key);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);

    }

    final void notifyDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FROM_URI", key);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Sent after a plain load or a merge load succeeds, with the loaded file name.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioSmoothJazz.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: both times start at 0, so a new service counts as unchanged until its
     * first status change or load.
     */
    private boolean hasChangedSinceSave() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Null-safe for both the set and the URL.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Built on first use and then reused for every build. The "audio_cache" channel it names is
     * created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * Keeps the part after the last '/', or after the last '\' if there is no '/'. Examples:
     * "/data/cache/song.mp3" gives "song.mp3"; "C:\a\b.mp3" gives "b.mp3"; null gives "".
     */
    private static String fileNameOf(String path) {
        String result = path;
        if (result == null) {
            result = "";
        } else {
            int slashAt = result.lastIndexOf('/');
            if (slashAt < 0) {
                slashAt = result.lastIndexOf('\\');
            }
            if (slashAt >= 0) {
                result = result.substring(slashAt + 1);
            }
        }
        return result;
    }

    /**
     * Creates the set on first use, since pendingUrls is null whenever nothing is pending.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Plain download: reuses a cached copy and sends no autoplay intent.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is downloaded and its file still
     * exists, or when a download was started. Returns false for an empty URL, no network, or no
     * current map. Every non-pending call shows the notification and increments downloadCount
     * before these checks; a call that starts no download gives its count back at once.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        boolean success = false;
        // A URL already in flight returns true right away. The counter and the notification are
        // left alone.
        if (isPending(url)) {
            success = true;
        } else {
            // The text is set to "" so that a file name left in the shared builder by earlier
            // progress is cleared.
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            if (currentMap != null && url != null && url.length() > 0) {
                // overwrite decides whether an existing cached copy is reused, and is passed on to
                // the downloader.
                if (!overwrite && currentMap.isDownloaded(url)) {
                    // If the file has gone from disk, success stays false and a new download
                    // follows below.
                    String path = currentMap.getPath(url);
                    File file = new File(path);
                    if (file.exists()) {
                        currentMap.setStatus(url, CacheItem.CacheStatus.READY);
                        success = true;
                        notifyAlreadyInCache(url, path);
                    }
                }
                if (!success) {
                    // Without a network no download starts, and the count taken above is given
                    // back below.
                    if (NetworkState.isAvailable()) {
                        // The path is created and stored in the map before the intent is built, so
                        // TO_PATH is read back from the map.
                        currentMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
                        File cacheDir = new File(currentMap.getDirectory());
                        // mkdirs() returns false when the directory already exists. Its result is
                        // not checked.
                        cacheDir.mkdirs();
                        String path = currentMap.createPath(url);
                        currentMap.setPath(url, path);
                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra("com.selberia.radioSmoothJazz.extra.FROM_URI", url);
                        intent.putExtra("com.selberia.radioSmoothJazz.extra.TO_PATH", currentMap.getPath(url));
                        intent.putExtra("com.selberia.radioSmoothJazz.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.selberia.radioSmoothJazz.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the current cache file name, so
                        // FileDownloaderReceiver can tell whether a later result belongs to the
                        // map that is current then.
                        intent.putExtra("com.selberia.radioSmoothJazz.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                        intent.putExtra("com.selberia.radioSmoothJazz.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            intent.putExtra("com.selberia.radioSmoothJazz.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        intent.putExtra("com.selberia.radioSmoothJazz.extra.OVERWRITE", overwrite);
                        // Sent to the downloader as a list of MIME types that are not accepted,
                        // here only "text/html".
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.selberia.radioSmoothJazz.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(intent);
                        // From here the count taken above stays open until a final downloader or
                        // updater result for this URL gives it back.
                        addPending(url);
                        success = true;
                    }
                }
            }
            // Gives back the count when no download was left pending. Example: downloadCount 0
            // becomes 1 above; on a cache hit the URL is not pending, so the count returns to 0,
            // the map is saved if changed, and the foreground state ends.
            if (!isPending(url)) {
                downloadCount--;
                if (downloadCount <= 0) {
                    downloadCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
        return success;
    }

    /**
     * Returns true as soon as a downloaded entry is found, before the file is actually removed.
     * The outcome arrives later as a DELETED or ERROR broadcast, and is marked in the map the
     * deletion was started for.
     */
    public final boolean delete(String key) {
        boolean deleted = false;
        // Captured so that the callback updates the map the delete started on, even if currentMap
        // changes meanwhile.
        final AudioCacheMap map = currentMap;
        if (currentMap != null && key != null && key.length() > 0) {
            if (currentMap.isDownloaded(key)) {
                deleted = true;
                final String path = currentMap.getPath(key);
                // With an empty path the method still returns true, but nothing is changed or
                // broadcast.
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public final void onFinished(boolean success) {
                                if (!success) {
                                    notifyError(key, getString(R.string.unable_to_delete_file, path));
                                } else {
                                    map.setCached(key, false);
                                    map.setStatus(key, CacheItem.CacheStatus.READY);
                                    notifyDeleted(key, path);
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        currentMap.setCached(key, false);
                        currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the starting map and the four
     * receivers. Each receiver is registered only if its field is null, so a second call does not
     * register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one before the status
        // listener is attached.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentMap.statusListener = internalStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.selberia.radioSmoothJazz.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.selberia.radioSmoothJazz.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.selberia.radioSmoothJazz.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.selberia.radioSmoothJazz.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.selberia.radioSmoothJazz.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.selberia.radioSmoothJazz.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selberia.radioSmoothJazz.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selberia.radioSmoothJazz.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Registration resets the saving marker to "", so no save counts as in flight.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Likewise, no load counts as in flight.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.selberia.radioSmoothJazz.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.selberia.radioSmoothJazz.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.selberia.radioSmoothJazz.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }


    /**
     * setPosition, setDuration, setStatus and setCached do nothing when there is no current map.
     */
    public final void setPosition(final String key, int position) {
        if (currentMap != null) {
            currentMap.setPosition(key, position);
        }
    }

    public final void setDuration(final String key, int duration, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setDuration(key, duration, status);
        }
    }

    public final void setStatus(final String key, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setCached(final String key, boolean remember) {
        if (currentMap != null) {
            currentMap.setCached(key, remember);
        }
    }


    public final CacheItem getItem(final String uri) {
        CacheItem result;
        if (currentMap != null) {
            result = currentMap.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean hasItem(final String uri) {
        boolean result = false;
        if (currentMap != null) {
            result = currentMap.hasItem(uri);
        }
        return result;
    }

    public final boolean isDownloaded(final String uri) {
        boolean result = false;
        if (currentMap != null) {
            result = currentMap.isDownloaded(uri);
        }
        return result;
    }

    public final String getPath(final String key) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getPath(key);
        }
        return result;
    }

    public final String getDirectory() {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getDirectory();
        }
        return result;
    }

    public final String getFileName(final String key) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getFileName(key);
        }
        return result;
    }

    /**
     * Action START and action SET_ITEM have empty branches. For SAVE_CACHE and LOAD_CACHE a
     * missing file name falls back to currentCacheName. With ONLY_IF_CHANGED set, a save happens
     * only if the map changed. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.selberia.radioSmoothJazz.AudioCache.action.START")) {

        } else if (action.equals("com.selberia.radioSmoothJazz.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentCacheName != null && currentCacheName.length() > 0)) {
                filename = currentCacheName;
            }

            boolean ifChanged = intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.selberia.radioSmoothJazz.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentCacheName != null && currentCacheName.length() > 0)) {
                filename = currentCacheName;
            }
            loadFile(filename);
        } else if (action.equals("com.selberia.radioSmoothJazz.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.selberia.radioSmoothJazz.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.selberia.radioSmoothJazz.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.selberia.radioSmoothJazz.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FROM_URI");
            // The result of delete is not used. The outcome arrives as broadcasts.
            delete(url);
        }

        return START_NOT_STICKY;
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
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Receivers are unregistered first, so a late broadcast cannot touch the map while the service
     * shuts down. A final save runs if needed, and startSaver registers the map in the static
     * registry so the saver can still find it. The listeners are then removed, so that map no
     * longer calls back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        saveCurrentIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;


        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Only results for the file currently being saved are handled. On SAVED only, lastSavedTime
     * takes the time that save started, so a change made while it ran still counts as unsaved.
     * Every outcome frees savingFilename and starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selberia.radioSmoothJazz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = savingStartTime;
                    Intent notification = new Intent();
                    notification.setAction("com.selberia.radioSmoothJazz.AudioCache.broadcast.SAVED");
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra("com.selberia.radioSmoothJazz.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(notification);
                    savingFilename = "";
                    // A load queued during the save starts only now that the save has ended.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.selberia.radioSmoothJazz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    notifyCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.selberia.radioSmoothJazz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    notifyError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }

            }

        }
    }


    /**
     * Only the load in flight or the current name is acted on. A LOADED result that carries
     * MERGE_AND_DELETE merges that file into the current map and returns. A plain LOADED result
     * for the current name switches to the loaded map, merging the current one into it. A plain
     * LOADED result for another name that is loading only clears the loading marker.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.MERGE_AND_DELETE", false)) {
                        // mergeCache returns false for the current name or an unregistered name.
                        // No LOADED broadcast is sent then.
                        if (mergeCache(filename)) {
                            lastModifiedTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentCacheName)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
                // For a merge load a missing file is only recorded. For a plain load it is
                // reported as an error, but only if that file is the one loading.
                if (intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.selberia.radioSmoothJazz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = "";
                }
            }

        }
    }


    /**
     * Handles the results of SET_DOWNLOADED requests forwarded by FileDownloaderReceiver. On SAVED
     * the autoplay intent is sent and a DOWNLOADED broadcast goes out every time. The count is
     * given back only when this service still has the URL pending. CANCELLED and ERROR give back
     * the count of a pending URL and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selberia.radioSmoothJazz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.PATH");
                    if (intent.getBooleanExtra("com.selberia.radioSmoothJazz.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.selberia.radioSmoothJazz.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // A URL no longer pending here was already counted off, so only the DOWNLOADED
                    // broadcast is sent.
                    if (isPending(url)) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        notifyDownloaded(url, path);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(url, path);
                    }
                }
            } else if ("com.selberia.radioSmoothJazz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.selberia.radioSmoothJazz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.selberia.radioSmoothJazz.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
