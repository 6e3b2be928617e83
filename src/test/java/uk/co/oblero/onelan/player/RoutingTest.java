/*
 * Checks which screen LayoutActivity's launch ends on for a given device state. Each test
 * certifies the device before the App starts, then launches through a Device whose stack follows
 * the activities each start leads to.
 */
package uk.co.oblero.onelan.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.screenoff.ScreenOffAdmin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.UserInterface.Wizards.ManufacturingWizardActivity;
import uk.co.oblero.onelan.player.UserInterface.Wizards.UserSetupWizardActivity;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/** LayoutActivity's routing (WizardStartupRouter) by the device's state. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RoutingTest {
    private final Device device = new Device();

    @Test
    public void aDeviceInManufactureStartsInTheManufacturingWizard() throws Exception {
        Device.certify();
        Application app = Device.app();
        // The broadcast is limited to the app's own package; follow() then idles the main looper
        // and starts whichever activity the receiver asked for.
        app.sendBroadcast(new Intent("uk.co.oblero.onelan.MANUFACTURE").setPackage(app.getPackageName()));
        assertEquals(ManufacturingWizardActivity.class, device.follow().getClass());
        // A later launcher start must still end in the manufacturing wizard, so the manufacture
        // state persists past the broadcast.
        assertEquals(ManufacturingWizardActivity.class, device.launch().getClass());
    }

    @Test
    public void setupCompleteGoesToPlaybackOnceDeviceAdminOrTheVersionMarkerIsThere() throws Exception {
        Device.certify();
        Application app = Device.app();
        // Setup is marked complete, but with no active device admin the launch still routes back
        // to the user setup wizard.
        SettingsService.markUserSetupComplete(app);
        assertEquals(UserSetupWizardActivity.class, device.launch().getClass());
        // The user grants device admin: playback is decided (no channel yet: the landing screen) and the marker kept.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, ScreenOffAdmin.class);
        // The shadow's setActiveAdmin makes the admin active without the request screen Android
        // would show.
        shadowOf(dpm).setActiveAdmin(admin);
        assertEquals(LandingActivity.class, device.launch().getClass());
        dpm.removeActiveAdmin(admin);
        // After the admin is removed, launching still reaches the landing screen, so this route no
        // longer needs an active admin.
        assertEquals(LandingActivity.class, device.launch().getClass());
    }
}
