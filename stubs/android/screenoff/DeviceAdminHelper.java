// Stand-in for the vendor screen-off and device-admin helper (android.screenoff.DeviceAdminHelper), over Android's
// DevicePolicyManager with ScreenOffAdmin as the admin component. Screen off is DevicePolicyManager.lockNow();
// screen on is a short wake lock that wakes the screen (ACQUIRE_CAUSES_WAKEUP).
package android.screenoff;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class DeviceAdminHelper {

    private static final long WAKE_MILLIS = 5000;

    public static boolean isAdminActive(Context context) {
        return ScreenOffAdmin.isAdminActive(context);
    }

    public static boolean isDeviceAdminActive(Context context) {
        return ScreenOffAdmin.isAdminActive(context);
    }

    public static boolean isDeviceAdmin(Context context) {
        return ScreenOffAdmin.isAdminActive(context);
    }

    public static void requestDeviceAdmin(Activity activity) {
        ScreenOffAdmin.requestAdmin(activity);
    }

    /** Closes the "add device admin" screen if this activity opened one. */
    public static void disableDeviceAdminPrompt(Activity activity) {
        activity.finishActivity(ScreenOffAdmin.REQUEST_ADMIN);
    }

    /** A secure lock (PIN, pattern, password) would keep the screen locked after unlockScreen, so it must be cleared. */
    public static boolean needsLockClear(Activity activity) {
        return ((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    /** Screen off. */
    public static void lockScreen(Context context) {
        ScreenOffAdmin.policyManager(context).lockNow();
    }

    /** Screen on. */
    @SuppressWarnings("deprecation")
    public static void unlockScreen(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "DeviceAdminHelper:screenOn").acquire(WAKE_MILLIS);
    }

    public static void deactivateDeviceAdmin(Context context) {
        if (ScreenOffAdmin.isAdminActive(context)) {
            ScreenOffAdmin.policyManager(context).removeActiveAdmin(ScreenOffAdmin.component(context));
        }
    }
}
