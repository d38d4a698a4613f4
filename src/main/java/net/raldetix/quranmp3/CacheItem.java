package net.raldetix.quranmp3;

import android.content.Context;

/**
 * One entry of the audio cache. AudioCacheMap hands out copies, so a caller holds a snapshot that
 * later changes to the map do not touch.
 */
public class CacheItem {
    /**
     * Cache or playback state of an item; each state but NONE has a label for the screens.
     */
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STOPPED(R.string.status_stopped),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STREAMING(R.string.status_streaming);

        // 0 means no label.
        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context context) {
            return labelRes == 0 ? "" : context.getString(labelRes);
        }
    }

    public CacheState state = CacheState.NONE;
    // A complete downloaded file belongs to this item.
    public boolean merged;
    // Saved playback position in milliseconds.
    public int progress;
    // Absolute path of the item's cache file.
    public String filePath = "";
    // Path of a download in progress.
    public String partialPath = "";

    public CacheItem() {
    }

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.merged = merged;
        item.progress = progress;
        item.filePath = filePath;
        item.partialPath = partialPath;
        return item;
    }
}
