/*
 * Turns off this app's device-admin status when the matching custom broadcast action arrives; any
 * other action is ignored.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.screenoff.DeviceAdminHelper;

public class DisableDeviceAdminReceiver extends BroadcastReceiver {

    private static final String ACTION_DISABLE_DEVICE_ADMIN = "uk.co.oblero.onelan.DEACTIVATE_DEVICE_ADMIN";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Calling equals on the constant means an intent with no action simply fails the check.
        if(ACTION_DISABLE_DEVICE_ADMIN.equals(intent.getAction())){
            DeviceAdminHelper.deactivateDeviceAdmin(context);
        }
    }
}
