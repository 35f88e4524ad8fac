/*
 * A Runnable on a main-looper Handler runs the task and then posts itself again; the running flag
 * stops start() from beginning a second chain, and stop() clears it and removes the pending post.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every 500 ms between start() and stop(). */
public class BlinkHelper {
    private static final long BLINK_INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once.
            handler.postDelayed(tick, BLINK_INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
