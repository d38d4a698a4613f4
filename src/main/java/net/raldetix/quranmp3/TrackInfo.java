package net.raldetix.quranmp3;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one track. Each field is null when the tag is missing.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static TrackInfo read(MediaMetadataRetriever r) {
        return new TrackInfo(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

}
