/*
 * Builds a used player, runs a single factory reset and checks what survives it. The setup adds
 * user preferences, a finished-setup mark, a downloaded file and an error report status. It also
 * places the factory channel and the factory preferences under PlayerSettings/factory, where the
 * reset reads them. After resetPreferences the test checks the preferences, the files, the active
 * channel, the status and two log lines.
 */
package uk.co.oblero.onelan.player.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.PlayerResetter;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.Service.preferences.PreferenceFileLoader;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/**
 * The factory reset (PlayerResetter, behind the licensed reset code) clears the settings and the app's files,
 * puts the factory channel in place and imports the factory preferences file, here one cut short: the entries read
 * before the fault are kept.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FactoryResetTest {
    @Test
    public void settingsAndFilesGoBackToTheFactorys() throws Exception {
        Device.newProcess();
        Device.certify();
        Context app = Device.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both keys are user settings; subscribe.enable is checked after the reset with a default
        // of true.
        prefs.edit().putString("accessCode", "2468").putBoolean("subscribe.enable", true).commit();
        SettingsService.markUserSetupComplete(app);
        File saved = new File(app.getExternalFilesDir(null), "downloads/clip.mp4");
        // A file under the app's external files directory, which the reset must delete.
        FileUtils.writeStringToFile(saved, "clip", "UTF-8");
        // An error status set now must be back to the waiting message after the reset.
        StatusHelper.getInstance().setReportStatus(ChannelStatus.ConnectionState.ERROR, "Report failed");
        File factory = new File(Device.storage(), "PlayerSettings/factory");
        // The factory channel's control file, which the reset copies into the active channel
        // directory.
        FileUtils.writeStringToFile(new File(factory, "channel/control/channel_control.xml"), "<channel name=\"Factory\"/>", "UTF-8");
        // The file stops inside report.enable's value attribute, so parsing fails there, after the
        // string and the int have been read.
        FileUtils.writeStringToFile(new File(factory, "uk.co.oblero.onelan.player_preferences.xml"), "<map><string name=\"nativeNtp.url\">127.0.0.1"
                + "</string><int name=\"report.interval.seconds\" value=\"600\" /><boolean name=\"report.enable\" value=\"tr", "UTF-8");

        PlayerResetter.resetPreferences(app);

        assertFalse(prefs.contains("accessCode"));
        assertFalse(SettingsService.isUserSetupComplete(app));
        assertFalse(SettingsService.isManufacturing(app));
        assertFalse(saved.exists());
        assertEquals("<channel name=\"Factory\"/>", FileUtils.readFileToString(
                new File(ChannelService.getInstance().getActiveDir(), "control/channel_control.xml"), "UTF-8"));
        // With a default of true, this passes only if the reset stored an explicit false, not if
        // it merely removed the key.
        assertFalse(prefs.getBoolean("subscribe.enable", true));
        assertEquals("127.0.0.1", prefs.getString("nativeNtp.url", null));
        assertEquals(600, prefs.getInt("report.interval.seconds", 0));
        // The boolean cut off by the fault is never applied.
        assertFalse(prefs.contains("report.enable"));
        assertEquals("Obtaining status.  Please wait...", StatusHelper.getInstance().getReportStatus().getName());
        // The parser's exception is logged under UI, and the reset carries on.
        assertTrue(Host.log(PreferenceFileLoader.class, "UI").contains("[ERROR] {UI} Failed to read from preference file: org.xmlpull.v1.XmlPullParserException"));
        // The success line is the last PLAYER entry, so nothing logged in that category after the
        // fault ends the reset differently.
        assertTrue(Host.log(PlayerResetter.class, "PLAYER").endsWith("[INFO] {PLAYER} Successfully reset Player preferences"));
    }
}
