package net.raldetix.quranmp3;

/**
 * Stream listener for a single item. It keeps the stream uri as lastBadHtml for a bad page or a
 * network error only, and forwards metadata for that item.
 */
final class StreamTrackInfoLoader implements ShoutcastTask.Listener {

    final Audio528643 activity;
    final AudioItem item;

    StreamTrackInfoLoader(Audio528643 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatus(String uri, int code) {
        // Other status codes are ignored and do not clear an earlier uri.
        if (code == ShoutcastTask.STATUS_NETWORK_ERROR || code == ShoutcastTask.STATUS_BAD_PAGE) {
            activity.lastBadHtml = uri;
        }
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

}
