package com.callevio.masmo3akichkabdil7amid;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True only while external storage is mounted.
     */
    static boolean isAvailable() {
        // The constant comes first, so a null state reads as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
