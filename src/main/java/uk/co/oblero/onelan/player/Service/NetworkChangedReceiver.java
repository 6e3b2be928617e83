/*
 * Each time a broadcast arrives, logs the name of the current network state through the shared
 * player logger under the NetworkInformation tag.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class NetworkChangedReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkInformation";
    private static final PlayerLogger logger = PlayerLogger.getInstance();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The intent's action isn't checked, so every broadcast delivered here produces one log
        // line.
        logNetworkInfo(context);
    }

    private void logNetworkInfo(final Context context) {
        final ChannelStatus channelStatus = PlayerConfig.getNetworkState(context);

        logger.logInfo(TAG, channelStatus.getName());
    }

}
