/*
 * Keeps a millisecond correction between the device clock and an NTP server, and serves corrected
 * time and a status line for display. init builds the single instance, and its constructor calls
 * restartNtp. restartNtp either zeroes the offset and records NTP as disabled, or schedules
 * NtpSyncTask every 25 seconds on one background thread. Each task run checks the configured host,
 * queries it and stores the new offset; on a first or large change it asks ScheduleAlarms to
 * reset. Each change to the sync result is broadcast locally so listeners can re-read getStatus.
 * When Android's automatic network time is on, getCurrentTimeMillis ignores the offset.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.base.Strings;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.settings.PlayerSettings;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;

public class NtpService {
    /**
     * Action of the local broadcast sent on each sync result change and when a new sync schedule
     * starts; the intent carries no extras, so receivers must query the service.
     */
    public static final String ACTION_NTP_RESULT_UPDATE = "uk.co.oblero.onelan.player.Service.NTP" + ".ACTION_RESULTS_UPDATED";
    public static final String TAG = "NTP";
    private static final PlayerLogger logger = PlayerLogger.getInstance();
    /**
     * One worker thread runs the repeating NtpSyncTask, so two sync runs never execute at the same
     * time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Context context;
    /**
     * Written by the worker thread and read by callers on other threads, hence atomic. It is zero
     * before the first fetch and whenever NTP is disabled, and the sync task treats zero as "no
     * offset applied yet".
     */
    private final AtomicLong offset; //milliseconds
    /**
     * A null value means a fetch is pending or in progress, success(true) means a good fetch,
     * success(false) means NTP is disabled, and a failure carries the error text; getStatus maps
     * these to channel states.
     */
    private Result<Boolean> syncResult;
    /**
     * Handle of the repeating sync schedule, or null when none is running; it is cancelled with
     * mayInterruptIfRunning false, so a run already in progress finishes.
     */
    private ScheduledFuture syncFuture;

    private static NtpService instance = null;

    /**
     * getInstance returns null until this has been called. Each call creates a new service, and
     * that service starts its own sync schedule at once.
     */
    public static void init(Context app) { instance = new NtpService(app); }
    public static NtpService getInstance() { return instance; }

    private NtpService(Context context) {
        this.context = context;
        offset = new AtomicLong(0);
        syncFuture = null;
        // Starts syncing, or records "disabled", immediately, so the instance is active as soon as
        // init returns.
        restartNtp();
    }

    /**
     * Does more than check. When automatic network time is on, it writes nativeNtp.enable false to
     * the default shared preferences and cancels any running sync. It returns true only when
     * PlayerSettings reports native NTP enabled and network time is off.
     */
    public boolean isNtpAvailable() {
        if (isNetworkTimeEnabled()) {
            // network provided time takes precedence, so the native NTP setting is switched off
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("nativeNtp.enable", false);
            // commit writes synchronously, so the preference is stored before the settings are
            // loaded below.
            editor.commit();

            if (syncFuture != null) {
                syncFuture.cancel(false);
                syncFuture = null;
            }
        }
        PlayerSettings playerSettings = PlayerSettings.load(context);
        return playerSettings.getNativeNtpEnabled() && !isNetworkTimeEnabled();
    }

    /**
     * Can be called after any settings change. The old schedule is cancelled first, then a new
     * task is built, which reloads PlayerSettings and so picks up a changed host.
     */
    public void restartNtp() {
        if (syncFuture != null) {
            logger.logInfo(TAG, "Cancelling existing NTP Service");
            syncFuture.cancel(false);
            syncFuture = null;
        }
        if(isNtpAvailable()) {
            // Clearing the result makes getStatus report "Getting NTP info" until the first run
            // finishes.
            setSyncResult(null);
            logger.logInfo(TAG, "Initialising new NTP Service");
            Runnable ntpCall = new NtpSyncTask();
            // The first run starts with no delay, then one runs every 25 seconds. Fixed-rate runs
            // never overlap; if one takes longer than the period, the next simply starts late.
            syncFuture = scheduler.scheduleAtFixedRate(ntpCall, 0, 25, TimeUnit.SECONDS);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NTP_RESULT_UPDATE));
        } else {
            logger.logInfo(TAG, "NTP is disabled");
            // Zeroing here means that after NTP is enabled again, the next fetch counts as a first
            // application and resets schedules.
            offset.set(0L);
            setSyncResult(Result.success(false));
        }
    }

    /**
     * Example: with network time off and an offset of 1500, a clock reading of 1,000,000 gives
     * 1,001,500. With network time on, the raw clock is returned. DateTimeUtils is Joda's clock,
     * so a fixed or offset clock set there also applies.
     */
    public long getCurrentTimeMillis() {
        if (isNetworkTimeEnabled()) {
            return DateTimeUtils.currentTimeMillis();
        } else {
            return DateTimeUtils.currentTimeMillis() + offset.get();
        }
    }

    public long getOffset() { return offset.get(); }

    /**
     * Returns null while a fetch is pending or in progress.
     */
    public Result<Boolean> getSyncResult() {
        return syncResult;
    }

    /**
     * Each assignment, including null, sends the update broadcast, so listeners see every
     * transition.
     */
    private void setSyncResult(Result syncResult) {
        this.syncResult = syncResult;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NTP_RESULT_UPDATE));
    }

    /**
     * Checks in priority order: network time first, then the stored result, where null means still
     * fetching. Unboxing getObject relies on success results carrying a non-null Boolean, which
     * both success values set in this class do.
     */
    public ChannelStatus getStatus() {
        Result<Boolean> result = getSyncResult();

        if (isNetworkTimeEnabled()) {
            return new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED,
                    "Android is configured to use network provided time.  " + describeTimeZone(false) + ".");

        } else if (result != null) {
            if (result.isSuccess()) {
                if (result.getObject()) {
                    //success from ntp fetch
                    return new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED,
                            "NTP fetch was successful.  " + describeTimeZone(false) + ".");
                } else {
                    //disabled use of ntp
                    return  new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED,
                            "NTP is disabled.  " + describeTimeZone(false) + ".");
                }
            } else {
                return new ChannelStatus(ChannelStatus.ConnectionState.ERROR,
                        "NTP fetch was unsuccessful - " + result.getMessage() +
                                "  " + describeTimeZone(false) + ".");
            }

        } else {
            return new ChannelStatus(ChannelStatus.ConnectionState.UNKNOWN,
                    "Getting NTP info... " + describeTimeZone(false) + ".");
        }

    }

    /**
     * Returns a human readable explanation of the present time zone.
     * @param includeId if true, append the time zone ID to the message.
     * @return a message describing the time zone in use.
     */
    public String describeTimeZone(boolean includeId) {
        TimeZone timeZone = TimeZone.getDefault();
        String message;
        if (timeZone == null) message = "No time zone is configured";
        else {
            // The display name follows whether daylight saving is in effect at this moment, so the
            // same zone can yield a summer or a winter name.
            message = "Time zone is '" + timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.LONG) + "\"";
            if (includeId) message += (" (" + timeZone.getID() + ").");
        }
        return message;
    }

    public boolean isNetworkTimeEnabled() {
        // Reads the global AUTO_TIME setting with a default of 0 when it is absent; only the value
        // 1 counts as enabled.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * Runs on the scheduler thread. Settings are captured once at construction, so restartNtp must
     * create a fresh task for new settings to take effect.
     */
    private class NtpSyncTask implements Runnable {
        private final PlayerSettings settings;

        NtpSyncTask() {
            settings = PlayerSettings.load(context);
        }

        /**
         * The checks do not stop early: each later failure overwrites the message of an earlier
         * one. A name lookup is made even for empty input. Any exception other than
         * UnknownHostException propagates to run's generic handler.
         */
        private Result<Void> validateHost(String host) {
            Result<Void> result = Result.emptySuccess();
            if (Strings.isNullOrEmpty(host)) {
                String logMessage = "NTP host is not specified.";
                logger.logError(TAG, logMessage);
                result = Result.failure(logMessage);
            }
            if (host != null && Strings.isNullOrEmpty(host.trim())) {
                String logMessage = "NTP host is not correct.";
                logger.logError(TAG, logMessage);
                result = Result.failure(logMessage);
            }
            try {
                InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                String logMessage = "NTP host is not valid: " + e.getMessage() + ".";
                logger.logError(TAG, logMessage);
                result = Result.failure(logMessage);
            }
            return result;
        }


        /**
         * Offset change in milliseconds above which schedules are re-applied. For example, an old
         * offset of 40 and a new one of 200 differ by 160 and trigger a reset; 40 and 120 do not.
         */
        private final static long OFFSET_DIFF = 100L;

        public void run() {
            TimeInfo info = null;
            logger.logInfo(TAG, "Checking if NTP is enabled");

            try {
                logger.logInfo(TAG, "Checking if NTP settings are valid");

                //Validate NTP host
                String host = settings.getNativeNtpUrl();
                Result<Void> validationResult = validateHost(host);

                if (!validationResult.isSuccess()) {
                    setSyncResult(Result.failure(validationResult.getMessage()));
                } else {

                    // Marks the fetch as in progress, so the status shows "Getting NTP info",
                    // before the blocking network call.
                    setSyncResult(null);

                    logger.logInfo(TAG, String.format("Getting NTP time from URL: '%s'", host));
                    InetAddress inetAddress = InetAddress.getByName(host);
                    NTPUDPClient client = new NTPUDPClient();
                    // We want to timeout if NTP response takes longh than 20000ms
                    client.setDefaultTimeout(20000);
                    info = client.getTime(inetAddress);

                    logger.logInfo(TAG, "Retrieving offset");
                    // compute the offset from the response
                    info.computeDetails();

                    // Captured before the set below, so the comparison uses the previous value.
                    long oldOffset = offset.get();
                    // TimeInfo's offset is the correction that brings the local clock to the
                    // server's time; getCurrentTimeMillis adds it to the local clock. It is null
                    // when the details could not be computed.
                    Long newOffset = info.getOffset();

                    if (newOffset == null) {
                        String logMessage = "New offset obtained is empty.";
                        logger.logError(TAG, logMessage);
                        setSyncResult(Result.failure(logMessage));
                    } else {
                        offset.set(newOffset);
                        logger.logDebug(TAG, String.format(Locale.UK, "Old Offset: %d New " +
                                "Offset: %d", oldOffset, newOffset));
                        // 1st scenario big difference between old and new offset
                        if (Math.abs(newOffset - oldOffset) > OFFSET_DIFF || oldOffset == 0) {

                            // If Old Offset is 0, reapply the schedules
                            if (oldOffset == 0) {
                                logger.logInfo(TAG, "Offset has been applied for the first time - " +
                                        "reapplying schedules");
                            } else {
                                logger.logInfo(TAG, "Big difference in offset - reapplying " +
                                        "schedules");
                            }
                            // getInstance is null until ScheduleAlarms has been initialised. In
                            // that case the new offset is still stored, but schedules are not
                            // reset.
                            ScheduleAlarms scheduleAlarms = ScheduleAlarms.getInstance();
                            if (scheduleAlarms != null) {
                                logger.logDebug(TAG, "Reapplying schedules now");
                                scheduleAlarms.submitReset();
                            } else {
                                logger.logError(TAG, "Cannot apply schedules as ChannelScheduler has" +
                                        " not been initialised.");
                            }
                        }

                        // Reported as success even when no reset took place because ScheduleAlarms
                        // was missing.
                        setSyncResult(Result.success(true));
                        logger.logInfo(TAG, String.format(Locale.UK,"NTP call obtained offset of %d " +
                                        "at reference time: %s",
                                newOffset, new Instant(info.getReturnTime()).toString()));
                    }

                }
            } catch (SocketTimeoutException e) {
                // Raised when the client's 20-second timeout expires with no reply.
                logger.logError(TAG, "Connection timed out");
                setSyncResult(Result.failure("Could not obtain NTP information as there was a " +
                        "connection timeout."));
            } catch (Exception e) {
                // Any other failure, including DNS errors, leaves the previous offset in place,
                // because offset is only set after a valid response.
                logger.logException(TAG, "Failure to obtain NTP time", e);
                logger.logDebug(TAG, "Stack trace: " + Log.getStackTraceString(e));
                setSyncResult(Result.failure("Could not obtain NTP information. See logs for " +
                        "more info."));

            }

        };
    }
}
