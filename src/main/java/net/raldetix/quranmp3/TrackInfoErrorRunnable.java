package net.raldetix.quranmp3;

/**
 * Fallback when no track info is available. It shows DLG_TRACK_INFO with only the title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio528643 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio528643 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The same dialog as a track-info callback that got no info.
        new AudioFileLoader(activity, item).onTrackInfo(null);
    }

}
