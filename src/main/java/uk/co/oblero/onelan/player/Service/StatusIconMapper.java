/*
 * Maps a connection state to a status icon drawable: CONNECTED to good, ERROR to bad, and UNKNOWN
 * or any other state to question.
 */
package uk.co.oblero.onelan.player.Service;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;

public class StatusIconMapper {
    public static int iconFor(ConnectionState connectionState) {
        int iconRes;
        // A null state throws NullPointerException here.
        switch(connectionState) {
            case CONNECTED:
                iconRes = R.drawable.good;
                break;
            case ERROR:
                iconRes = R.drawable.bad;
                break;
            case UNKNOWN:
            default:
                iconRes = R.drawable.question;
                break;
        }

        return iconRes;
    }
}
