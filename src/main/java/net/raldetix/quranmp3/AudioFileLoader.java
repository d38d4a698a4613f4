package net.raldetix.quranmp3;

/**
 * Track-info callback. It replaces DLG_GETTING_TRACK_INFO with DLG_TRACK_INFO, filled from the
 * item and the info returned.
 */
final class AudioFileLoader implements TrackInfoListener {

    final Audio528643 activity;
    final AudioItem item;

    AudioFileLoader(Audio528643 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio528643.DLG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year instead of
        // leftovers from a previous track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before the dialog opens.
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(Audio528643.DLG_TRACK_INFO);
    }

}
