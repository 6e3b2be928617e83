package uk.co.oblero.onelan.player.support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import uk.co.oblero.onelan.player.Service.UptimeRecorder;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/** Waiting for the app's background work, and reading the player log a class writes to. */
final class Host {
    private Host() {
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A new process's uptime recorder: the runs that earlier tests' Apps scheduled on its one scheduler (a static final
     * of the JVM the tests share) end with them, and this test's App schedules on a new one.
     */
    static void endEarlierUptimeRuns() throws Exception {
        Field scheduler = UptimeRecorder.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        ((ExecutorService) scheduler.get(null)).shutdownNow();
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, scheduler);
        long offset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, scheduler);
        unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, Executors.newSingleThreadScheduledExecutor());
    }

    /**
     * The entries of one category in the log the class writes to: a class keeps the logger of the first App in a static
     * field, and the tests share one JVM, so that may be an earlier test's log. Lines reach the file within a second.
     */
    static String log(Class<?> writer, String category) throws Exception {
        PlayerLogger logger = PlayerLogger.getInstance();
        for (Field f : writer.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == PlayerLogger.class) {
                f.setAccessible(true);
                if (f.get(null) != null) logger = (PlayerLogger) f.get(null);
            }
        }
        Thread.sleep(1200);
        List<String> lines = logger.readEntries(category);
        return String.join("\n", lines);
    }
}
