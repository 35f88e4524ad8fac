package com.ralsator.souratalkahfsheikhalijaber;

import android.os.Environment;

public final class StorageUtils {
    /** Whether the shared storage holding the download folder is mounted read-write. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
