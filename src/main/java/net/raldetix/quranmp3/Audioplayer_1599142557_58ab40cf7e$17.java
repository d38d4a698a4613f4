package net.raldetix.quranmp3;

/**
 * Track-info callback. It replaces dialog 3 with dialog 2, filled from the item and the info
 * returned.
 */
final class Audioplayer_1599142557_58ab40cf7e$17 implements TrackInfoListener {

    final Audioplayer_1599142557_58ab40cf7e this$0;
    final AudioItem item;

    Audioplayer_1599142557_58ab40cf7e$17(Audioplayer_1599142557_58ab40cf7e this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1599142557_58ab40cf7e.access$5400(this$0);
        this$0.infoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and genre instead of
        // leftovers from a previous track.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = item.location;
        Audioplayer_1599142557_58ab40cf7e.access$5100(this$0);
        // trackInfoShown is set before the dialog opens.
        this$0.trackInfoShown = true;
        Audioplayer_1599142557_58ab40cf7e.access$5600(this$0);
        this$0.showDialog(2);
    }

}
