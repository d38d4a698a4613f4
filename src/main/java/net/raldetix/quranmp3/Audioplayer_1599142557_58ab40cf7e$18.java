package net.raldetix.quranmp3;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the title and location.
 */
final class Audioplayer_1599142557_58ab40cf7e$18 implements Runnable {

    final Audioplayer_1599142557_58ab40cf7e this$0;
    final AudioItem item;

    Audioplayer_1599142557_58ab40cf7e$18(Audioplayer_1599142557_58ab40cf7e this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1599142557_58ab40cf7e.access$5400(this$0);
        Audioplayer_1599142557_58ab40cf7e.access$5600(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = item.location;
        Audioplayer_1599142557_58ab40cf7e.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

}
