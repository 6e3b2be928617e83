/*
 * Schedules a daily root reboot of the device at 01:00 local time, controlled by the reboot1am
 * preference, which defaults to on. scheduleReboot sets two triggers for the same moment: a
 * one-shot AlarmManager broadcast of ACTION_REBOOT_DEVICE and an in-process task that calls
 * refresh. refresh schedules the next day's reboot before running the reboot command, so the cycle
 * repeats while the process lives. cancelReboot clears both triggers; getInstance returns null
 * until init has run.
 */
package uk.co.oblero.onelan.player.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import uk.co.oblero.onelan.playercommons.Service.root.CommandResult;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalTime;

public class RebootScheduler {
    public static final String ACTION_REBOOT_DEVICE = "uk.co.oblero.onelan.player.Service" + "" +
            ".ACTION_REBOOT_DEVICE";
    public static final String TAG = "RebootJob";
    private static final PlayerLogger logger = PlayerLogger.getInstance();
    private static RebootScheduler instance = null;
    private final AlarmManager alarmManager;
    /**
     * Runs the delayed refresh on a single thread, so at most one refresh runs at a time.
     */
    private final ScheduledExecutorService executor;
    private final Context context;
    /**
     * The pending reboot's task handle, alarm intent and time; all three are reset by
     * cancelReboot.
     */
    private ScheduledFuture rebootFuture;
    private PendingIntent rebootIntent;
    private DateTime rebootTime;

    private RebootScheduler(Context context) {
        executor = Executors.newSingleThreadScheduledExecutor();
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The first scheduling runs on a separate thread so the constructor does not wait for it,
        // and shutdown lets that thread end once the task is done. This local executor hides the
        // field of the same name.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this::scheduleReboot);
        executor.shutdown();
    }

    public static RebootScheduler getInstance() { return instance; }

    public static void init(Context context) { instance = new RebootScheduler(context); }

    /**
     * Called by the delayed task at reboot time. With reboot1am on, it schedules the next day's
     * reboot first and then reboots, so the new alarm is set even if the reboot command fails.
     * With reboot1am off, it cancels both triggers.
     */
    public void refresh() {
        if (SettingsService.getPreferenceBoolean(context,
                "reboot1am", true)) {
            logger.logDebug(TAG, "Scheduling a new reboot...");
            scheduleReboot();
            logger.logDebug(TAG, "Restarting...");
            rebootNow();
        } else {
            logger.logDebug(TAG,"Cancelling pending reboots...");
            cancelReboot();
        }
    }

    public void rebootNow() {reboot(false);}

    /**
     * Passing true for override skips the reboot1am check. The command runs through RootShell2, so
     * it needs root. Failures and interruption are only logged, and the method returns normally.
     */
    public void reboot(boolean override) {
        logger.logDebug(TAG, "About to reboot device...");
        if (!override) {
            if (!SettingsService.getPreferenceBoolean(context,
                    "reboot1am", true)) {
                logger.logDebug(TAG, "Device isn't set to reboot at 1am");
                return;
            }
            logger.logDebug(TAG, "Device is set to reboot at 1am");
        } else {
            logger.logDebug(TAG, "Ignoring settings, trying to reboot");
        }

        try {
            logger.logInfo(TAG, "Planning to reboot now...");
            CommandResult result = RootShell2.execute(new String[]{"reboot now"});
            logger.logInfo(TAG, "Reboot command finished with:\n" + result);
        } catch (IOException | TimeoutException | RootDeniedException e) {
            logger.logException(TAG, "Failed to reboot", e);
        } catch (InterruptedException e) {
            logger.logException(TAG, "Routine interrupted", e);
        }
    }

    /**
     * Existing triggers are cancelled first, so repeated calls leave one pending reboot. With
     * reboot1am off, it only logs and leaves any existing triggers in place.
     */
    public void scheduleReboot() {
        if (!SettingsService.getPreferenceBoolean(context, "reboot1am", true)) {
            logger.logWarning(TAG, "Device is not set to schedule reboot");
        } else {
            cancelReboot();

            DateTime nextReboot = nextRebootTime();

            logger.logInfo(TAG, "Setting reboot for " + nextReboot);

            Intent rebootIntent = new Intent(ACTION_REBOOT_DEVICE);
            // Derived from the current time, so each call gets a different request code and its
            // own PendingIntent instead of reusing an earlier one; the long is truncated to int.
            int requestCode = (int) System.currentTimeMillis();
            int flags = PendingIntent.FLAG_ONE_SHOT;

            this.rebootIntent = PendingIntent.getBroadcast(context, requestCode, rebootIntent,
                    flags);

            // setExact is used from API level 19 up, and set is used below it.
            int sdkVersion = Build.VERSION.SDK_INT;
            if (19 > sdkVersion) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextReboot.getMillis(), this.rebootIntent);
            } else if (19 <= sdkVersion) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextReboot.getMillis(), this.rebootIntent);
            }

            // Delay for the in-process task. For example, at 23:00 with the next reboot at 01:00
            // the delay is 7,200,000 ms, so both triggers point at the same instant.
            long timeToReboot = new Duration(System.currentTimeMillis(),
                    nextReboot.getMillis()).getMillis();
            rebootFuture = executor.schedule(this::refresh, timeToReboot, TimeUnit.MILLISECONDS);

            rebootTime = nextReboot;
        }
    }

    /**
     * Returns 01:00 today if that time is still ahead, otherwise 01:00 tomorrow. At 00:30 it
     * returns today's 01:00; at exactly 01:00 or at 09:00 it returns tomorrow's, because the
     * comparison is strictly less than.
     */
    private DateTime nextRebootTime() {
        DateTime rebootToday = new LocalTime(1, 0).toDateTimeToday();
        DateTime rebootTomorrow = new LocalTime(1, 0).toDateTimeToday().plusDays(1);

        DateTime now = DateTime.now();
        logger.logDebug(TAG, "DateTimes - now: " + now + " today: " + rebootToday +
                " tomorrow: " + rebootTomorrow);

        boolean rebootToday_ = now.compareTo(rebootToday) < 0;

        if (rebootToday_) {
            return rebootToday;
        } else {
            return rebootTomorrow;
        }
    }

    /**
     * Cancels the in-process task without interrupting a running refresh, then cancels the
     * AlarmManager alarm through its PendingIntent. rebootTime is cleared only when an alarm
     * intent was held.
     */
    public void cancelReboot() {
        if (rebootFuture != null) {
            rebootFuture.cancel(false);
            rebootFuture = null;
        }

        if (rebootIntent != null) {
            logger.logInfo(TAG, "Cancelling future reboot jobs");
            alarmManager.cancel(rebootIntent);
            rebootIntent = null;
            rebootTime = null;
        }
    }

    public DateTime getRebootTime() {
        return this.rebootTime;
    }

}
