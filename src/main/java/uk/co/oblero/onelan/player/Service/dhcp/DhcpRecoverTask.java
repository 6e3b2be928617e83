/*
 * Cycles each Ethernet interface through down, up and DHCP with root netcfg commands to force a
 * fresh lease. The interface list is read once through NetcfgQuery with ETHERNET_MATCH. Each
 * interface is handled in turn: taken down only if UP, brought up only if then DOWN, and given
 * DHCP only if then UP, with five-second pauses between stages. Every stage re-reads the state, so
 * a failed command causes later stages to be skipped or tried as the state allows. Exceptions for
 * one interface are logged and the loop continues with the next.
 */
package uk.co.oblero.onelan.player.Service.dhcp;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.oblero.onelan.playercommons.Service.root.CommandResult;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.logging.CriticalLogger;

class DhcpRecoverTask implements Runnable {

    private final CriticalLogger log = CriticalLogger.getInstance();
    private static final String TAG = "DhcpRecoverTask";

    @Override
    public void run() {

        log.logInfo(TAG, "Running Recover DHCP task");

        final NetcfgQuery netcfg = new NetcfgQuery(NetcfgQuery.ETHERNET_MATCH);

        // A fixed snapshot of names, so the loop is unaffected by later netcfg output.
        final List<String> interfaceNames =
                ImmutableList.copyOf(netcfg.getInterfaceNames());

        log.logInfo(TAG, "Recovering " + interfaceNames.size() + " interfaces: " + Joiner.on(",").join(interfaceNames));

        for (final String interfaceName : interfaceNames) {

            int result;

            try {

                // The name is used as a regex by getInterfaceState, which returns the first
                // match's state or null, so "UP".equals also guards against null.
                final String interfaceState = NetworkInfoTools.getInterfaceState(interfaceName);

                // An interface already DOWN skips this stage and goes straight to the up stage.
                if ("UP".equals(interfaceState)) {

                    log.logInfo(TAG, "Recovering DHCP for " + interfaceName);

                    result = runCommand("netcfg " + interfaceName + " down");

                    if (result == 0) {

                        log.logInfo(TAG, "Taking " + interfaceName + " down was successful");

                    } else {

                        log.logError(TAG,
                                 "Taking " + interfaceName + " down failed (see exit code)"
                                 + " - unlikely to be able to bring " + interfaceName + " up "
                                 + "successfully, trying anyway");
                    }
                }

                // Gives the interface time to settle before its state is read again.
                Thread.sleep(5000);

                if ("DOWN".equals(NetworkInfoTools.getInterfaceState(interfaceName))) {

                    result = runCommand("netcfg " + interfaceName + " up");

                    if (result == 0) {

                        log.logInfo(TAG, "Bringing " + interfaceName + " up was successful");

                    } else {

                        log.logError(TAG,
                                "Bringing " + interfaceName + " up failed (see exit code) - "
                                        + "unlikely to set the DHCP.");
                    }
                }

                Thread.sleep(5000);

                // DHCP is requested whenever the interface is now UP, whether it was just raised
                // or the down command failed.
                if ("UP".equals(NetworkInfoTools.getInterfaceState(interfaceName))) {

                    result = runCommand("netcfg " + interfaceName + " dhcp");

                    if (result == 0) {

                        log.logInfo(TAG, "Setting DHCP on " + interfaceName + " was successful.");

                    } else {

                        log.logError(TAG, "Setting DHCP on " + interfaceName + " failed. "
                                + "Perhaps the DHCP server is down?");
                    }
                }

            } catch (IOException | TimeoutException | RootDeniedException e) {

                log.logException(TAG, "Failed to run task", e);

            } catch (InterruptedException e) {

                log.logException(TAG, "Thread interrrupted", e);
            }
        }
    }

    /**
     * Runs the command as root through RootShell2 and returns its exit code, which callers treat
     * as success only when 0.
     */
    private int runCommand(final String command) throws IOException, TimeoutException, RootDeniedException {

        log.logInfo(TAG, "Running command " + command);

        final CommandResult result = RootShell2.executeAsRoot(command);

        log.logInfo(TAG, "Command '" + command + "' complete with exit status " +
                result.getExitCode() + " and output '" + result.getOutput() + "'");

        return result.getExitCode();
    }

}
