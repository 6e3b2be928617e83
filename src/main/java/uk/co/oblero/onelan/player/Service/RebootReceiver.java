/*
 * Logs the attempt and then reboots the device at once through the reboot scheduler whenever any
 * broadcast reaches it; the action is not checked.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        PlayerLogger.getInstance().logInfo("RebootJob", "Received intent! Attempting to reboot!");
        RebootScheduler.getInstance().rebootNow();
    }
}
