package net.raldetix.quranmp3;

import android.os.Environment;

/**
 * Checks whether downloads may write to the audio cache on external storage.
 */
public final class NetworkPrefs {
    private NetworkPrefs() {
    }

    /**
     * The download dir is on external storage, so it must be mounted read-write to download, to
     * delete, or to trust cached files.
     */
    static boolean canWriteCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether a QUEUED item may be restarted automatically. Writable storage is the only condition
     * that can be checked here; network failures are reported by FileDownloader.
     */
    static boolean isQueueAllowed() {
        return canWriteCache();
    }
}
