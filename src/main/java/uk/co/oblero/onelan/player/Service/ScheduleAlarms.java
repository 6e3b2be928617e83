package uk.co.oblero.onelan.player.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import android.screenoff.DeviceAdminHelper;
import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.UserInterface.Playback.PlaybackDecider;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.schedule.LayoutItem;
import uk.co.oblero.onelan.player.schedule.Schedule;
import uk.co.oblero.onelan.player.schedule.ScheduleItem;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Responsible for processing schedules to set for when is the moment of changing
 * schedules. In other words, when the schedule is changing. So every day at 00:00
 * we are going to fire a pending intent to reset all schedules. We also calculate each schedule for
 * a day and find at what time the schedule is changing. Then we also set a pending intent per each
 * time in the day when is it changing.
 */
public class ScheduleAlarms {

    // Intent action to register and receive ourselves that the schedule is changing (triggered by the AlarmManager)
    public static final String RESET_PLAYBACK_INTENT = "uk.co.oblero.onelan.RESET_PLAYBACK";
    // Intent action to register and receive ourselves that the schedules have to be reset
    public static final String RESET_SCHEDULE_INTENT = "uk.co.oblero.onelan.RESET_SCHEDULE";

    private static final PlayerLogger logger = PlayerLogger.getInstance();
    // Tag that allows to find all logs specific to alarms
    public static final String TAG = LogCategories.LogCategory.CHANNEL.toString();
    /**
     * Stays null until init runs, so getInstance before init returns null.
     */
    private static ScheduleAlarms instance;

    /**
     * Map of alarm times to the PendingIntent scheduled for them.
     */
    private ConcurrentMap<LocalDateTime, PendingIntent> pendingAlarms = new ConcurrentHashMap<LocalDateTime, PendingIntent>();

    /**
     * Map containing ID of the task that we have scheduled for execution
     */
    private ConcurrentMap<Long, Future> scheduledTasks = new ConcurrentHashMap<Long, Future>();

    /**
     * Executor used to reset the schedules
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final Context context;
    private final AlarmManager alarmManager;

    /**
     * Reset task
     */
    private Runnable resetTask = () -> resetSchedules();

    /**
     * Resets run one at a time on the single executor thread, so two triggers never clear and
     * refill the alarm maps at once.
     */
    void submitReset() {
        executor.execute(resetTask);
    }

    /**
     * Reloads the schedules and then sets the reset alarm for the next day again
     */
    void resetSchedules() {
        // Reload must come first: clearAlarms cancels everything in pendingAlarms, including the
        // reset alarm, so setting it earlier would cancel it.
        reloadSchedules();
        scheduleResetAlarm();
    }

    /**
     * Initialises the singleton implementation of the schedule alarms.
     *
     * @param context the context used to manage the alarms.
     */
    public static void init(Context context) {
        // A second call replaces the instance; the new one starts with an empty map, so it can't
        // cancel alarms set by the old one.
        instance = new ScheduleAlarms(context);
    }

    /**
     * Obtain the singleton instance of schedule manager.
     * @return current instance
     */
    public static ScheduleAlarms getInstance() {
        return instance;
    }
    /**
     * Creates a new instance with a given {@code Context}
     * 1. set the context
     * 2. fetch system alarm service
     * 3. set reset alarm which resets alarms
     */
    private ScheduleAlarms(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the reset alarm is set here; per-item alarms are set by the first reset or by a
        // scheduleAll call.
        scheduleResetAlarm();
    }

    /**
     * Sets the alarm that resets the schedules at 00:00 of the next day
     */
    void scheduleResetAlarm() {
        scheduleAlarm(LocalDate.now().plusDays(1)
                .toLocalDateTime(LocalTime.MIDNIGHT), RESET_SCHEDULE_INTENT);
    }


