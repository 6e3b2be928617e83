/*
 * Fallback watchdog that judges Ethernet health from netcfg output and packet counters, escalating
 * to recovery and reboot. startChecks runs runCheck at once and then every five minutes. After the
 * uptime grace period, and only when CertifiedDevice.isAppMediaEnabled is true, attemptRecovery
 * builds a NetworkState snapshot and decides; updatePacketCount then stores the total for the next
 * stall test. lastPacketCount and failureCount persist between runs on the one scheduler thread,
 * which also runs queued recovery tasks after the current check. Two troubled checks each queue a
 * DhcpRecoverTask, and the next run reboots.
 */
package uk.co.oblero.onelan.player.Service.dhcp;

import android.content.Context;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.Service.RebootScheduler;
import uk.co.oblero.onelan.playercommons.logging.CriticalLogger;

class DhcpRecoveryQuery {

    private static final String TAG = "DhcpRecoveryQuery";
    private static CriticalLogger log = CriticalLogger.getInstance();

    private static DhcpRecoveryQuery instance;
    private final Context context;
    private final ScheduledExecutorService scheduler = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * Reboot fires once failureCount reaches this value, because failureCount + 1 > 2 is true for
     * 2.
     */
    private static final int MAX_ATTEMPTS_UNTIL_REBOOT = 2;
    private Future checkTask;
    /**
     * -1 until a reading succeeds; readings are zero or more, so comparing one against -1 never
     * shows a stall.
     */
    private long lastPacketCount = -1;
    private int failureCount = 0;

    private DhcpRecoveryQuery(Context context) {

        this.context = context;
    }

    public static DhcpRecoveryQuery getInstance() {

        return instance;
    }

    public static void init(Context context) {

        instance = new DhcpRecoveryQuery(context);
    }

    void startChecks() {

        // Cancelling without interrupt lets a running check finish, and the new schedule shares
        // its thread so it starts afterwards.
        stopChecks(false);

        checkTask = scheduler.scheduleAtFixedRate(new RecoveryCheckTask(),
                0, 5,
                TimeUnit.MINUTES);
    }

    void stopChecks(boolean mayInterruptIfRunning) {
        if (checkTask != null) {
            checkTask.cancel(mayInterruptIfRunning);
        }
    }

    private void runCheck() {

        final boolean deviceIsUp = DhcpManager.isDeviceUp();

        if (!deviceIsUp) {

            log.logWarning(TAG, "Suppressing DHCP check as the device uptime "
                    + "is less than " + 90 + " seconds");

        } else if (CertifiedDevice.isAppMediaEnabled()) {

            log.logInfo(TAG,
                    "Investigating if the ethernet interface is in trouble...");

            attemptRecovery();

            // Stored after the decision so the next run compares against this reading; a failed
            // read of -1 keeps the previous value.
            updatePacketCount();

        } else {

            log.logInfo(TAG, "Device is known to be okay with DHCP issues");
        }
    }

    private void updatePacketCount() {

        final long packetCount = NetworkInfoTools.readPacketCount();

        if (packetCount > -1) {

            lastPacketCount = packetCount;
        }
    }

    private void attemptRecovery() {

        final NetworkState networkState = new NetworkState();

        // Checked before the flags, so the run after two counted failures reboots even if the
        // network has recovered.
        if (failureCount + 1 > MAX_ATTEMPTS_UNTIL_REBOOT) {

            log.logInfo(TAG,
                    "Device's network connection has been in trouble too many times, restarting device");

            RebootScheduler.getInstance().reboot(true);

        } else if (networkState.isEthernetDown()
                || networkState.isLowPackets()
                || networkState.isBadIpAddress()
                ) {

            failureCount++;

            log.logInfo(TAG,
                    String.format(Locale.UK, "Attempt %d out of %d to fix DHCP",
                            failureCount, MAX_ATTEMPTS_UNTIL_REBOOT));

            // Queued on this scheduler, so it runs after the current check returns and before the
            // next scheduled check.
            scheduler.execute(new DhcpRecoverTask());

        } else {

            log.logInfo(TAG, "Network seems fine. Resetting count.");

            failureCount = 0;
        }
    }

    /**
     * Computed once per check: a working wifi clears every flag, and Ethernet present with none up
     * sets only ethernetDown. Otherwise the address and packet tests decide.
     */
    private class NetworkState {

        private final boolean ethernetDown;

        private boolean badIpAddress;

        private boolean lowPackets;


        boolean isEthernetDown() {
            return ethernetDown;
        }

        boolean isBadIpAddress() {
            return badIpAddress;
        }

        boolean isLowPackets() {
            return lowPackets;
        }

        NetworkState() {

            final NetcfgQuery wifiInfo = new NetcfgQuery(NetcfgQuery.WIFI_MATCH);
            final NetcfgQuery ethInfo = new NetcfgQuery(NetcfgQuery.ETHERNET_MATCH);

            if (wifiInfo.hasInterfaces() && wifiInfo.hasUpInterface() && wifiInfo.hasIpAddress()) {

                log.logInfo(TAG, "On a different connection than Ethernet, " +
                        "so we don't care about DHCP issues.");

                ethernetDown = false;
                badIpAddress = false;
                lowPackets = false;

            } else if (ethInfo.hasInterfaces() && !ethInfo.hasUpInterface()) {

                // With no Ethernet interfaces listed, the else branch runs instead, and
                // hasIpAddress returns false on an empty list, so badIpAddress becomes true.
                log.logInfo(TAG, "No connection found, setting ethernet down flag");

                ethernetDown = true;
                badIpAddress = false;
                lowPackets = false;

            } else {

                ethernetDown = false;

                // If either call throws, the flags keep their false defaults or any value assigned
                // before the throw.
                try {

                    badIpAddress = NetworkInfoTools.isEthernetWithoutIp();

                    lowPackets = NetworkInfoTools.isPacketCountStalled(lastPacketCount);

                } catch (IOException | TimeoutException | RootDeniedException e) {

                    log.logException(TAG, "Failed to determine network state", e);
                }

                if (badIpAddress) {

                    log.logInfo(TAG, "IP address is 0.0.0.0, setting bad IP address flag");

                } else if (lowPackets) {

                    log.logInfo(TAG, "IP Address seems fine, but packet loss seems " +
                            "pretty significant, setting low packet flag");

                } else {

                    log.logInfo(TAG, "IP Address and packets seem fine");
                }
            }

        }
    }

    private class RecoveryCheckTask implements Runnable {

        @Override
        public void run() {

            runCheck();

        }
    }

}
