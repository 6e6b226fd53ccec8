package com.torveza.newsongs;

/**
 * What the audio cache tells the screens that use it.
 */
interface AudioCacheController {

    /**
     * Called outside the map's lock, and possibly on a service's worker thread.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
