package net.raldetix.quranmp3;

/**
 * Stream listener for a single item. It keeps the error text for statuses -1 and -3 only and
 * forwards metadata for that item.
 */
final class StreamTrackInfoLoader implements ShoutcastTask.Listener {

    final Audio528643 this$0;
    final AudioItem item;

    StreamTrackInfoLoader(Audio528643 this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Status codes other than -1 and -3 are ignored and do not clear an earlier message.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = message;
        }
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this$0.showTrackInfo(item, metadata);
    }

}
