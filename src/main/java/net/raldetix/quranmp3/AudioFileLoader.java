package net.raldetix.quranmp3;

/**
 * Track-info callback. It replaces dialog 3 with dialog 2, filled from the item and the info
 * returned.
 */
final class AudioFileLoader implements TrackInfoListener {

    final Audio528643 this$0;
    final AudioItem item;

    AudioFileLoader(Audio528643 this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year instead of
        // leftovers from a previous track.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before the dialog opens.
        this$0.showingTrackInfo = true;
        this$0.pendingInfoItem = null;
        this$0.showDialog(2);
    }

}
