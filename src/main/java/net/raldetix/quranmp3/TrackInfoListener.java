package net.raldetix.quranmp3;

/**
 * Receives the tags read by AssetMetadataTask or FileMetadataTask, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
