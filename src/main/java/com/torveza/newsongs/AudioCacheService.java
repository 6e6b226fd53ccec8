/*
 * Keeps a map of cached audio files keyed by URI inside a service that is both bound and started,
 * and drives helper services that download files, save and load the map, and write results into
 * other cache files, sending intents out and getting answers back as local broadcasts. Requests
 * arrive as start actions or direct calls: each download that is not already pending raises
 * activeDownloads and holds a foreground notification, and its URI stays in pendingDownloads until
 * a downloader or updater reply removes it and calls finishDownload. Status changes on the map
 * stamp lastChangeTime and are rebroadcast; a save records its start time and a SAVED reply moves
 * lastSaveTime there, so hasChanged tells whether changes remain unsaved. savingFile and
 * loadingFile name the save and load in flight, so repeat requests for the same file are skipped
 * and outdated replies ignored, while a static registry shares maps by file name across the
 * process.
 */
package com.torveza.newsongs;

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

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file that the map in use belongs to; empty until switchCache sets it.
     * startDownload tags each download with it, FileDownloaderReceiver treats a reply with the
     * same tag as current, and SAVE_CACHE and LOAD_CACHE fall back to it when their intent names
     * no file.
     */
    String currentFile = "";

    /**
     * Delivers and receives broadcasts only within this app's process; every receiver and every
     * outgoing status broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The map that every query, status change and download works on. It is null after onDestroy,
     * which is why the public methods check it, and switchCache and mergeCache swap it for another
     * map.
     */
    AudioCacheMap cacheMap;

    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and later
     * progress updates share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of download requests holding the foreground notification. startDownload raises it for
     * each request that is not already pending, and finishDownload lowers it and clamps it at
     * zero.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * URIs whose download is in flight, or null when there are none. Being a set, adding a URI
     * twice (from startDownload and again from the DOWNLOADING broadcast) keeps one entry; it
     * decides which completion broadcasts lower activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, receives each status change after it has been broadcast.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Wall-clock milliseconds. Both times start at 0, so a fresh service reports no unsaved
     * changes until a status change, a load or a merge stamps lastChangeTime.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when a save is confirmed, never from the time the reply arrives.
     */
    private long lastSaveTime;
    /**
     * When the running save started. A completed save covers the changes made before that time.
     */
    private long saveStartTime;
    /**
     * Cache file whose save is running, or empty; startSaver skips a request for this same name,
     * and the saver receiver clears it when an outcome for it arrives.
     */
    private String savingFile;
    /**
     * Cache file whose load is running, or empty; loadFile skips a request for the same name, and
     * the loader's error, not-found and cancel replies act only when their name matches it.
     */
    private String loadingFile;
    /**
     * File to load once the running save ends; each saver outcome starts a load of it, and
     * loadFile clears it when that name starts loading.
     */
    private String queuedFile = "";

    /**
     * Maps shared by cache file name across the process, created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Null or empty names are ignored, and a second map registered under a name replaces the
     * first. A null map removes the entry instead, since putting null into a ConcurrentHashMap
     * would throw.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Field initializers run before this body, including deleteListener declared further down, so
     * the new map gets a listener that is not null. onCreate replaces this map only if it is null
     * or the EMPTY instance.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on, so older versions skip this. The id "audio_cache"
        // must match the one given to the builder in getNotificationBuilder; the channel is low
        // importance, hidden on the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Used to set Notifications for Android O.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // From here on every status change made through the map stamps lastChangeTime and is
        // broadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null and is unregistered and nulled
        // in onDestroy, so one service instance holds one registration per receiver. This filter
        // takes all five download outcomes; the saver, loader and updater filters follow.
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                "com.torveza.newsongs.FileDownloader.broadcast.DOWNLOADED"
            );

            broadcastFilter.addAction("com.torveza.newsongs.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.torveza.newsongs.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.torveza.newsongs.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.torveza.newsongs.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.torveza.newsongs.AudioCacheSaver.broadcast.SAVED"
            );

            broadcastFilter.addAction("com.torveza.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.torveza.newsongs.AudioCacheSaver.broadcast.ERROR");

            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // A fresh registration starts with no save in flight; startSaver compares against
                // this value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.torveza.newsongs.AudioCacheLoader.broadcast.LOADED"
            );

            broadcastFilter.addAction("com.torveza.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.torveza.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.torveza.newsongs.AudioCacheLoader.broadcast.ERROR");

            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFile = "";
            }
        }

        // updaterReceiver is declared further down, next to startUpdater, but is a field like the
        // others.
        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.torveza.newsongs.AudioCacheUpdater.broadcast.SAVED"
            );

            broadcastFilter.addAction("com.torveza.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.torveza.newsongs.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the last save starts, so its SAVED reply is no longer
        // handled by this instance and lastSaveTime stays as it was.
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

        // startSaver registers the map under currentFile before starting the saver, and that
        // registration stays after the field is cleared below; nothing is saved here when
        // currentFile is empty.
        saveCurrentIfChanged();

        // Detaching the listeners keeps the map, which may stay reachable through the static
        // registry, from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START does nothing beyond putting the service into the started state, which keeps it
        // running after clients unbind; startDownload sends it for each queued download.
        if (action.equals("com.torveza.newsongs.AudioCache.action.START")) {
        } else if (action.equals("com.torveza.newsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
            // When the intent names no file, the current one is used; with both empty, startSaver
            // receives an empty or null name and starts nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // Without ONLY_IF_CHANGED the save runs even when hasChanged is false; with it, a map
            // already saved past its last change is not written again.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torveza.newsongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.torveza.newsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");

            // Same fallback as SAVE_CACHE; loadFile ignores an empty name and a name already
            // loading.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);
        } else if (action.equals("com.torveza.newsongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.torveza.newsongs.AudioCache.action.DOWNLOAD")) {
            // Missing extras default to no overwrite, no autoplay and no autoplay intent; a null
            // URI makes startDownload raise and lower the count and return false.
            String uri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torveza.newsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torveza.newsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torveza.newsongs.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torveza.newsongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");

            // Does nothing unless the cache is enabled and the URI is available in the map.
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: after the system kills the process, the service is not recreated
        // unless start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Reports deletions carried out by the map: success becomes a DELETED broadcast, failure an
     * ERROR whose FILE extra carries the URI and whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastFileError(
                    uri,
                    getString(R.string.unable_to_delete_file, filePath)
                );
            }
        }
    };

    /**
     * Returns an empty string rather than null once the map is gone.
     */
    public final String getCachePath(String uri) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getPath(uri);
        }

        return path;
    }

    /**
     * Example: a change at 1000 and a save started at 1200 give lastSaveTime 1200 once SAVED
     * arrives, so this returns false; a further change at 1300, even while the save ran, makes it
     * true again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile; startSaver ignores an empty name, so changes made before any cache
     * file was chosen are not saved here.
     */
    private void saveCurrentIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * An empty item, not null, is returned once the map is gone, so callers need no null check.
     */
    public final CacheItem getCacheItem(String uri) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(uri);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean contains(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isAvailable(String uri) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(uri);
        }
        return false;
    }

    /**
     * The parameter shadows the field of the same name. The map is registered under the file name
     * before the saver starts, and the intent carries only that name. A request for the name
     * already being saved is skipped; a different name replaces savingFile, so replies from the
     * earlier save no longer match and AudioCacheSaverReceiver ignores them.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(
                        this,
                        AudioCacheSaver.class
                );

                registerCacheMap(filename, cacheMap);

                intent.putExtra("com.torveza.newsongs.extra.FILENAME", filename);

                savingFile = filename;
                // Stamped before the saver starts, so a change made while it runs has a later time
                // and is still reported by hasChanged once SAVED arrives.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService from Android O on and startService
                // before it.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Every status change reported by a map holding this listener lands here, including maps taken
     * over by switchCache and mergeCache. It stamps lastChangeTime, broadcasts STATUS_CHANGE with
     * the status name and URI, then tells listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.torveza.newsongs.extra.STATUS", status.name());
            statusIntent.putExtra("com.torveza.newsongs.extra.FILE", uri);

            broadcastManager.sendBroadcast(statusIntent);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * These pass-throughs do nothing once the map is gone.
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void updateProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setAvailable(String uri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(uri, available);
        }
    }

    /**
     * Name of the preferences file holding the not-found flags, one boolean key per cache file
     * made of "notfound_" plus the file name.
     */
    private static final String AUDIO_CACHE_NOTFOUND_PREFS = "AudioCacheService";

    /**
     * False for an empty name or a name never marked; this class only ever sets the flag to true
     * and never clears it.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AUDIO_CACHE_NOTFOUND_PREFS,
                    MODE_PRIVATE
            );

            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * apply writes the flag in the background, while reads through the same preferences see the
     * new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AUDIO_CACHE_NOTFOUND_PREFS,
                    MODE_PRIVATE
            );

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Takes over a separately loaded cache map, merges the current one into it and deletes its file.
    private boolean mergeCache(String filename) {
        // Returns true only when a map is registered under a name other than currentFile; with no
        // such map nothing changes.
        boolean merged = false;

        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFile)) {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);

                if (map != null) {
                    if (map != null) {
                        map.deleteListener = deleteListener;
                        // The taken-over map now reports to this service, so its status changes
                        // stamp lastChangeTime and are broadcast.
                        map.statusListener = statusListener;
                        // The map in use is merged in only when it is a different object, so a map
                        // is never merged into itself.
                        if (map != cacheMap && cacheMap != null) {
                            map.merge(cacheMap);
                        }

                        cacheMap = map;
                        // The merged map takes the place of the old one under currentFile in the
                        // registry.
                        registerCacheMap(currentFile, cacheMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    final File cachePath = this.getFileStreamPath(filename);
                    final String filePath = cachePath.getAbsolutePath();

                    if (cachePath.exists()) {
                        // The delete result is ignored; the not-found flag and registry entry
                        // below are updated whether or not it succeeds.
                        final FileDeleter deleter = new FileDeleter(
                            new FileDeleter.DeleteResultListener() {
                                @Override
                                public final void onResult(boolean success) {
                                }
                            }
                        );

                        deleter.execute(filePath);
                    }

                    // Afterwards wasNotFound reports this name, and dropping its registry entry
                    // stops getCacheMap from returning the merged map under it.
                    markNotFound(this, filename);

                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }

                    merged = true;
                }
            }
        }

        return merged;
    }

    /**
     * Looks up the map for filename in the registry. Without one, a fresh empty map is registered
     * under the name and a load of the file is started; its LOADED reply calls switchCache again
     * while the name is still current. With one, the map takes over this service's listeners and,
     * when merge is set, the entries of the map in use.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // Set after the swap, so downloads started from now on are tagged with the new name.
        currentFile = filename;
    }

    /**
     * Built once with the application context on the "audio_cache" channel; ongoing, and alerting
     * only on its first showing, so progress updates replace it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache"
            )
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
     * Created on first use; adding a URI already present leaves the set unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * A null URI or no pending downloads gives false.
     */
    final boolean isPendingDownload(String uri) {
        boolean pending = false;

        if (pendingDownloads != null) {
            if (uri != null) {
                pending = pendingDownloads.contains(uri);
            }
        }

        return pending;
    }

    /**
     * The set goes back to null once empty, which the null checks in the other two methods rely
     * on.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Foreground is dropped only when the last counted download ends. A save of unsaved changes is
     * started at that same point, and the started service stops; bound, it lives on until unbound.
     */
    private void finishDownload() {
        // Example: with one download counted, the count drops to 0, a save of unsaved changes
        // starts, the notification is removed and the service stops. A completion arriving with
        // the count already at 0 drops it to -1, which is clamped back to 0, and the same steps
        // run.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Example: "/cache/a/song.mp3" gives "song.mp3"; a backslash is tried only when no slash
     * exists, so "a\b.mp3" gives "b.mp3"; a name with neither is returned whole, and null gives an
     * empty string.
     */
    private static String getFileName(String filePath) {
        String filename = "";

        if (filePath != null) {
            int pos = filePath.lastIndexOf('/');

            if (pos < 0) {
                pos = filePath.lastIndexOf('\\');
            }

            if (pos >= 0) {
                filename = filePath.substring(pos + 1);
            } else {
                filename = filePath;
            }
        }

        return filename;
    }

    /**
     * Sends ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.torveza.newsongs.extra.FILE", "");

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Callers in this class pass a URI as filename; it goes out in the FILE extra beside the
     * message.
     */
    final void broadcastFileError(String filename, String message) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.torveza.newsongs.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("com.torveza.newsongs.extra.FILE", filename);

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent for completed downloads tagged with the current file and for the updater's SAVED
     * replies.
     */
    final void broadcastDownloaded(String uri, String localPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", uri);
        statusIntent.putExtra("com.torveza.newsongs.extra.TO_PATH", localPath);

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent for cancelled saves and loads, naming the cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.torveza.newsongs.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent once a load or a merge has taken effect.
     */
    final void broadcastLoaded(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.torveza.newsongs.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent after a file is deleted, from deleteCachedFile or the map's deleteListener.
     */
    final void broadcastDeleted(String uri, String localPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", uri);
        statusIntent.putExtra("com.torveza.newsongs.extra.TO_PATH", localPath);

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Downloads without overwrite or autoplay and returns what startDownload returns.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the download is already pending, the file is already cached, or a download
     * was started. The count and foreground notification are raised before the checks below, and
     * lowered again when no download is started. A URI that is already pending returns early and
     * does not raise the count. A cached file is played at once when autoplay is asked for.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;

        // A pending URI neither raises the count nor touches the notification.
        if (isPendingDownload(uri)) {
            started = true;
        } else {
            Notification note = getNotificationBuilder()
                .setContentText("")
                .build();

            // Every call reaching here raises the count once; the check at the end lowers it again
            // unless this call left the URI pending.
            activeDownloads++;
            // Using the same id each time updates the one notification rather than adding another.
            startForeground(R.id.audio_download_notification, note);

            // No map or an empty URI falls through to the end, where the count is lowered and
            // false is returned.
            if (cacheMap != null && uri != null && uri.length() > 0) {
                // overwrite skips the cache check and always queues. A URI marked available whose
                // file is gone is queued again too.
                if (!overwrite && cacheMap.isAvailable(uri)) {
                    String localPath = cacheMap.getPath(uri);
                    File localFile = new File(localPath);

                    if (localFile.exists()) {
                        // Marking the URI READY also stamps lastChangeTime through statusListener.
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                        started = true;

                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", uri);
                        statusIntent.putExtra("com.torveza.newsongs.extra.TO_PATH", localPath);

                        broadcastManager.sendBroadcast(statusIntent);

                        try {
                            // A cancelled autoplay intent is ignored; the method still returns
                            // true.
                            if (autoplay && autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (!started) {
                    // With the cache disabled, nothing is queued and false is returned.
                    if (CacheSettings.isCacheEnabled()) {
                        // QUEUED is set before the path exists; the path the map creates is
                        // stored, then read back for the downloader.
                        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                        File dir = new File(cacheMap.getDirectory());
                        // mkdirs also creates missing parent directories; its result is not
                        // checked.
                        dir.mkdirs();

                        String localPath = cacheMap.createPath(uri);
                        cacheMap.setPath(uri, localPath);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", uri);
                        downloadIntent.putExtra("com.torveza.newsongs.extra.TO_PATH", cacheMap.getPath(uri));
                        downloadIntent.putExtra("com.torveza.newsongs.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.torveza.newsongs.extra.AUTOPLAY", autoplay);
                        // The tag lets FileDownloaderReceiver tell whether the result belongs to
                        // the map in use: if currentFile changes before the download ends, the
                        // result is written into the tagged cache file through startUpdater.
                        downloadIntent.putExtra("com.torveza.newsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("com.torveza.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.torveza.newsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader is always told not to overwrite; the overwrite argument
                        // only decides whether the cache check above is skipped.
                        downloadIntent.putExtra("com.torveza.newsongs.extra.OVERWRITE", false);

                        ArrayList<String> unacceptable = new ArrayList<String>();
                        unacceptable.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.torveza.newsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        startService(downloadIntent);
                        // Started as well as bound, so the download's result still arrives after
                        // the screen unbinds.
                        startService(new Intent(this, AudioCacheService.class).setAction("com.torveza.newsongs.AudioCache.action.START"));
                        // Added only after the downloader has been started; the URI stays pending
                        // until a CANCELLED, ERROR or DOWNLOADED reply, or an updater reply,
                        // removes it and lowers the count.
                        addPendingDownload(uri);

                        started = true;
                    }
                }
            }

            // A request that queued no download ends its count at once.
            if (!isPendingDownload(uri)) {
                // Example: a cached file sets started to true without queuing, so the count just
                // raised is lowered here; from 1 it reaches 0 and the service leaves the
                // foreground and stops. A disabled cache ends the same way but returns false.
                finishDownload();
            }
        }

        return started;
    }

    /**
     * Acts only with a map, a non-empty URI, the cache enabled and the URI available; otherwise
     * returns false. An existing file is deleted in the background and the map updated in the
     * callback, a file already gone is marked unavailable at once, and both cases, as well as an
     * empty stored path, return true.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled()
                && cacheMap.isAvailable(uri)) {
            final String localPath = cacheMap.getPath(uri);

            if (localPath != null && localPath.length() > 0) {
                if (new File(localPath).exists()) {
                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // The service may be destroyed by now, its map gone.
                                if (cacheMap != null) {
                                    // Not available and READY, so a later startDownload for the
                                    // URI queues it again.
                                    cacheMap.setAvailable(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(uri, localPath);
                            } else {
                                broadcastFileError(
                                    uri,
                                    getString(R.string.unable_to_delete_file, localPath)
                                );
                            }
                        }
                    }).execute(localPath);

                    return true;
                }

                // The file no longer exists, so the map is corrected at once without a DELETED
                // broadcast.
                cacheMap.setAvailable(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * A name already loading is skipped. Another name replaces loadingFile, so ERROR,
     * FILE_NOT_FOUND and CANCELLED replies of the earlier load no longer match and are ignored. A
     * queued name leaves the queue once its load starts.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(
                        this,
                        AudioCacheLoader.class
                );

                intent.putExtra("com.torveza.newsongs.extra.FILENAME", filename);

                loadingFile = filename;
                startService(intent);

                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A reply counts when it is tagged with currentFile or
     * its URI is in the map in use; others are ignored, except that a DOWNLOADED reply tagged with
     * another cache file is always handed to startUpdater. Each action has its own if, and at most
     * one matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean current = false;
            String cacheFile = intent.getStringExtra("com.torveza.newsongs.extra.AUDIO_CACHE_FILENAME");
            // A null tag, or a download started under another cache file, is not current.
            if (cacheFile != null && cacheFile.equals(currentFile)) {
                current = true;
            }

            if ("com.torveza.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // For a URI this service queued, the set already holds it and stays unchanged;
                    // any other URI becomes pending from here on.
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.torveza.newsongs.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.torveza.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.torveza.newsongs.extra.TO_PATH");

                        // Available is set before the status, so anyone told of DOWNLOADED already
                        // finds the file available.
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.torveza.newsongs.extra.AUTOPLAY", false);

                        // A download tagged with another cache file is played and announced once,
                        // by the updater's reply below.
                        if (autoplay && current) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.torveza.newsongs.extra.AUTOPLAY_INTENT");

                            try {
                                if (playIntent != null) {
                                    playIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }

                        // The count is lowered only for a current download or one this service
                        // holds as pending. Example: a URI queued here and reported DOWNLOADED
                        // under the same tag is removed and lowers the count once.
                        boolean endPending = false;
                        if (current || isPendingDownload(fromUri)) {
                            endPending = true;
                        }
                        removePendingDownload(fromUri);

                        if (current) {
                            broadcastDownloaded(fromUri, toPath);
                        }

                        if (endPending) {
                            finishDownload();
                        }
                    }

                    // Runs even when the URI is not in the map in use. If the branch above removed
                    // the URI from pending, the updater's SAVED reply only broadcasts; otherwise
                    // that reply is what ends the pending download.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.torveza.newsongs.extra.TO_PATH");

                        startUpdater(cacheFile, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.torveza.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        // Missing byte counts default to 0. The bar uses total as its maximum, and
                        // the text is the file name from TO_PATH, so "/cache/a.mp3" shows "a.mp3".
                        long progress = intent.getLongExtra("com.torveza.newsongs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.torveza.newsongs.extra.TOTAL_BYTES", 0);

                        String message = "";
                        String filePath = intent.getStringExtra("com.torveza.newsongs.extra.TO_PATH");
                        if (filePath != null) {
                            message = getFileName(filePath);
                        }

                        Notification note = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                        // Same id as the foreground notification, so the notification on screen is
                        // replaced.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }

            if ("com.torveza.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        // CANCELLED is set even for a URI that is not pending; only a counted
                        // download lowers activeDownloads.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean endPending = false;
                        if (current || isPendingDownload(fromUri)) {
                            endPending = true;
                        }

                        if (endPending) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }

            if ("com.torveza.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // A downloader message goes out in the FILE extra; without one,
                        // broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.torveza.newsongs.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.ERROR");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra("com.torveza.newsongs.extra.FILE", errorMessage);

                            broadcastManager.sendBroadcast(statusIntent);
                        } else {
                            broadcastError();
                        }

                        boolean endPending = false;
                        if (current || isPendingDownload(fromUri)) {
                            endPending = true;
                        }

                        if (endPending) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.DOWNLOADING");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.torveza.newsongs.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Acts only on replies for savingFile. Each outcome clears savingFile and then starts a load
     * of any queued file; only SAVED moves lastSaveTime, so after ERROR or CANCELLED hasChanged
     * stays true and the next saveCurrentIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torveza.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Marks the map as saved up to the start of this save. Changes made while the
                    // save was running stay unsaved.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile already clears queuedFile for this name; clearing it again also
                        // covers a name that was already loading, which loadFile skips.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.torveza.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.torveza.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torveza.newsongs.AudioCache.broadcast.SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.torveza.newsongs.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(statusIntent);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torveza.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge replies bypass loadingFile: mergeCache decides on its own, and a merge
                    // stamps lastChangeTime so the merged entries count as unsaved.
                    boolean merge = intent.getBooleanExtra("com.torveza.newsongs.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A result for a file that is no longer current is ignored; it only ends
                        // that load.
                        if (filename.equals(currentFile)) {
                            // While loadingFile still holds this name, a switchCache that finds no
                            // registered map starts no second load, since loadFile skips the same
                            // name.
                            switchCache(filename, true);

                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            // The stamp makes hasChanged true, so the next saveCurrentIfChanged
                            // writes the loaded map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared even when this reply did not match loadingFile, so a load of
                            // another name that is still running is forgotten too.
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.torveza.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.torveza.newsongs.extra.MERGE_AND_DELETE", false);

                // Errors of merge loads are ignored here.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.torveza.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.torveza.newsongs.extra.MERGE_AND_DELETE", false);

                // A merge load whose file is missing only records the not-found flag; nothing is
                // broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.torveza.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
                // Cancel replies are handled the same whether or not they came from a merge load.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Registered in onCreate with the other receivers and removed in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Hands a finished download tagged with another cache file to AudioCacheUpdater; nothing
     * happens when the file name, URI or path is null or empty. All extras of the downloader's
     * broadcast are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel along, and the three
     * extras set afterwards override any of the same key.
     */
    private void startUpdater(String cacheFile, String uri, String dataPath, Intent downloadIntent) {
        if (
            cacheFile == null ||
            cacheFile.isEmpty() ||
            uri == null ||
            uri.isEmpty() ||
            dataPath == null ||
            dataPath.isEmpty()
        ) {
        } else {
            Intent updateIntent = new Intent(
                "com.torveza.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
            );

            if (downloadIntent != null) {
                updateIntent.putExtras(downloadIntent.getExtras());
            }
            updateIntent.putExtra("com.torveza.newsongs.extra.AUDIO_CACHE_FILENAME", cacheFile);
            updateIntent.putExtra("com.torveza.newsongs.extra.KEY", uri);
            updateIntent.putExtra("com.torveza.newsongs.extra.PATH", dataPath);

            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Handles AudioCacheUpdater's replies, keyed by the URI in KEY. SAVED plays the file when the
     * copied AUTOPLAY extra asks for it and always broadcasts DOWNLOADED; every outcome lowers the
     * count only for a URI still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torveza.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.torveza.newsongs.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.torveza.newsongs.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.torveza.newsongs.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.torveza.newsongs.extra.AUTOPLAY_INTENT");

                        try {
                            if (playIntent != null) {
                                playIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }

                    // Example: a pending URI not in the map in use arrives here still pending, so
                    // it is removed and the count lowered here; one already ended by
                    // FileDownloaderReceiver is only announced.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.torveza.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Failures and cancels send no broadcast; they only end a pending download.
                String key = intent.getStringExtra("com.torveza.newsongs.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.torveza.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torveza.newsongs.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }
}
