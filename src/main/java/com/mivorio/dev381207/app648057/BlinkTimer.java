/*
 * Schedules a repeating main-thread callback through one Handler and a self-reposting Runnable.
 * Both start() and stop() remove the pending tick first, so at most one tick is ever queued.
 */
package com.mivorio.dev381207.app648057;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every PERIOD_MS once started. The first run comes one period
 * after start(), so a screen can show its blinking view first; start() again restarts the period
 * and stop() cancels the pending run.
 */
public class BlinkTimer
{
    static final long PERIOD_MS = 500;

    /**
     * Bound to the main looper, so the task always runs on the UI thread whatever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Posted before the task runs, so a task that calls stop() ends the repeats.
            handler.postDelayed(this, PERIOD_MS);
            task.run();
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // Removing first keeps repeated start() calls from queuing a second tick, which would
        // double the blink rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
