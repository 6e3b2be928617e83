/*
 * Checks two paths that end in a device reboot. The first finds the RTC_WAKEUP alarm
 * RebootScheduler sets for the next 1 am and fires it, expecting one "reboot now" in
 * RootShell.commands. It then switches reboot1am off and refuses root to see the error that gets
 * logged. The second crashes a worker thread six times. For the first five crashes it expects the
 * process to be killed and a restart alarm to be set. On the sixth it expects "reboot now" through
 * com.a.a.a.a instead, with every crash stored in CrashDatabase.
 */
package uk.co.oblero.onelan.player.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.stericson.RootShell.RootShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.RebootScheduler;
import uk.co.oblero.onelan.player.model.crash.CrashDatabase;

/**
 * The nightly reboot (1 am alarm, reboot through the root shell) and the crash handler App installs: each crash
 * is recorded and restarts the app; the sixth within five minutes reboots. Robolectric's Process.killProcess only
 * records the kill, so the test JVM lives on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RebootAndCrashTest {
    /**
     * Matches an alarm by its saved intent's action, or by the target class name when the intent
     * has no action; the restart alarm is looked up that way. Returns null when nothing matches,
     * so a caller can assert that an alarm was cancelled.
     */
    private static ScheduledAlarm alarm(Context app, String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())) return alarm;
        }
        return null;
    }

    @Test
    public void theRebootAtOneAmGoesThroughTheRootShell() throws Exception {
        Device.newProcess();
        Device.certify();
        Context app = Device.app();
        // Cleared after setup so that only commands issued from here on are counted.
        RootShell.commands.clear();
        Host.until(() -> RebootScheduler.getInstance().getRebootTime() != null);
        ScheduledAlarm reboot = alarm(app, RebootScheduler.ACTION_REBOOT_DEVICE);
        DateTime at = new DateTime(reboot.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, reboot.type);
        assertEquals("01:00:00", at.toString("HH:mm:ss"));
        // Strictly in the future and less than a day away, so this is the next 1 am and not one
        // already past.
        assertTrue(at.isAfterNow() && at.isBefore(DateTime.now().plusDays(1)));
        assertEquals(reboot.triggerAtTime, RebootScheduler.getInstance().getRebootTime().getMillis());
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(reboot);
        // Idling the main looper delivers the fired broadcast. Without it the receiver has not run
        // and commands stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("reboot now"), RootShell.commands);

        // Switched off: the timer's refresh cancels the alarm, and a reboot request does nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reboot1am", false).commit();
        RebootScheduler.getInstance().refresh();
        assertEquals(null, alarm(app, RebootScheduler.ACTION_REBOOT_DEVICE));
        app.sendBroadcast(new Intent(RebootScheduler.ACTION_REBOOT_DEVICE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one command: the request sent after switching off added no second "reboot now".
        assertEquals(1, RootShell.commands.size());
        // Root refused: the forced reboot fails and says so.
        RootShell.rooted = false;
        // The finally block restores rooted, so a failing call cannot leave root refused for later
        // code in the same JVM.
        try {
            RebootScheduler.getInstance().reboot(true);
        } finally {
            RootShell.rooted = true;
        }
        // The test carries on past reboot(true), so the RootDeniedException from RootShell.a is
        // logged under RebootJob rather than thrown.
        assertTrue(Host.log(RebootScheduler.class, "RebootJob").contains("[ERROR] {RebootJob} Failed to reboot: com.stericson.RootShell.exceptions.RootDeniedException"));
    }

    @Test
    public void crashesAreRecordedAndRestartTheAppTheSixthReboots() throws Exception {
        Device.newProcess();
        Device.certify();
        // A model whose shell runs without su (the executor).
        Path models = Device.storage().toPath().resolve("PlayerSettings/branding_models.xml");
        // Adds root_type="executor" to every self-closing tag, so the sixth crash's reboot is
        // expected in com.a.a.a.a.commands rather than in RootShell.commands.
        Files.write(models, new String(Files.readAllBytes(models)).replace("/>", "root_type=\"executor\" />").getBytes());
        Context app = Device.app();
        com.a.a.a.a.commands.clear();
        for (int i = 1; i <= 6; i++) {
            // Both records are reset every round, so each check sees only this crash's kill and
            // restart alarm.
            ShadowProcess.clearKilledProcesses();
            ShadowAlarmManager.reset();
            // The exception is uncaught, so it reaches the thread's default handler. join makes
            // the checks wait until that handler has returned.
            Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker-" + i);
            worker.start();
            worker.join();
            ScheduledAlarm restart = alarm(app, "uk.co.oblero.onelan.player.LayoutActivity");
            // Crashes one to five: the process is killed, a restart alarm is set on the
            // elapsed-realtime clock, and no reboot command has been sent yet.
            if (i < 6) {
                assertTrue("crash " + i, ShadowProcess.wasKilled(Process.myPid()));
                assertEquals(AlarmManager.ELAPSED_REALTIME, restart.type);
                assertEquals(List.of(), com.a.a.a.a.commands);
            }
        }
        // After the loop, the records hold only the sixth crash's result: no kill, and a single
        // reboot command.
        assertEquals(false, ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(List.of("reboot now"), com.a.a.a.a.commands);
        // All six crashes are stored. The last row is the sixth crash, with its thread name and a
        // trace that starts with the exception's class and message.
        try (Cursor c = CrashDatabase.getInstance().getReadableDatabase().rawQuery("select threadname, crash from crashinfo", null)) {
            assertEquals(6, c.getCount());
            c.moveToLast();
            assertEquals("worker-6", c.getString(0));
            assertTrue(c.getString(1), c.getString(1).startsWith("java.lang.IllegalStateException: boom"));
        }
    }
}
