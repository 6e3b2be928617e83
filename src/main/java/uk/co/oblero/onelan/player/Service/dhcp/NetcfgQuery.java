/*
 * Runs netcfg as root once per instance and keeps the rows whose first column matches a regex,
 * compared case-insensitively by upper-casing both sides. Each kept row is read as name, state and
 * address. hasUpInterface and hasIpAddress stop at the first qualifying interface, while size and
 * getState expose rows by position for NetworkInfoTools. A new instance is needed to see later
 * changes.
 */
package uk.co.oblero.onelan.player.Service.dhcp;

import java.util.ArrayList;
import java.util.List;

import uk.co.oblero.onelan.playercommons.Service.root.CommandResult;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

class NetcfgQuery {

    public static final String TAG = "Netcfg";

    /**
     * Matched against the whole name, so eth0 matches but eth10 and eth0:1 do not.
     */
    static final String ETHERNET_MATCH = "eth[0-9]";
    static final String WIFI_MATCH = "wlan[0-9]";

    private static final PlayerLogger log = PlayerLogger.getInstance();
    private final List<InterfaceInfo> interfaces = new ArrayList<>();

    NetcfgQuery(final String interfaceMatch)  {

        final CommandResult result = RootShell2.executeAsRoot("netcfg");

        final String[] lines = result.getOutput().split("\n");

        for (final String line : lines) {

            // Collapses whitespace so split yields one field per column: a row like "eth0   UP
            // a.b.c.d/24 ..." gives name eth0, state UP, address a.b.c.d/24.
            final String cleanedLine = line.trim().replaceAll("\\s+", " ");

            final String[] parts = cleanedLine.split(" ");

            if (parts[0].toUpperCase().matches(interfaceMatch.toUpperCase())) {

                // A matching row is expected to have at least three columns.
                interfaces.add(new InterfaceInfo(parts[0], parts[1], parts[2]));
            }
        }
    }


    boolean hasUpInterface() {

        boolean oneUp = false;

        for (InterfaceInfo interfaceInfo : interfaces) {

            log.logInfo(TAG, String.format("Interface %s state: %s", interfaceInfo.getName(), interfaceInfo.getState()));

            // The result is that of the last interface examined: true at the first UP one, false
            // if none is UP or the list is empty.
            oneUp = "UP".equals(interfaceInfo.getState().toUpperCase());

            if (oneUp) {
                break;
            }
        }

        return oneUp;
    }

    boolean hasIpAddress() {

        boolean hasIp = false;

        for (InterfaceInfo interfaceInfo : interfaces) {

            log.logInfo(TAG, String.format("Interface %s IP Address: %s", interfaceInfo.getName(), interfaceInfo.getIpAddress()));

            hasIp = !"0.0.0.0".equals(interfaceInfo.getIpAddress());

            if (hasIp) {
                break;
            }
        }

        return hasIp;
    }

    List<String> getInterfaceNames() {

        List<String> interfaceNames = new ArrayList<>();

        for (InterfaceInfo interfaceInfo : interfaces) {

            interfaceNames.add(interfaceInfo.getName());
        }

        return interfaceNames;
    }

    boolean hasInterfaces() {

        return interfaces.size() > 0;
    }

    int size() {

        return interfaces.size();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to size()-1, so callers check size first.
     */
    String getState(int index) {

        return interfaces.get(index).getState();
    }

    private class InterfaceInfo {

        private final String name;

        private final String state;

        private final String ipAddress;

        InterfaceInfo(String name, String state, String ipAddress) {

            this.name = name;

            this.state = state;

            this.ipAddress = ipAddress;
        }

        String getName() {

            return name;
        }

        public String getState() {

            return state;
        }

        String getIpAddress() {

            // Returns the part before the first slash, or the whole value when there is none.
            return ipAddress.split("/")[0];
        }
    }
}
