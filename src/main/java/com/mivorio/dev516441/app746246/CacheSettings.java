package com.mivorio.dev516441.app746246;

import android.os.Environment;

/** When the audio cache may be used */
final class CacheSettings {

    private CacheSettings() {
    }

    /** Downloads go to the app's folder on shared storage, so it must be mounted */
    static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads left queued are started again while the cache can be used */
    static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
