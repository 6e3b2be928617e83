/*
 * Holds one channel's status: a connection state, a name and a creation timestamp that are fixed,
 * plus a channel state that can be changed later. getStatusDescription turns the name and
 * timestamp into a readable sentence.
 */
package uk.co.oblero.onelan.player.model;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChannelStatus {
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private final ConnectionState connection;
    private final String name;
    private final Instant lastUpdate;
    private ChannelState state;

    public ChannelState getState() {
        return state;
    }

    public void setState(ChannelState state) {
        this.state = state;
    }

    public enum ConnectionState {
        UNKNOWN,
        ERROR,
        CONNECTED
    }

    public enum ChannelState {
        WAITING,
        PROCESSING,
        ACTIVATING,
        ACTIVATED,
        PLAYING,
        ERROR,
        DISABLED;
    }

    public ChannelStatus(ConnectionState connection, String name) {
        this.connection = connection;
        this.name = name;
        // The timestamp is taken once here, and setState does not refresh it, so the description
        // always reports when this object was built.
        this.lastUpdate = new Instant();
    }

    public ConnectionState getConnection() {
        return connection;
    }

    public String getName() {
        return name;
    }

    public String getStatusDescription() {
        // name must be non-null because it is trimmed. A period is added only if missing, so "
        // Ready" becomes "Ready." before the local-time stamp is appended.
        String statusDescription = name.trim();
        if (!statusDescription.endsWith(".")) {
            statusDescription += ".";
        }
        statusDescription += "  Last status update at " + lastUpdate.toDateTime().toString(dateTimeFormatter) + ".";
        return statusDescription;
    }
}
