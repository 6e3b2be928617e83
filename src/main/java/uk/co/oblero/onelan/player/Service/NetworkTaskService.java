/*
 * Runs one network job per service on a single background thread and keeps rescheduling it. Each
 * run checks enablement, settings and connectivity, calls the subclass's performTask, then
 * schedules its successor after the retry or poll interval. Subclasses supply the job, its
 * cancellation and its checks, and start or retune the chain through restart and updateIntervals.
 * The scheduling fields are shared between caller threads and the worker and are changed under
 * lock. An initial failed attempt is followed by up to three retries, after which the count resets
 * and the poll interval takes over.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.ChannelStatus.ChannelState;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.playercommons.Service.SettingsService.ValidationResult;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public abstract class NetworkTaskService {

    /**
     * RETRY schedules the next run after the retry interval and counts toward the retry limit;
     * POLL resets the count and waits the poll interval.
     */
    public enum RetryMode {
        RETRY, POLL
    }

    private final Context context;

    private final PlayerLogger logger = PlayerLogger.getInstance();
    private final String serviceName;

    /**
     * With a single thread, runs and anything queued through scheduleDelayed never overlap, and a
     * run that schedules its successor only queues it behind itself.
     */
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pendingTask;
    /**
     * Replaced by each scheduleTask and cancelled by cancelTask, so a run already executing stops
     * at its next check.
     */
    private CancelToken cancelToken;

    protected final Object lock = new Object();

    private final AtomicInteger retryCount = new AtomicInteger();
    /**
     * Seconds between normal checks; -1 until restart or updateIntervals sets it, and zero or less
     * stops rescheduling.
     */
    private int pollInterval = -1;
    private int retryInterval = -1;

    /**
     * Volatile so a cancel() from a caller thread is seen by the worker without locking.
     */
    public static class CancelToken {
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        /**
         * Uses InterruptedException so a cancelled token ends a run through the same catch as a
         * real thread interrupt.
         */
        public void throwIfCancelled() throws InterruptedException {
            if (cancelled) {
                throw new InterruptedException("Worker cancelled");
            }
        }
    }

    /**
     * Keeps the token created with it rather than reading the field, so a run that has been
     * replaced can tell it was cancelled.
     */
    private class TaskRunnable implements Runnable {
        private final CancelToken token;

        public TaskRunnable(CancelToken token) {
            super();
            this.token = token;
        }

        @Override
        public void run() {
            try {
                // A disabled or misconfigured service reports its status and returns without
                // scheduling again; a later restart or updateIntervals call is needed to resume.
                if (!NetworkTaskService.this.isEnabled()) {
                    ChannelStatus disabledStatus = NetworkTaskService.this.getDisabledStatus();
                    reportStatus(disabledStatus.getConnection(), ChannelState.DISABLED,
                            disabledStatus.getName());
                } else {
                    ValidationResult validationResult = validateSettings();
                    if (!validationResult.isValid()) {
                        reportStatus(ConnectionState.ERROR, ChannelState.ERROR, "Unable to check for "
                                + PlayerConfig.getServiceLabel(serviceName, true)
                                + " updates as configuration is invalid. " + validationResult.getMessage());
                    } else {
                        // Don't even try the request if we believe we are offline
                        RetryMode mode;
                        // Being offline counts as a failed attempt, entering the retry sequence
                        // without calling performTask.
                        if (PlayerConfig.isOffline(context)) {
                            String msg = "Unable to complete the "
                                    + PlayerConfig.getServiceLabel(serviceName, true)
                                    + " check as network appears to be unavailable";
                            reportStatus(ConnectionState.ERROR, ChannelState.ERROR, msg);
                            mode = RetryMode.RETRY;
                        } else {
                            mode = performTask(token);
                        }

                        if (mode == RetryMode.RETRY) {
                            // Trace: the first failure gives 1 and logs "attempt #1"; the second
                            // and third give 2 and 3, logged as retry attempts #1 and #2; the
                            // fourth gives 4, logs final retry #3 of 3, resets the count and
                            // switches to POLL.
                            int retries = incrementRetry();
                            if (retries > 3) {
                                logger.logInfo(
                                        serviceName, "Completed final retry attempt #" + (retries - 1) + " of 3. Falling back to poll interval.");
                                resetRetryCount();
                                mode = RetryMode.POLL;
                            } else {
                                String retryLabel = "";
                                if (retries > 1) {
                                    retryLabel = "retry ";
                                    retries--;
                                }
                                logger.logDebug(serviceName, "End of " + retryLabel
                                        + "attempt #" + retries);
                            }
                        } else {
                            resetRetryCount();
                        }

                        ChannelManager.getInstance().refreshChannel();

                        synchronized (NetworkTaskService.this.lock) {
                            // If cancelTask ran during this run, for example because performTask
                            // changed the intervals and scheduled a fresh run, this throws so the
                            // stale run does not start a second chain.
                            token.throwIfCancelled();
                            int nextInterval;

                            // Example: poll 300 and retry 60 give a 60 s wait after a failure and
                            // 300 s after success; with retry 0 a failure also waits 300 s.
                            if (mode == RetryMode.POLL) {
                                logger.logInfo(serviceName, "Trying to obtain poll interval");
                                nextInterval = pollInterval;
                            } else {
                                logger.logInfo(serviceName, "Trying to obtain retry interval");
                                nextInterval = retryInterval;
                                if (nextInterval == 0) {
                                    logger.logInfo(serviceName, "Retry interval was 0. Fetching poll interval");
                                    nextInterval = pollInterval;
                                }
                            }

                            logger.logInfo(serviceName, "Delay interval obtained: " + nextInterval + "s");
                            // A non-positive interval, including the initial -1, ends the chain;
                            // isEnabled is checked again so a service disabled during the run is
                            // not rescheduled.
                            if (nextInterval > 0 && isEnabled()) {
                                scheduleTask(nextInterval);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Reached when the token was cancelled or performTask was interrupted; the run
                // ends without rescheduling.
                logger.logDebug(serviceName, "Interrupted by thread cancellation");
            }
        }
    }

    public NetworkTaskService(String serviceName, Context context) {
        this.serviceName = serviceName;
        this.context = context;

    }

    /**
     * Returns RETRY on failure or POLL to wait the normal interval; the token lets it stop early
     * through throwIfCancelled.
     */
    protected abstract RetryMode performTask(CancelToken cancelToken) throws InterruptedException;

    /**
     * Called on every cancelTask, even with nothing pending, so the subclass can abort work in
     * progress.
     */
    protected abstract void cancelRequest();

    protected abstract boolean isEnabled();

    public abstract ValidationResult validateSettings();

    protected abstract ChannelStatus getDisabledStatus();

    private void resetRetryCount() {
        retryCount.set(0);
    }

    private int incrementRetry() {
        return retryCount.incrementAndGet();
    }

    protected int getRetryCount() {
        return retryCount.get();
    }

    /*
     *  Update the intervals for polling and retries
     *
     *  If the poll interval changes, reset the retry back-off and restart any running task
     *
     */
    protected void updateIntervals(int pollInterval, int retryInterval) {
        synchronized (lock) {
            // The retry interval is always stored; a change to it alone restarts checks only when
            // the poll interval is unchanged and positive.
            int oldRetryInterval = this.retryInterval;
            this.retryInterval = retryInterval;

            if (pollInterval != this.pollInterval) {
                this.pollInterval = pollInterval;

                logger.logInfo(serviceName, "New poll interval is " + this.pollInterval + "s");
                // Nothing pending and a positive interval: checks start immediately with a fresh
                // count. A non-positive interval with nothing pending only stores the value.
                if (pendingTask == null && pollInterval > 0) {
                    resetRetryCount();
                    logger.logInfo(
                            serviceName, PlayerConfig.getServiceLabel(serviceName, false)
                                    + " check interval has been set non-zero.  Restart checks.");
                    scheduleTask(0);
                } else if (pendingTask != null) {
                    // With a chain in place, a positive interval replaces it with an immediate
                    // run; zero or less stops it.
                    if (pollInterval > 0) {
                        resetRetryCount();
                        cancelTask();
                        scheduleTask(0);
                    } else {
                        logger.logInfo(serviceName, PlayerConfig.getServiceLabel(serviceName, false)
                                + " check interval has been set to zero.  Stop checks.");
                        cancelTask();
                    }
                }
            } else {
                if (this.pollInterval > 0 && oldRetryInterval != this.retryInterval) {
                    logger.logInfo(serviceName, "Retry interval has been changed.  Restart checks.");

                    resetRetryCount();
                    cancelTask();
                    scheduleTask(0);
                }
            }
        }
    }


    /**
     * Every caller holds lock. cancel(true) interrupts a run in progress, the token stops one
     * between blocking calls, and nulling the fields lets updateIntervals treat the service as
     * idle.
     */
    private void cancelTask() {
        if (pendingTask != null) {
            logger.logDebug(serviceName, "Found existing "
                    + PlayerConfig.getServiceLabel(serviceName, true) + " task - going to cancel the task");
            pendingTask.cancel(true);
            if (cancelToken != null) {
                cancelToken.cancel();
            }
            pendingTask = null;
            cancelToken = null;
        }

        cancelRequest();
    }

    protected void stopTasks() {
        synchronized (lock) {
            cancelTask();
        }
    }

    /**
     * Replaces cancelToken and pendingTask without locking itself, so callers hold lock; the delay
     * is in seconds.
     */
    protected void scheduleTask(int delay) {
        if (delay == 0) {
            logger.logInfo(serviceName, "Scheduled network task to run immediately.");
        } else {
            logger.logInfo(serviceName, "Scheduled network task to run in " + delay + " seconds time.");
        }

        cancelToken = new CancelToken();
        pendingTask = executor.schedule(new TaskRunnable(cancelToken), delay, TimeUnit.SECONDS);
    }

    /**
     * The delay here is in milliseconds and the future is not tracked, so cancelTask does not
     * cancel it.
     */
    protected ScheduledFuture<?> scheduleDelayed(Runnable task, long delay) {
        return executor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }


    /*
     * This will kill any current pending task and create a new one. This automatically applies a
     * 0-second delay before execution.
     */
    protected void restart(int pollInterval, int retryInterval) {
        logger.logDebug(serviceName, "Attempt to kill and restart existing network task...");

        synchronized (lock) {
            cancelTask();

            this.pollInterval = pollInterval;
            this.retryInterval = retryInterval;
            retryCount.set(0);

            // Schedules even if the poll interval is zero; the chain then ends at the first POLL
            // result.
            scheduleTask(0);
        }
    }

    /**
     * CONNECTED is logged as info, ERROR as error, anything else as debug. serviceName must name a
     * LogCategories.LogCategory constant, since Enum.valueOf throws IllegalArgumentException
     * otherwise.
     */
    protected void reportStatus(ConnectionState connection, ChannelState channelState, String message) {
        if (ConnectionState.CONNECTED.equals(connection)) {
            logger.logInfo(serviceName, message);
        } else if (ConnectionState.ERROR.equals(connection)) {
            logger.logError(serviceName, message);
        } else {
            logger.logDebug(serviceName, message);
        }

        StatusHelper.getInstance().postStatus(LogCategories.LogCategory.valueOf(serviceName), connection,
                channelState, message);
    }


    /**
     * True only while the current task's start time has passed but it has not completed, meaning
     * it is overdue in the queue or running; false when nothing is pending.
     */
    public boolean isTaskDue() {

        synchronized (lock) {
            return pendingTask != null
                    && pendingTask.getDelay(TimeUnit.MILLISECONDS) <= 0
                    && !pendingTask.isDone();
        }

    }
}