    /**
     * Resets existing schedules and then retrieves the channel from channel manager
     *
     * 1. clear all existing alarms
     * 2. get the channel result from channel manager
     * 3. schedule everything for that channel result
     */
    private void reloadSchedules() {
        logger.logDebug(TAG, "Resetting schedules");

        // Cleared before the channel is read, so a failed parse leaves no alarms from the previous
        // channel; only the reset alarm is set again afterwards.
        clearAlarms();
        // clean up all alarms

        logger.logDebug(TAG, "Getting last parse result");
        // get result from ChannelManager and see whether we can schedule alarms for it
        Result result = ChannelManager.getInstance().getChannelResult();

        logger.logDebug(TAG, "Last parse result: " + result.isSuccess());
        // Nothing is scheduled from the channel on failure; the caller still sets the next reset
        // alarm.
        if (!result.isSuccess()) {
            // skip scheduling since the channel can't be loaded
            logger.logError(TAG,"Not reapplying schedules as there is error with channel");

        } else {
            // schedule alarms for current state of the channel
            scheduleAll((Channel) result.getObject());

        }
    }

    /**
     * Schedule alarms for every occurrence inside the channel
     *
     * This functions basically loops through every schedule and makes additional checks for each
     * individual schedule and then schedules alarms
     *
     * Following are these checks:
     * 1. valid from
     * 2. valid until
     *
     * Then this function loops through every schedule item and delegates
     * the scheduling to this function:
     *
     * @see #scheduleEntry(LocalDateTime, LocalDateTime, ScheduleItem)
     *
     * @param channel the channel whose schedules are scheduled
     */
    void scheduleAll(Channel channel) {

        logger.logDebug(TAG, "Looping through current schedule");

        // Window bounds are taken from NTP time; scheduleAlarm moves each time onto the device
        // clock using the NTP offset.
        LocalDateTime now = new LocalDateTime(NtpService.getInstance().getCurrentTimeMillis());
        logger.logDebug(TAG, "Date now: " + now);
        LocalDateTime tomorrowMidnight = now.plusDays(1);

        // The same time may come from several schedules or items; scheduleAlarm keeps only the
        // first alarm per time.
        for (Schedule schedule : channel.getSchedules()) {

            // check that schedule is not valid from anytime in the future
            if (schedule.getValidFrom() != null) {
                logger.logDebug(TAG,"Schedule valid from: " + schedule.getValidFrom());
                if (now.compareTo (schedule.getValidFrom()) <= 0
                        && schedule.getValidFrom().compareTo(tomorrowMidnight) <= 0) {
                    logger.logDebug(TAG,"Schedule's 'valid from' valid for today, scheduling");
                    scheduleAlarm(schedule.getValidFrom(), RESET_PLAYBACK_INTENT);
                }
            }

            if (schedule.getValidUntil() != null) {
                logger.logDebug(TAG,"Schedule valid until: " + schedule.getValidUntil());
                if (now.compareTo(schedule.getValidUntil()) <= 0
                        && schedule.getValidUntil().compareTo(tomorrowMidnight) <= 0) {
                    logger.logDebug(TAG,"Schedule's 'valid until' valid for today, scheduling");
                    scheduleAlarm(schedule.getValidUntil(), RESET_PLAYBACK_INTENT);
                }
            }

            for (ScheduleItem item : schedule.getItems()) {
                scheduleEntry(now, tomorrowMidnight, item);
            }
        }
    }

