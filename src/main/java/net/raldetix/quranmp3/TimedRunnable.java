package net.raldetix.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every INTERVAL_MS between start() and stop(). The screens use it
 * to blink the current-time label, and force the label visible themselves after stop().
 */
class TimedRunnable implements Runnable {
    private static final long INTERVAL_MS = 500;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    TimedRunnable(Runnable task) {
        this.task = task;
    }

    /**
     * The first tick comes after one interval. A second start() while running changes nothing.
     */
    void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(this, INTERVAL_MS);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    }

}
