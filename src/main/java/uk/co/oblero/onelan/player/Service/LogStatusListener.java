/*
 * Logs each status message at a level chosen by its connection state and then passes the status on
 * to StatusHelper, tagged with the channel category. CONNECTED goes to info, UNKNOWN to debug and
 * ERROR to error; other states are only posted, not logged.
 */
package uk.co.oblero.onelan.player.Service;

import uk.co.oblero.onelan.player.model.ChannelStatus.ChannelState;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class LogStatusListener implements StatusListener {
    private final LogCategory channelType;
    private final PlayerLogger logger = PlayerLogger.getInstance();

    public LogStatusListener(LogCategory channelType) {
        this.channelType = channelType;
    }

    @Override
    public void onReportMessage(String message) {
        logger.logDebug(channelType.toString(), message);

    }

    @Override
    public void onUpdateMessage(String message) {
        logger.logInfo(channelType.toString(), message);

    }

    @Override
    public void onError(String message) {
        logger.logError(channelType.toString(), message);

    }

    @Override
    public void onChannelStatus(ConnectionState connectionState, ChannelState channelState, String name) {

        // Logging happens through the three message methods, so their levels decide how each state
        // is recorded.
        switch (connectionState) {
            case CONNECTED:
                onUpdateMessage(name);
                break;
            case UNKNOWN:
                onReportMessage(name);
                break;
            case ERROR:
                onError(name);
                break;
            default:
                break;

        }
        // then update observers
        StatusHelper.getInstance().postStatus(channelType, connectionState, channelState, name);
    }

}
