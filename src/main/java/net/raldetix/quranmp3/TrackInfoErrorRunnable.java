package net.raldetix.quranmp3;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio528643 this$0;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio528643 this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
