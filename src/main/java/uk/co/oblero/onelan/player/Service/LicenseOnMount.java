/*
 * On a storage-mount broadcast, tries to load the default licenses if none are active. When that
 * load makes the player licensed, it tells in-process listeners through a local broadcast.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class LicenseOnMount extends BroadcastReceiver {

    public static final String ACTION_IS_LICENSED = "uk.co.oblero.onelan.player.Service.IS_LICENSED";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        PlayerLogger.getInstance().logDebug("LicenseOnMount", "SD Mounted, loading all licenses.");
        // An already licensed player skips reloading, so repeated mounts do nothing.
        if (!LicenseManager.getInstance().isLicensed()) {
            LicenseManager.getInstance().loadDefaultLicenses();

            // The broadcast fires only on the change from unlicensed to licensed; a load that
            // finds nothing sends nothing.
            if (LicenseManager.getInstance().isLicensed()) {
                final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                manager.sendBroadcast(new Intent(ACTION_IS_LICENSED));
            }
        }
    }
}
