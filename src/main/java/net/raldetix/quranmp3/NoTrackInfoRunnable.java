package net.raldetix.quranmp3;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched at all. It closes dialog 3 and shows a toast instead of
 * the info dialog.
 */
final class NoTrackInfoRunnable implements Runnable {

    final Audio528643 this$0;

    NoTrackInfoRunnable(Audio528643 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
