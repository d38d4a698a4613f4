package net.raldetix.quranmp3;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched at all. It closes DLG_GETTING_TRACK_INFO and shows a toast
 * instead of the info dialog.
 */
final class NoTrackInfoRunnable implements Runnable {

    final Audio528643 activity;

    NoTrackInfoRunnable(Audio528643 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio528643.DLG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
