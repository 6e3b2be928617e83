package uk.co.oblero.onelan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.UserInterface.Wizards.ManufacturingWizardActivity;
import uk.co.oblero.onelan.player.UserInterface.Wizards.UserSetupWizardActivity;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/** The start on a fresh install: App from the manifest, LayoutActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    @Test
    public void freshInstallOnAnUncertifiedDeviceShowsTheNotCertifiedPage() throws Exception {
        // A fresh process: the certified answer is cached per process, and tests share one.
        Field cached = ManufacturingWizardActivity.class.getDeclaredField("isCertifiedCached");
        cached.setAccessible(true);
        cached.setBoolean(null, false);
        assertTrue(Device.app() instanceof App);
        Activity shown = new Device().launch();
        assertEquals(UserSetupWizardActivity.class, shown.getClass());
        assertTrue(String.join(" ", Device.texts(shown.getWindow().getDecorView())).contains("is not certified"));
        assertEquals(View.GONE, shown.findViewById(R.id.btnNextWizardStep).getVisibility());
        // App.onCreate ran to its end: its last log line reaches the player log (flushed once a second).
        for (int i = 0; i < 100 && !String.join("\n", PlayerLogger.getInstance().readEntries("PlayerInit")).contains("Player started"); i++) Thread.sleep(100);
        assertTrue(String.join("\n", PlayerLogger.getInstance().readEntries("PlayerInit")).contains("Player started"));
        // The licence files were searched for on the device's storage, and none was found. LicenseManager keeps the
        // logger of the first App this process made.
        Field log = LicenseManager.class.getDeclaredField("log");
        log.setAccessible(true);
        String licensing = "";
        for (int i = 0; i < 30 && !licensing.contains("No license files where found!"); i++, Thread.sleep(100)) {
            licensing = String.join("\n", ((PlayerLogger) log.get(null)).readEntries("LICENSING"));
        }
        assertTrue(licensing, licensing.contains("No license files where found!") && !licensing.contains("not mounted"));
    }

    @Test
    public void withALocalBrandingModelsFileTheWizardShowsItsLandingStep() throws Exception {
        Device.certify();
        Activity shown = new Device().launch();
        assertEquals(UserSetupWizardActivity.class, shown.getClass());
        assertTrue(String.join(" ", Device.texts(shown.getWindow().getDecorView())).contains("Welcome Android Player 2.1.13.182761 on Robolectric Player"));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btnNextWizardStep).getVisibility());
    }
}
