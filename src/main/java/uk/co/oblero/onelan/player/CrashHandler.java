/*
 * Routes every uncaught exception it receives to App.handleFatalCrash. App installs it as the
 * default handler through create.
 */
package uk.co.oblero.onelan.player;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final App app;

    private CrashHandler(App app) {
        this.app = app;
    }

    public static Thread.UncaughtExceptionHandler create(App app) {
        return new CrashHandler(app);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        app.handleFatalCrash(t, ex);
    }
}
