package uk.co.oblero.onelan.player.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.NtpService;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.UserInterface.Settings.PlayerSettingsActivity;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/** The player settings worked row by row: each value stored with its summary, Done applying them, Back undoing them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlayerSettingsTest {
    private final Device device = new Device();

    private static String action(Application app) {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    @Test
    public void eachRowStoresAndShowsDoneAppliesBackRestores() throws Exception {
        Device.newProcess();
        Device.certify();
        Application app = Device.app();
        SettingsService.setPreferenceString(app, SettingsService.ACCESS_CODE, "2468");
        // Another launcher is the home screen and the player is no device administrator yet.
        ComponentName other = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, home);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Opened and left with Back, nothing changed: the page settings stay on.
        device.open(PlayerSettingsActivity.class.getName()).onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(SettingsService.getPreferenceBoolean(app, "enableJavaScriptAPI", true));
        assertTrue(SettingsService.getPreferenceBoolean(app, "allowUniversalAccessFromFileURLs", true));
        // Only the tap mode changed (a corner from the list): Back puts it back.
        PreferenceActivity tap = (PreferenceActivity) device.open(PlayerSettingsActivity.class.getName());
        AlertDialog d = (AlertDialog) Screen.tap(tap, "restrictTapMode");
        d.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TOPRIGHT", SettingsService.getSetting(app, "restrictTapMode"));
        tap.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("NONE", SettingsService.getSetting(app, "restrictTapMode"));

        PreferenceActivity a = (PreferenceActivity) device.open(PlayerSettingsActivity.class.getName());
        // Orientation: OK keeps the choice, Cancel drops it.
        d = (AlertDialog) Screen.tap(a, "screenOrientation");
        ((RadioButton) d.findViewById(R.id.radioOrientationLandscape)).setChecked(true);
        Screen.press(d, AlertDialog.BUTTON_POSITIVE);
        d = (AlertDialog) Screen.tap(a, "screenOrientation");
        ((RadioButton) d.findViewById(R.id.radioOrientationPortrait)).setChecked(true);
        Screen.press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("LANDSCAPE", SettingsService.getSetting(app, "screenOrientation"));
        assertEquals("Landscape", Screen.summary(a, "screenOrientation"));
        // Tap mode: a corner from the list.
        d = (AlertDialog) Screen.tap(a, "restrictTapMode");
        d.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TOPRIGHT", SettingsService.getSetting(app, "restrictTapMode"));
        assertEquals("Tap trigger is restricted to the top right hand corner", Screen.summary(a, "restrictTapMode"));
        // NTP on, with its host.
        Screen.tap(a, "nativeNtp.enable");
        Screen.type(a, "nativeNtp.url", "127.0.0.1");
        assertEquals("Player software NTP is enabled", Screen.summary(a, "nativeNtp.enable"));
        assertEquals("NTP host: 127.0.0.1", Screen.summary(a, "nativeNtp.url"));
        // DHCP connection URL: a malformed one is said to be so, a good one shown.
        Screen.type(a, "dhcpConnection.url", "http://bad host/");
        Screen.await(() -> Screen.summary(a, "dhcpConnection.url").startsWith("DHCP Connection URL is not valid (malformed URL)"));
        Screen.type(a, "dhcpConnection.url", "http://127.0.0.1/");
        Screen.await(() -> "DHCP Connection URL: http://127.0.0.1/".equals(Screen.summary(a, "dhcpConnection.url")));
        // Reboot at 1 am off, then on again.
        Screen.tap(a, "reboot1am");
        assertEquals("This device will not automatically reboot", Screen.summary(a, "reboot1am"));
        Screen.tap(a, "reboot1am");
        assertTrue(Screen.summary(a, "reboot1am"), Screen.summary(a, "reboot1am").startsWith("This device will reboot at 1am on "));
        // Volume: the row opens the system volume panel and follows the level.
        Screen.tap(a, "volume");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        Screen.await(() -> "Volume is 100%".equals(Screen.summary(a, "volume")));
        // Time zone, home screen and device admin rows open Android's screens for them.
        Screen.tap(a, "timezone");
        assertEquals(Settings.ACTION_DATE_SETTINGS, action(app));
        Screen.tap(a, "homeScreen");
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        Screen.tap(a, "deviceAdminDisabled");
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, action(app));

        // Back (the key) puts back what the screen opened with.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("AUTOMATIC", SettingsService.getSetting(app, "screenOrientation"));
        assertEquals("NONE", SettingsService.getSetting(app, "restrictTapMode"));
        assertFalse(SettingsService.getPreferenceBoolean(app, "nativeNtp.enable", false));
        assertEquals("", SettingsService.getSetting(app, "dhcpConnection.url"));

        // Opened again: Done applies the orientation to the display and restarts NTP with its new settings.
        PreferenceActivity b = (PreferenceActivity) device.open(PlayerSettingsActivity.class.getName());
        d = (AlertDialog) Screen.tap(b, "screenOrientation");
        ((RadioButton) d.findViewById(R.id.radioOrientationLandscape)).setChecked(true);
        Screen.press(d, AlertDialog.BUTTON_POSITIVE);
        Screen.tap(b, "nativeNtp.enable");
        Screen.type(b, "nativeNtp.url", "127.0.0.1");
        assertEquals(Boolean.FALSE, NtpService.getInstance().getSyncResult().getObject());
        // Done: the button the screen adds below its rows.
        ListView list = b.getListView();
        ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
        assertTrue(b.isFinishing());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Surface.ROTATION_90, Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION));
        Result<Boolean> ntp = NtpService.getInstance().getSyncResult();
        assertTrue(ntp == null || !ntp.isSuccess() || ntp.getObject());
    }

}