    /**
     * 1. Schedule item validation:
     *  - layout or display mute
     *  - isDay && id != "default"
     * 2. Schedule item Start:
     *  - check if now <= item start <= tomorrowMidnight
     *  - pass it over to functions that process it
     * 3. Schedule item End:
     *  - check if now <= item end <= tomorrowMidnight
     *  - pass it over to functions that process it
     *
     * @param now
     *  - current time
     * @param tomorrowMidnight
     *  - end of the time window
     * @param item
     *  - one schedule item
     */
    private void scheduleEntry(LocalDateTime now, LocalDateTime tomorrowMidnight, ScheduleItem item) {

        logger.logDebug(TAG,"Looping through schedule item " + item.getPath());

        if (!(item instanceof LayoutItem)) {
            logger.logWarning(TAG, "Skipping " + item.getPath() + " as it isn't a type of ScheduleEntryItem");
            return;
        }
        LayoutItem scheduleEntryItem = (LayoutItem) item;

        if (!scheduleEntryItem.isLayout() && !scheduleEntryItem.isDisplayMute()) {
            logger.logWarning(TAG,"Schedule Entry Item " + item.getPath() + " is not a layout nor is it a screen state, so we are skipping");
            return;
        }
        // Entries named "default" never get alarms here, even when the day check passes.
        if (!scheduleEntryItem.isOnDay(now.toLocalDate()) 
            || "default".equals(scheduleEntryItem.getName())) {
            logger.logWarning(TAG, "Schedule Entry Item " + item.getPath() +
                " isn't valid - entry id: " + scheduleEntryItem.getName() + ", date: " + now.toLocalDate());
            return;
        }

        logger.logDebug(TAG,"Schedule Entry Item " + item.getPath() + " is valid!");

        logger.logDebug(TAG, "Schedule Entry Item repeat timings: " + scheduleEntryItem.getOccurrences());

        if (scheduleEntryItem.getStart() != null) {
            // Start and end go through the same now/tomorrowMidnight window test as the schedule
            // limits above.
            LocalDateTime validFrom = scheduleEntryItem.getStart().toDateTimeToday().toLocalDateTime();

            boolean isBeforeNow = now.compareTo(validFrom) <= 0;
            boolean isBeforeTomorrowMidnight = validFrom.compareTo(tomorrowMidnight) <= 0;

            logger.logDebug(TAG,"Schedule Entry Item valid from: " + scheduleEntryItem.getStart());
            logger.logDebug(TAG, "Before: '" + isBeforeNow + "' after: '" + isBeforeTomorrowMidnight + "' now: " + now
                    + " end: " + tomorrowMidnight);

            // check that item is valid from in the next time window
            if (isBeforeNow
                    && isBeforeTomorrowMidnight) {
                logger.logDebug(TAG,"Schedule Entry Item's 'valid from' valid for today, scheduling");
                scheduleAlarm(validFrom, RESET_PLAYBACK_INTENT);
            }
        }

        if (scheduleEntryItem.getEnd() != null) {
            LocalDateTime validUntil = scheduleEntryItem.getEnd().toDateTimeToday().toLocalDateTime();

            boolean isBeforeNow = now.compareTo(validUntil) <= 0;
            boolean isBeforeTomorrowMidnight = validUntil.compareTo(tomorrowMidnight) <= 0;

            logger.logDebug(TAG,"Schedule Entry Item valid until: " + scheduleEntryItem.getEnd());
            logger.logDebug(TAG, "Before: '" + isBeforeNow + "' after: '" + isBeforeTomorrowMidnight  + "' now: "
                    + now.toLocalTime() + " end: " + tomorrowMidnight.toLocalTime());

            // check that item is valid until in the next time window
            if (isBeforeNow
                    && isBeforeTomorrowMidnight) {
                logger.logDebug(TAG,"Schedule Entry Item's 'valid until' valid for today, scheduling");
                scheduleAlarm(validUntil, RESET_PLAYBACK_INTENT);
            }
        }

        // Each occurrence gives two alarms, one for its key time and one for its value time; times
        // that fail the check in scheduleAlarm are dropped there.
        for (Map.Entry<LocalTime, LocalTime> entry : scheduleEntryItem.getOccurrences().entrySet()) {
            logger.logDebug(TAG, "Setting alarm for " + entry.getKey() + " and " + entry.getValue());

            scheduleAlarm(new LocalDate(NtpService.getInstance().getCurrentTimeMillis()).toLocalDateTime(entry.getKey()), RESET_PLAYBACK_INTENT);
            scheduleAlarm(new LocalDate(NtpService.getInstance().getCurrentTimeMillis()).toLocalDateTime(entry.getValue()), RESET_PLAYBACK_INTENT);
        }
    }

