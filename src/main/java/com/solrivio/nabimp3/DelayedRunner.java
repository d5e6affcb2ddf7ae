/*
 * The Handler is bound to the looper of the thread that constructs the runner, so the task always
 * runs on that thread; delay is read again at each repost, so changing it takes effect from the
 * next run.
 */
package com.solrivio.nabimp3;

import android.os.Handler;

/**
 * Runs a task repeatedly, delay milliseconds apart. The owner starts it by posting runnable on
 * handler and setting running; clearing running (and removing the callbacks) ends the chain.
 */
final class DelayedRunner {
    final Handler handler = new Handler();
    final Runnable runnable;
    long delay = 500L;
    boolean running;

    DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so a task that clears running is not posted again.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
