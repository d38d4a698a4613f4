package net.raldetix.quranmp3;

/**
 * The part of the audio cache that list adapters read: the saved playback position and the cache
 * state of an item, both keyed by the item's uri.
 */
public interface AudioCacheApi {
    /**
     * Told about state changes of cache items; filename is the item key (its uri).
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    /**
     * Saved playback position in milliseconds, or -1 if the uri is unknown.
     */
    int getProgress(String uri);

    /**
     * The item's state, or NONE if the uri is unknown.
     */
    CacheItem.CacheState getItemStatus(String uri);
}
