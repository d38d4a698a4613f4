package net.raldetix.quranmp3;

/**
 * The part of the audio cache that list adapters read: the saved playback position and the cache
 * state of an item, both keyed by the item's uri.
 */
public interface AudioCacheApi {
    /**
     * Told about state changes of cache items, keyed by the item uri.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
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
