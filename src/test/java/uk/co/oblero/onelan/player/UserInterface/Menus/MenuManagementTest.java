/*
 * Walks the management menu end to end. Opening it without the access code restarts the player;
 * reaching it through the landing screen's access code dialog shows it. The test then checks its
 * header rows, its check-now buttons, Install now with an updater package present, and where each
 * button leads. button searches the view tree depth first for an exact label, and opens clicks the
 * match and reads the resulting intent from the application's shadow. await keeps the device
 * running until a screen condition holds.
 */
package uk.co.oblero.onelan.player.UserInterface.Menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.AccessCodeDialog;
import uk.co.oblero.onelan.player.UserInterface.Settings.PlayerSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.ReportSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.ScheduleActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.SoftwareUpdateActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.SubscribeSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.UpdateMediaActivity;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;

/** The management menu reached with the access code: its rows, its check-now buttons and where each button leads. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MenuManagementTest {
    /**
     * Shared by the test and await, which keeps running this device's work through it.
     */
    private final Device device = new Device();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the button with this text; returns the screen (class name) or action it asked for. */
    private static String opens(View v, String label) {
        button(v, label).performClick();
        // Robolectric hands started intents back oldest first and removes each one it returns, so
        // this is the click's own intent only if no earlier start is still queued.
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        // Explicit intents yield the target class; implicit ones, such as the Wi-Fi settings,
        // yield their action.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    /**
     * Depth-first, in child order, comparing the label exactly; returns the first match or null,
     * and opens then fails on the null.
     */
    private static View button(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) return b;
        }
        return null;
    }

    /** Lets the player work (its services on their threads) until the condition holds, at most 20 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms device time plus a 100 ms sleep; the check is repeated at
        // 207 so that a timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            device.run(100);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void rowsCheckNowAndNavigation() throws Exception {
        Device.newProcess();
        Device.certify();
        Application app = Device.app();
        // With an access code stored, the landing screen's dialog at 225 has a code to check
        // against.
        SettingsService.setPreferenceString(app, SettingsService.ACCESS_CODE, "2468");
        SettingsService.setPreferenceString(app, SettingsService.UPDATE_MODE, "CHECK_ONLY");
        // Opened without the access code, the menu restarts the player instead.
        device.open(MenuManagementActivity.class.getName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Left and come back to meanwhile, it pauses without having registered its receivers.
        device.comeBack();
        // Clearing the record means the check at 230 sees only kills that happen after this point.
        ShadowProcess.clearKilledProcesses();
        Activity landing = device.open(LandingActivity.class.getName());
        ((ViewGroup) landing.findViewById(R.id.resumeButton).getParent()).getChildAt(2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.accessCode)).setText("2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the device for 1500 ms and takes the activity it returns; a matching code leads to
        // the menu.
        Activity menu = device.run(1500);
        assertTrue(menu instanceof MenuManagementActivity);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        View screen = menu.getWindow().getDecorView();
        // The first four texts on screen form the header: the release label, serial number,
        // version and licence state.
        assertEquals("[PRE-RELEASE, Serial number: Not licensed, Software version: " + DeviceInfo.playerVersion() + ", This device is not licensed.]",
                Device.texts(screen).subList(0, 4).toString());
        assertTrue(text(menu, R.id.networkText), text(menu, R.id.networkText).startsWith("Connected to"));
        assertEquals("Device administrator is not set", text(menu, R.id.playerText));

        // Check now: the update service runs its check (no update URL yet); the channel service's licence check keeps
        // it from starting.
        menu.findViewById(R.id.updateCheckNow).performClick();
        assertEquals(app.getString(R.string.updateCheckNow), ShadowToast.getTextOfLatestToast());
        await(() -> text(menu, R.id.updateText).endsWith("configuration is invalid. Please specify a valid Update URL"));
        // The subscription row's text is captured so the check at 246 can show that the check-now
        // click changed nothing.
        String channel = text(menu, R.id.subscribeText);
        menu.findViewById(R.id.subscribeCheckNow).performClick();
        assertEquals(app.getString(R.string.channelCheckNow), ShadowToast.getTextOfLatestToast());
        device.run(2000);
        assertEquals(channel, text(menu, R.id.subscribeText));
        // The task stays not due because the licence check stops the channel service from
        // starting.
        assertFalse(ChannelService.getInstance().isTaskDue());
        // Install now, with the update app installed: it fetches the update information from the configured server (none).
        PackageInfo updater = new PackageInfo();
        // Registering a package under this name is what makes Install now go to the update server.
        updater.packageName = "uk.co.oblero.onelan.updateservice";
        shadowOf(app.getPackageManager()).installPackage(updater);
        // A loopback URL, so the download fails and the error row at 254 shows this exact URL.
        SettingsService.setPreferenceString(app, SettingsService.UPDATE_URL, "http://127.0.0.1:9/updates/");
        button(screen, "Install now").performClick();
        await(() -> text(menu, R.id.updateText).startsWith("Unable to download Software Update URL: http://127.0.0.1:9/updates/"));

        // Each button opens its screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opens(screen, "Network"));
        // These two buttons are looked up inside their own layouts, with labels from string
        // resources, so a label matching elsewhere on screen cannot be picked.
        assertEquals(SubscribeSettingsActivity.class.getName(), opens(menu.findViewById(R.id.channelLayout), app.getString(R.string.btnSubscribe)));
        assertEquals(UpdateMediaActivity.class.getName(), opens(menu.findViewById(R.id.channelStandalone), app.getString(R.string.title_activity_update_media)));
        assertEquals(SoftwareUpdateActivity.class.getName(), opens(screen, "Software update"));
        assertEquals(ReportSettingsActivity.class.getName(), opens(screen, "Reporting"));
        assertEquals(PlayerSettingsActivity.class.getName(), opens(screen, "Player"));
        assertEquals(ScheduleActivity.class.getName(), opens(screen, "Schedule"));
        assertEquals(MenuSupportAndMaintActivity.class.getName(), opens(screen, "Support and maintenance"));
        // Back: the landing screen, and the grant is used up.
        assertEquals(LandingActivity.class.getName(), opens(screen, "Back"));
        // Leaving through Back clears the grant, so the next entry asks for the code again.
        assertFalse(AccessCodeDialog.isAccessGranted());
    }
}
