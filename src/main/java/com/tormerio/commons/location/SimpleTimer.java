package com.tormerio.commons.location;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once after a delay on the calling thread's Looper (the main Looper when the thread
 * has none), unless it is canceled first.
 */
class SimpleTimer {
    private final Handler handler;
    private final Runnable task;

    private SimpleTimer(Runnable task) {
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.task = task;
    }

    static SimpleTimer runAsync(Runnable task, long delayMillis) {
        SimpleTimer timer = new SimpleTimer(task);
        timer.handler.postDelayed(task, delayMillis);
        return timer;
    }

    void cancel() {
        handler.removeCallbacks(task);
    }
}
