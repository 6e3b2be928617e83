/*
 * Wires up the DHCP watchdog singletons and chooses which watchdog runs. start must be called
 * first: it stores the context and calls init on DhcpRecoveryQuery, DhcpConnectionRecovery and
 * DhcpUrlChecker, because StopChecksTask dereferences their getInstance results. runChecks queues
 * StopChecksTask on a single-thread executor, so repeated calls are applied one at a time in
 * order. The task stops both watchdogs, then, if the network watchdog setting is on, starts the
 * URL check and falls back to DhcpRecoveryQuery when that returns false.
 */
package uk.co.oblero.onelan.player.Service.dhcp;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class DhcpManager {

    public static final String TAG = "DhcpManager";
    private static final PlayerLogger log = PlayerLogger.getInstance();

    /**
     * Static and set by start; StopChecksTask reads it for the settings lookups.
     */
    private static Context context;
    private static Executor executor = Executors.newSingleThreadExecutor();

    public static void start(Context context) {

        DhcpManager.context = context;

        DhcpRecoveryQuery.init(context);

        DhcpConnectionRecovery.init(context);

        DhcpUrlChecker.init(context);
    }

    public static void runChecks() {

        executor.execute(new StopChecksTask());
    }

    private static class StopChecksTask implements Runnable {

        @Override
        public void run() {

            log.logInfo(TAG, "Stopping all checks");

            // Both watchdogs are stopped before either restarts, so at most one is left scheduled
            // when this task ends.
            DhcpRecoveryQuery.getInstance().stopChecks(true);

            DhcpConnectionRecovery.getInstance().stopCheck(true);

            if (SettingsService.isNetworkWatchdogEnabled(context)) {
                // Check if URL for Connectivity is valid, Start connectivity service checks, else
                // (if URL invalid), start outdated/old legacy DHCP Recovery service checks.

                log.logInfo(TAG, "Validating DHCP Connectivity Host url");

                if (DhcpConnectionRecovery.getInstance().start()) {

                    log.logInfo(TAG, "Connectivity URL valid, running new DHCP Recovery Service code");

                } else {

                    log.logInfo(TAG, "Connectivity URL invalid/not set, running old DHCP Recovery" +
                            " Service code as it is enabled in the settings.");

                    DhcpRecoveryQuery.getInstance().startChecks();
                }
            } else {

                log.logInfo(TAG, "Connectivity URL invalid/not set, and Watchdog disabled in " +
                        "settings. No network watchdog is running.");
            }

        }
    }

    /**
     * Shared boot grace period for both watchdogs, based on elapsed time since boot including
     * sleep. At 60000 ms it returns false, and at 90001 ms it returns true since the test is
     * strictly greater than 90000.
     */
    static boolean isDeviceUp() {

        final long currentUptime = SystemClock.elapsedRealtime();

        final int deviceUptimeThresholdSec = 90;
        final long deviceUptimeThresholdMs = 1000L * deviceUptimeThresholdSec;

        return currentUptime > deviceUptimeThresholdMs;
    }
}
