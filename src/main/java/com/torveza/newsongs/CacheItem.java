package com.torveza.newsongs;

/**
 * What the audio cache knows of one track: its download state, the local file and whether that
 * file can be played, and where playback of it stopped.
 */
class CacheItem {

    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    boolean available;
    CacheState state = CacheState.NONE;
    /**
     * Starts empty, never null, matching what read restores.
     */
    String filePath = "";
    int progress;

    /**
     * A fresh item for a track the cache doesn't hold.
     */
    static CacheItem empty() {
        // A new object each call, so one caller's changes never reach another.
        return new CacheItem();
    }
}
