package com.torveza.newsongs;

/**
 * The app's audio cache settings, fixed when the app was made.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Fixed answers: caching is always on and automatic download always off.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
