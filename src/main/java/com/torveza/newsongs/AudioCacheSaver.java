package com.torveza.newsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the platform wants startForeground at once, even
        // while an earlier request still runs. The id is apart from the cache service's one.
        startForeground(5391, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
        // A missing FILENAME extra or an unregistered map gives ERROR and leaves the file
        // untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = map != null && save(this, filename, map);
        // This removes the notification after each request. The next onStartCommand puts it back.
        stopForeground(true);

        Intent result = new Intent("com.torveza.newsongs.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torveza.newsongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The small notification the saver and updater run in the foreground with.
     */
    static Notification notification(Context context) {
        // "audio_cache" is the channel id. From Android 8 on, the channel has to exist for the
        // notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * Returns false when the file can't be written.
     */
    static boolean save(Context context, String filename, AudioCacheMap map) {
        // MODE_PRIVATE replaces the old contents at open, so a write that fails midway leaves no
        // earlier copy.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
            // write holds the map's lock for the whole write, so changes to the map wait for the
            // disk.
            map.write(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