    /**
     * Schedules alarm for specific action
     * This function basically constructs the intent action and the execution time
     * and then passes it over to the alarm manager.
     *
     * @param dateTime - time to fire at, in NTP time
     * @param action - what to execute
     */
    private void scheduleAlarm(LocalDateTime dateTime, String action) {

        // transform it to device time
        LocalDateTime deviceDateTime = dateTime.minusMillis((int)NtpService.getInstance().getOffset());

        // make sure we are running intents only in the future
        LocalDateTime nowDateTime = new LocalDateTime();
        // Only times that pass this check against the device clock are registered; the rest are
        // logged as before now and skipped.
        if (!deviceDateTime.isAfter(nowDateTime)) {

            String message = String.format(Locale.UK, "Not scheduling activity" +
                            " as the actual time is before now - Time planned in NTP: '%s' Time planned on Android: '%s' Time now: '%s'",
                    dateTime, deviceDateTime, nowDateTime);
            logger.logWarning(TAG, message);
            return;
        }

        Intent intent = new Intent(action);
        long triggerAtMillis = deviceDateTime.toDate().getTime();

        // don't overwrite the existing alarms
        if (pendingAlarms.containsKey(deviceDateTime)) {
            return;
        }

        // Alarms set within the same millisecond get distinct codes, so none replaces another.
        int requestCode = (int) NtpService.getInstance().getCurrentTimeMillis() + pendingAlarms.size();
        // FLAG_ONE_SHOT means this PendingIntent can be sent only once.
        final PendingIntent alarm = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
        logger.logDebug(TAG, String.format(Locale.UK, "Setting a new schedule alarm @ %s for %s (unix time '%d')", deviceDateTime.toString(), action, triggerAtMillis));

        // From API 19 set() may be delivered late, so setExact keeps the firing time; RTC_WAKEUP
        // wakes the device for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarm);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            // on newer devices set an exact alarm
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarm);
        }

        // remember the alarm so that it is not set twice and can be cancelled later
        pendingAlarms.put(deviceDateTime, alarm);
    }

    /**
     * Canceling all previously scheduled alarms before rescheduling
     */
    private void clearAlarms() {

        logger.logDebug(TAG, "Clearing all schedules");

        // Cancelling needs the stored PendingIntent objects; the map is then emptied so the same
        // times can be set again.
        for (PendingIntent alarm : pendingAlarms.values()) {
            alarmManager.cancel(alarm);
        }
        pendingAlarms.clear();

        for (Future future : scheduledTasks.values()) {
            future.cancel(false);
        }
        scheduledTasks.clear();
    }


    /**
     * Reset schedule
     *
     * Clears all currently running alarms and schedule new alarms again.
     * Starts the list of alarms for a new day and the new day itself when it hits the right time
     */
    void onResetScheduleIntent() {
        logger.logDebug(TAG, "Resetting schedule intent received...");

        // Goes through the singleton, and the reset runs on the executor thread instead of the
        // caller's thread.
        getInstance().submitReset();
    }

    /**
     * Reset playback
     *
     * Handles the alarms and what to do when we hit a specific time + date. Locks the screen when its supposed to stop the playback
     * And decides what file to play after the check
     */
    void onResetPlaybackIntent() {
        // ignore the trigger while the app isn't ready and the screen is on
        if (!App.isReady() && ScreenOnReceiver.isScreenOn()) {
            return;
        }

        logger.logDebug(TAG, "Resetting playback intent received...");

        App.clearReady();

        // On every trigger lock or unlock screen depending on whether it is or isn't display mute
        Result<Channel> result = ChannelManager.getInstance().getChannelResult();
        // If the channel can't be loaded the screen state is left as it is, but playback is still
        // decided.
        if (result.isSuccess()) {
            if (!result.getObject().findCurrentSchedule().isDisplayOn()) {
                logger.logDebug(TAG, "ScreenLock: Locking screen");
                // Without an active device admin the screen is not locked or unlocked; only an
                // error is logged.
                if (DeviceAdminHelper.isAdminActive(context)) {
                    DeviceAdminHelper.lockScreen(context);
                } else {
                    logger.logError(TAG, "ScreenLock: Locking screen failed, device admin not set");
                }
            } else {
                logger.logDebug(TAG, "ScreenLock: Unlocking screen");
                if (DeviceAdminHelper.isAdminActive(context)) {
                    DeviceAdminHelper.unlockScreen(context);
                } else {
                    logger.logError(TAG, "ScreenLock: Unlocking screen failed, device admin not set");
                }
            }
        }

        PlaybackDecider.decideAndPlay();
    }
}
