// Stand-in for the vendor screen-off helper's device-admin receiver (android.screenoff.ScreenOffAdmin), the admin
// component the manifest declares with @xml/device_admin; its static members ask Android's DevicePolicyManager.
package android.screenoff;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ScreenOffAdmin extends DeviceAdminReceiver {

    static final int REQUEST_ADMIN = 0x5c0f;

    static ComponentName component(Context context) {
        return new ComponentName(context, ScreenOffAdmin.class);
    }

    static DevicePolicyManager policyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isAdminActive(Context context) {
        return policyManager(context).isAdminActive(component(context));
    }

    /** Opens the system "add device admin" screen for this component. */
    public static void requestAdmin(Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(activity));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Lets the player turn the screen off and on by schedule.");
        activity.startActivityForResult(intent, REQUEST_ADMIN);
    }
}
