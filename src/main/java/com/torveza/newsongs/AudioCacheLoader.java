package com.torveza.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and registers its map under the file's name,
 * where the cache service takes it on LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torveza.newsongs.extra.FILENAME");
        // This becomes the reply action's suffix: LOADED, FILE_NOT_FOUND or ERROR. A missing
        // FILENAME extra gives ERROR.
        String result = "ERROR";
        if (filename != null) {
            try {
                // The map is registered before the broadcast, so whoever handles LOADED finds it.
                AudioCacheService.registerCacheMap(filename, load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // An unreadable file stays as it is: ERROR.
            }
        }

        Intent reply = new Intent("com.torveza.newsongs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // For a missing FILENAME extra the reply carries null here.
        reply.putExtra("com.torveza.newsongs.extra.FILENAME", filename);
        // Echoed so the service tells a merge of an old file from a plain load.
        reply.putExtra("com.torveza.newsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torveza.newsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads a map the saver wrote; a missing file is a FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The stream is closed even when read throws, for example on an unknown version.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }
}
