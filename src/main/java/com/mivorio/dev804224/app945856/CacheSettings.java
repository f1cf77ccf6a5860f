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
}
