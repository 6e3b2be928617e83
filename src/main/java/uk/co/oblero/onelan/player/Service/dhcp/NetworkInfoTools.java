/*
 * Helpers for the DHCP watchdogs that read interface state and traffic counters through root shell
 * commands. readPacketCount runs cat /proc/net/dev and passes each line to parsePacketCount.
 * parsePacketCount skips header lines and interfaces filtered by isRealInterface, returning the
 * received-packets column. isPacketCountStalled compares a fresh reading with the previous one,
 * while isEthernetWithoutIp and getInterfaceState each use a new NetcfgQuery.
 */
package uk.co.oblero.onelan.player.Service.dhcp;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import uk.co.oblero.onelan.playercommons.Service.root.CommandResult;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

class NetworkInfoTools {

    private static final String TAG = "NetworkInfoTools";
    private static final PlayerLogger log = PlayerLogger.getInstance();

    /**
     * Excludes loopback, tunnel, wifi and Wi-Fi Direct names. iptnl is tested with digits removed,
     * so ip6tnl0 becomes iptnl and is excluded too.
     */
    private static boolean isRealInterface(final String interfaceName) {

        final String lowerCasedInterfaceName = interfaceName.trim().toLowerCase();

        final String cleanInterfaceName = lowerCasedInterfaceName.replaceAll("\\d", "");

        return !lowerCasedInterfaceName.startsWith("lo")             // Loopback
            && !lowerCasedInterfaceName.startsWith("sit")            // IPv6-in-IPv4 tunnel
            && !lowerCasedInterfaceName.startsWith("wlan")           // WiFi client
            && !cleanInterfaceName.startsWith("iptnl")
            && !lowerCasedInterfaceName.startsWith("p2p")            // For Wifi-Direct
        ;
    }

    /**
     * True only when the reading succeeds and equals lastPacketCount exactly; a failed read of -1
     * gives false.
     */
    static boolean isPacketCountStalled(final long lastPacketCount) throws IOException, TimeoutException, RootDeniedException {

        final long currentPacketCount = readPacketCount();

        if (currentPacketCount > -1) {

            log.logInfo(TAG, String.format(Locale.UK, "Last Packet Count: %d vs Current Packet Count: %d",
                    lastPacketCount, currentPacketCount));

            if (currentPacketCount - lastPacketCount == 0) {

                return true;
            }
        }

        return false;
    }

    /**
     * Each qualifying line overwrites the result, so this returns the count of the last real
     * interface listed, or -1 if none parse.
     */
    static long readPacketCount() {

        long packetCount = -1;

        final CommandResult result = RootShell2.executeAsRoot("cat /proc/net/dev");

        final String[] lines = result.getOutput().split("\n");

        for (final String line : lines) {

            long linePacketCount = parsePacketCount(line);

            if (linePacketCount > -1) {

                packetCount = linePacketCount;
            }
        }

        return packetCount;
    }

    static long parsePacketCount(final String line) {

        long packetCount = -1;

        // Header lines of /proc/net/dev contain '|' and are skipped.
        if (!line.contains("|")) {

            // A space is added after the first colon because the first number can follow it
            // directly: "eth0:1234 56" becomes "eth0: 1234 56". parts[1] is then received bytes
            // and parts[2] received packets.
            final String cleanedLine = line.trim().replaceFirst(":", ": ").replaceAll("\\s+", " ");

            final String[] parts = cleanedLine.split(" ");

            final String interfaceName = parts[0].replace(":", "");

            if (isRealInterface(interfaceName)) {

                final String rawCount = parts[2];

                try {

                    // Non-numeric text leaves -1, so the line is ignored by readPacketCount.
                    packetCount = Long.valueOf(rawCount);

                } catch (NumberFormatException e) {

                    packetCount = -1;

                    log.logWarning(TAG, "Couldn't parse line: " + line);
                }
            }
        }

        return packetCount;
    }

    /**
     * Also true when no Ethernet interface exists, as hasIpAddress returns false on an empty list.
     */
    static boolean isEthernetWithoutIp() {

        final NetcfgQuery netcfgQuery = new NetcfgQuery(NetcfgQuery.ETHERNET_MATCH);

        return !netcfgQuery.hasIpAddress();
    }

    /**
     * The argument is treated as a regex; only the first matching row is reported, and null when
     * none match.
     */
    static String getInterfaceState(String interfaceNameMatch) {

        final NetcfgQuery netcfgQuery = new NetcfgQuery(interfaceNameMatch);

        return (netcfgQuery.size() > 0) ? netcfgQuery.getState(0) : null;
    }
}
