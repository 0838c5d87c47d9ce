/*
 * One tick of PeriodicTask: it runs the task and then reposts itself, so the period is the task's
 * run time plus intervalMs.
 */
package quavonix.croatia.radio.playback;

final class PeriodicTaskRunner implements Runnable {
    final PeriodicTask task;

    PeriodicTaskRunner(PeriodicTask periodicTask) {
        this.task = periodicTask;
    }

    @Override
    public final void run() {
        if (this.task.task != null) {
            this.task.task.run();
            this.task.handler.postDelayed(this.task.tick, this.task.intervalMs);
        }
    }
}
