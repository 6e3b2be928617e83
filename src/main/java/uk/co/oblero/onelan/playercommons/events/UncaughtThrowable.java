package uk.co.oblero.onelan.playercommons.events;

import android.content.Context;
import android.util.Log;

/**
 * Early default handler for uncaught throwables, installed before PlayerLogger exists, so it
 * writes to logcat only. The throwable is then passed on to the handler that was installed
 * before it. App later replaces it with its own crash handler.
 */
public class UncaughtThrowable implements Thread.UncaughtExceptionHandler {

    private final String tag;
    private final Thread.UncaughtExceptionHandler previous;

    private UncaughtThrowable(String tag, Thread.UncaughtExceptionHandler previous) {
        this.tag = tag;
        this.previous = previous;
    }

    public static void initialize(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(
                new UncaughtThrowable(context.getPackageName(), Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(tag, "Uncaught throwable in thread " + thread.getName(), ex);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
