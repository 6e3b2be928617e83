/*
 * Follows the manufacturing wizard as the factory uses it. A package-scoped MANUFACTURE broadcast
 * opens it, and its first step fails without a licence. The listeners for the licensed steps are
 * then clicked directly to check the intents they start. Five taps on the page copy the branding
 * and factory options files from the stick, first reporting what is missing and then copying both.
 * Loading the stick's factory preferences ends manufacturing, and a local IS_LICENSED broadcast
 * closes the wizard; page reads the first text of the foreground page throughout.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.preferences.PreferenceFileLoader;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/** The manufacturing wizard as the factory works it: its steps, the five-tap copy from a USB stick, its completion. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ManufacturingWizardTest {
    private final Device device = new Device();

    /**
     * Reads from whichever activity is in the foreground, so it keeps working as the wizard's
     * steps change.
     */
    private String page() {
        return Device.texts(device.foreground().findViewById(R.id.webViewWizardDescription)).get(0);
    }

    @Test
    public void stepsCopyFromUsbOnFiveTapsAndCompletion() throws Exception {
        Device.newProcess();
        File stick = Device.usbStorage();
        Application app = Device.app();
        // Setting the package limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent("uk.co.oblero.onelan.MANUFACTURE").setPackage(app.getPackageName()));
        // The broadcast leads to the wizard, which follow returns.
        Activity wizard = device.follow();
        assertTrue(wizard instanceof ManufacturingWizardActivity);
        assertTrue(page(), page().startsWith("Manufacturing Prepare this robolectric robolectric as Robolectric Player"));
        assertTrue(SettingsService.isManufacturing(app));
        // Next: without a licence the device cannot be prepared.
        wizard.findViewById(R.id.btnNextWizardStep).performClick();
        assertTrue(page(), page().startsWith("Manufacturing failed"));
        // The failed step hides Next, so the licensed steps cannot be reached by clicking through.
        assertEquals(View.GONE, wizard.findViewById(R.id.btnNextWizardStep).getVisibility());
        // The licensed steps' buttons open the home chooser, the device-admin request and the screen-lock settings.
        ManufacturingWizardActivity w = (ManufacturingWizardActivity) wizard;
        View button = wizard.findViewById(R.id.btnNextWizardStep);
        // Each listener is built for the wizard and clicked with any view; each one's intent is
        // taken off the started-activity queue before the next.
        ManufacturingLauncherChooseClickListener.create(w).onClick(button);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ManufacturingDeviceAdminClickListener.create(w).onClick(button);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());
        ManufacturingSetPasswordClickListener.create(w).onClick(button);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
        View page = wizard.findViewById(R.id.webViewWizardDescription);
        // The stick is plugged in, still empty: five taps copy nothing and say what is missing.
        Device.mountUsb();
        // The stick is mounted but empty, so each missing file is reported in a toast naming its
        // full path on the stick.
        device.taps(page, 5);
        assertTrue(ShadowToast.showedToast("Branding file not found on USB stick: " + new File(stick, "branding_models.xml")));
        assertTrue(ShadowToast.showedToast("Licensing file not found on USB stick: " + new File(stick, "factory_install_options.xml")));
        // With the branding and factory options files on the stick, five taps copy both into PlayerSettings.
        String models = new String(Files.readAllBytes(SettingsService.getSettingsFile().toPath())).replace("Robolectric Player", "Stick Player");
        Files.write(new File(stick, "branding_models.xml").toPath(), models.getBytes());
        Files.write(new File(stick, "factory_install_options.xml").toPath(), "<options server=\"127.0.0.1\"/>".getBytes());
        // With both files on the stick, the same five taps copy the branding file over the
        // settings file and the options file to the licensing file.
        device.taps(page, 5);
        assertEquals(models, new String(Files.readAllBytes(SettingsService.getSettingsFile().toPath())));
        assertEquals("<options server=\"127.0.0.1\"/>", new String(Files.readAllBytes(LicenseManager.getFactoryOptionsFile().toPath())));
        assertTrue(ShadowToast.showedToast("Copied Factory License file to local PlayerSettings"));
        // Completion (licensed and rooted) loads the factory preferences and leaves manufacturing.
        File prefs = new File(stick, "PlayerSettings/factory/uk.co.oblero.onelan.player_preferences.xml");
        prefs.getParentFile().mkdirs();
        // Holds one boolean, one int and one string preference, so the loader is checked for all
        // three types.
        Files.write(prefs.toPath(), ("<map><boolean name=\"device.networkNeeded\" value=\"true\" /><int name=\"report.interval.seconds\""
                + " value=\"600\" /><string name=\"nativeNtp.url\">127.0.0.1</string></map>").getBytes());
        PreferenceFileLoader.loadExternalPreferences(wizard);
        assertTrue(SettingsService.isNetworkNeeded(app));
        // The int 600 is stored as an int under report.interval.seconds.
        assertEquals(600, PreferenceManager.getDefaultSharedPreferences(app).getInt("report.interval.seconds", 0));
        assertEquals("127.0.0.1", SettingsService.getSetting(app, "nativeNtp.url"));
        // Loading the factory preferences ends manufacturing mode.
        assertFalse(SettingsService.isManufacturing(app));
        // The licence loaded from the stick is announced locally: the wizard closes.
        assertFalse(wizard.isFinishing());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("uk.co.oblero.onelan.player.Service.IS_LICENSED"));
        device.follow();
        assertTrue(wizard.isFinishing());
    }
}
