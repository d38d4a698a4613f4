package net.raldetix.quranmp3;

/**
 * Stream listener for a single item. It keeps the error text for statuses -1 and -3 only and
 * forwards metadata for that item.
 */
final class Audioplayer_1599142557_58ab40cf7e$16 implements ShoutcastTask.Listener {

    final Audioplayer_1599142557_58ab40cf7e this$0;
    final AudioItem item;

    Audioplayer_1599142557_58ab40cf7e$16(Audioplayer_1599142557_58ab40cf7e this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Status codes other than -1 and -3 are ignored and do not clear an earlier message.
        if (code == -3 || code == -1) {
            this$0.streamErrorMessage = message;
        }
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        Audioplayer_1599142557_58ab40cf7e.access$3300(this$0, item, metadata);
    }

}
