package com.mivorio.dev804224.app945856;

import android.os.Environment;

public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * The cache lives on external storage, which can be written only while it is mounted.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files are used while their storage is mounted. */
    public static boolean isCacheEnabled() {
        return isStorageWritable();
    }

    /** Queued downloads are asked for again on a screen's sync while the cache is used. */
    public static boolean isQueueKept() {
        return isCacheEnabled();
    }
}
