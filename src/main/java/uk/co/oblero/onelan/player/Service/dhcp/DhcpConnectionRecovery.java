/*
 * Watches a configured host and triggers interface recovery or a reboot when it stays unreachable.
 * init creates the singleton; start then reads the dhcpConnection.url setting and strips any
 * scheme to a bare host. Only if that host answers over HTTPS or HTTP does start schedule
 * UrlCheckTask every minute with no initial delay. Each run is skipped until uptime passes
 * DhcpManager.isDeviceUp, otherwise checkConnection probes the host and counts consecutive
 * failures in failureCount. Failures below the limit queue a DhcpRecoverTask on a separate
 * executor, and at five or more it asks RebootScheduler to reboot; stopCheck cancels the schedule
 * and clears the count.
 */
package uk.co.oblero.onelan.player.Service.dhcp;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.oblero.onelan.player.Service.RebootScheduler;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.logging.CriticalLogger;

public class DhcpConnectionRecovery {

    private static final String TAG = "DhcpConnectionRecoveryService";
    private static final CriticalLogger log = CriticalLogger.getInstance();

    /**
     * Together with DELAY_INTERVAL this gives the one-minute period passed to scheduleAtFixedRate
     * in start.
     */
    private static final TimeUnit checkIntervalUnit = TimeUnit.MINUTES;
    private static final int DELAY_INTERVAL = 1;

    /**
     * Set by init; getInstance returns null until init has run.
     */
    private static DhcpConnectionRecovery sInstance;

    private final Context context;
    /**
     * Recovery runs here so the scheduler thread is not held while DhcpRecoverTask sleeps and runs
     * shell commands.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduler = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * Handle of the periodic UrlCheckTask; null until start first schedules one.
     */
    private Future checkTask;
    /**
     * Consecutive failed checks; cleared on any success, on stopCheck and when the URL setting is
     * empty.
     */
    private int failureCount = 0;

    public static DhcpConnectionRecovery getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        sInstance = new DhcpConnectionRecovery(context);
    }

    private DhcpConnectionRecovery(Context context) {
        this.context = context;
    }

    /**
     * Package-private so DhcpManager can stop this watchdog before re-evaluating settings; the
     * flag is passed straight to Future.cancel.
     */
    void stopCheck(boolean mayInterruptIfRunning) {

        log.logInfo(TAG, "Stopping DHCP connection check");

        if (checkTask != null) {
            checkTask.cancel(mayInterruptIfRunning);
        }

        failureCount = 0;
    }

    /**
     * Returns true only when a periodic check was scheduled, and false tells DhcpManager to fall
     * back to DhcpRecoveryQuery. It stops any earlier check first, so repeated calls leave at most
     * one schedule.
     */
    public boolean start() {

        stopCheck(true);

        String url = SettingsService.getSetting(context,
                "dhcpConnection.url");

        if (Strings.isNullOrEmpty(url)) {

            failureCount = 0;

            log.logWarning(TAG, "Connection URL is not set - it has failed validation");

            return false;
        }

        if (url.equals("")) {

            failureCount = 0;

            log.logWarning(TAG, "Connection URL is not set - it has failed validation");

            return false;
        }

        // Strip any protocol if present
        if (url.contains("://")) {

            try {

                url = new URL(url).getHost();

            } catch (MalformedURLException e) {

                log.logError(TAG, "URL " + url + " is malformed");

                return false;
            }
        }

        // A host that fails both probes leaves nothing scheduled and start returns false.
        if (isReachable(url)) {

            log.logInfo(TAG, "Connection URL is valid");

            // If everything is working, set up the scheduler to run the task
            checkTask = scheduler
                    .scheduleAtFixedRate(new UrlCheckTask(url), 0,
                            DhcpConnectionRecovery.DELAY_INTERVAL,
                            DhcpConnectionRecovery.checkIntervalUnit);

            return true;
        }

        return false;
    }

    private void checkConnection(String url) {

        // If the URL is null (i.e. not yet set), don't do anything - just give
        // up
        if (url != null) {

            if (!isReachable(url)) {

                // restart the device if the failure count gets too high

                if (failureCount >= 5) {

                    log.logInfo(TAG, "Restarting device as the device has failed "
                            + failureCount + " times");


                    RebootScheduler.getInstance().reboot(true);
                } else {
                    log.logError(
                            TAG,
                            "Failed to reach connection URL on HTTP and HTTPS protocols"
                                    + " - restarting the DHCP server");

                    failureCount++;

                    // Queued rather than run inline, so this scheduled run returns at once.
                    executor.execute(new DhcpRecoverTask());
                }

            } else {

                log.logInfo(TAG, "Connection URL was reachable");

                // Any success restarts the streak, so only consecutive failures lead to a reboot.
                failureCount = 0;
            }
        }

    }

    /**
     * HTTPS is tried first and HTTP only if it fails; a host that cannot form a URL counts as
     * unreachable.
     */
    private boolean isReachable(final String urlString) {

        boolean reachable = false;

        try {

            // Test the server on HTTP and HTTPS
            final URL httpUrl = new URL("http", urlString, "");
            final URL httpsUrl = new URL("https", urlString, "");

            reachable = testConnection(httpsUrl);

            if (!reachable) {
                reachable = testConnection(httpUrl);
            }

        } catch (MalformedURLException e) {

            log.logError(TAG, "URL " + urlString + " is malformed: " + e.getMessage());
        }

        return reachable;
    }

    /**
     * The host counts as reachable when the connection opens within ten seconds; no response is
     * read, so any HTTP status passes.
     */
    private boolean testConnection(URL url) {

        boolean reachable;

        log.logInfo(TAG, "Testing url " + url);

        try {

            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(10 * 1000);

            urlConnection.connect();

            urlConnection.disconnect();

            log.logInfo(TAG, "Connection successful");

            reachable = true;

        } catch (final UnknownHostException | SocketTimeoutException | IllegalArgumentException e) {

            log.logError(
                    TAG,
                    "Host not found, socket timed out, or invalid URL - "
                            + "cannot establish connection with url");

            reachable = false;

        } catch (IOException e) {

            log.logException(TAG, "Error connecting to host", e);

            reachable = false;
        }

        return reachable;
    }

    /**
     * Holds the host fixed when scheduled, so a changed setting takes effect only after start is
     * called again.
     */
    private class UrlCheckTask implements Runnable {

        private final String url;

        private UrlCheckTask(String url) {

            this.url = url;
        }

        @Override
        public void run() {

            final boolean deviceIsUp = DhcpManager.isDeviceUp();

            if (!deviceIsUp) {

                // The 90 is message text only and has to be kept in step with the threshold in
                // DhcpManager.isDeviceUp.
                log.logWarning(TAG, "Suppressing DHCP URL connection check as the device uptime "
                        + "is less than " + 90 + " seconds");

            } else {

                log.logInfo(TAG, "Running connection check");

                checkConnection(url);
            }
        }
    }
}
