package net.raldetix.quranmp3;

/**
 * How a remote track is started. STREAM plays it at once; DOWNLOAD fetches it into the cache
 * first. The DEFAULT_PLAY_MODE preference stores the constant's name.
 */
enum PlayMode {
    STREAM,
    DOWNLOAD
}
