/*
 * Repeats a Runnable on a Handler every intervalMs, which is 500 ms by default. start posts the
 * first tick after one interval, PeriodicTaskRunner reposts after each run, and stop removes the
 * pending tick.
 */
package quavonix.croatia.radio.playback;

import android.os.Handler;

public final class PeriodicTask {
    Handler handler;
    Runnable task;
    Runnable tick;
    int intervalMs = 500;
    private boolean running;

    public PeriodicTask(Runnable task) {
        if (task != null) {
            this.task = task;
            this.tick = new PeriodicTaskRunner(this);
        }
        // new Handler() binds to the constructing thread's Looper, so ticks run on that thread.
        this.handler = new Handler();
    }

    public final void start() {
        if (!this.running) {
            this.handler.postDelayed(this.tick, this.intervalMs);
            this.running = true;
        }
    }

    public final void stop() {
        this.handler.removeCallbacks(this.tick);
        this.running = false;
    }
}
