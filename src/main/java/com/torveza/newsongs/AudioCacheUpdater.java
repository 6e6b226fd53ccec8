package com.torveza.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, like the saver.
        startForeground(5392, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This extra is AUDIO_CACHE_FILENAME, not the FILENAME the saver and loader read.
        String filename = intent.getStringExtra("com.torveza.newsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torveza.newsongs.extra.KEY");
        String path = intent.getStringExtra("com.torveza.newsongs.extra.PATH");
        boolean saved = false;
        // Any other action, or a missing extra, replies ERROR.
        if ("com.torveza.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && key != null && path != null) {
            // The map in use if the file is registered, else the file's, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (IOException e) {
                    // A missing or unreadable file starts a new map. Saving it replaces whatever
                    // the file held.
                    map = new AudioCacheMap(null);
                }
            }
            // The path goes first, so a file the entry had at another path is deleted. Each later
            // call tells any status listener of a registered map.
            map.setPath(key, path);
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Saved here directly, because the map may not be registered for the saver service to
            // find.
            saved = AudioCacheSaver.save(this, filename, map);
        }
        stopForeground(true);

        Intent reply = new Intent("com.torveza.newsongs.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The incoming extras go back: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
