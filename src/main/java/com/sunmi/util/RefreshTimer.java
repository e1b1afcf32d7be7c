/*
 * Wraps one Handler created lazily by prepare: the name constructor starts its own HandlerThread
 * and takes its looper, the other uses a given looper and Handler.Callback. schedule posts a
 * delayed Runnable only once a handler exists and cancel removes it. Quitting the HandlerThread is
 * left to whoever holds thread; nothing here stops it.
 */
package com.sunmi.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A handler on its own thread, or on a given looper with a message callback.
 */
public final class RefreshTimer {

    public HandlerThread thread;
    public Handler handler;
    public Handler.Callback callback;
    public Looper looper;
    public final String tag = "RefreshTimer";

    public RefreshTimer(String name) {
        thread = new HandlerThread(name);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so looper is non-null
        // when the constructor returns.
        looper = thread.getLooper();
    }

    public RefreshTimer(Looper looper, Handler.Callback callback) {
        this.looper = looper;
        this.callback = callback;
    }

    /**
     * Makes the handler when there is a looper, and tells whether there is one.
     */
    public boolean prepare() {
        // With the second constructor and a null looper, no handler is ever made and schedule
        // drops every task silently.
        if (handler == null && looper != null) {
            handler = new Handler(looper, callback);
        }
        return handler != null;
    }

    public void schedule(Runnable task, long delayMillis) {
        if (prepare()) {
            handler.postDelayed(task, delayMillis);
        }
    }

    public void cancel(Runnable task) {
        // cancel before any schedule is a no-op, since handler is still null.
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }
}
