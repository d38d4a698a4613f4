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
        // The same dialog as a track-info callback that got no info.
        new AudioFileLoader(this$0, item).onTrackInfo(null);
    }

}
