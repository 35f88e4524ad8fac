package com.ralsator.souratalkahfsheikhalijaber;

/**
 * The cache settings. The app has no screen for them, so they keep their defaults: downloaded
 * copies are used, and downloads left queued are started again.
 */
public final class CacheSettings {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
