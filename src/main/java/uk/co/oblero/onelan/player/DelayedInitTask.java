package uk.co.oblero.onelan.player;

/**
 * Task posted after startup to re-apply the screen orientation.
 */
final class DelayedInitTask implements Runnable {
    private final App app;

    private DelayedInitTask(App app) {
        this.app = app;
    }

    public static Runnable create(App app) {
        return new DelayedInitTask(app);
    }

    @Override
    public void run() {
        // Runs on the thread of the Handler that posted it; App posts it from onCreate.
        app.initLateServices();
    }
}
