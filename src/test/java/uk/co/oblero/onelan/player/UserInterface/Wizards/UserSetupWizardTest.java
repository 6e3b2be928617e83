package uk.co.oblero.onelan.player.UserInterface.Wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.screenoff.ScreenOffAdmin;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.LayoutActivity;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.UserInterface.SetAccessCodeActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.SubscribeSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.UpdateMediaActivity;
import uk.co.oblero.onelan.player.upgradedb.UpgradeDao;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/** The user setup wizard walked step by step with its one button, as a user sets a new player up. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserSetupWizardTest {
    private final Device device = new Device();

    private String page() {
        return Device.texts(device.foreground().findViewById(R.id.webViewWizardDescription)).get(0);
    }

    private Intent next() {
        device.foreground().findViewById(R.id.btnNextWizardStep).performClick();
        return shadowOf(Device.app()).peekNextStartedActivity();
    }

    @Test
    public void eachStepsButtonDoesItsStepUntilPlaybackIsDecided() throws Exception {
        Device.newProcess();
        Device.certify();
        Application app = Device.app();
        UserSetupWizardActivity.showLandingPage = true;
        // Left by manufacturing: another launcher is the home screen, and the factory settings ask for a network; none yet.
        PackageManager pm = app.getPackageManager();
        ComponentName other = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(other);
        shadowOf(pm).addIntentFilterForActivity(other, home);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsService.IS_NETWORK_NEEDED, true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertTrue(device.launch() instanceof UserSetupWizardActivity);
        assertTrue(page(), page().startsWith("Welcome Android Player"));
        next();
        assertTrue(page(), page().startsWith("Home screen"));
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        // In the chooser the user picks Android Player, Always: home starts the player again, which goes on.
        ComponentName player = new ComponentName(app, LayoutActivity.class);
        pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] {other, player}, player);
        device.follow();
        assertTrue(page(), page().startsWith("Network"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.comeBack();
        assertTrue(page(), page().startsWith("Access code"));
        // Five taps before any code is set: no dialog, the message says why.
        device.taps(device.foreground().findViewById(R.id.webViewWizardDescription), 5);
        assertEquals(app.getString(R.string.noAccessCodeMessageSet), ShadowToast.getTextOfLatestToast());
        next();
        Activity set = device.follow();
        assertTrue(set instanceof SetAccessCodeActivity);
        ((EditText) set.findViewById(R.id.accessCode)).setText("2468");
        ((EditText) set.findViewById(R.id.confirmAccessCode)).setText("2468");
        set.findViewById(R.id.nextButton).performClick();
        assertTrue(device.follow() instanceof UserSetupWizardActivity);
        assertTrue(page(), page().startsWith("Device administrator"));
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, next().getAction());
        // The user activates the player as device administrator in Android's screen and comes back.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, ScreenOffAdmin.class));
        device.comeBack();
        // Without a channel licence the channel steps are not offered: setup is complete.
        assertTrue(page(), page().startsWith("Setup complete"));
        assertTrue(SettingsService.isUserSetupComplete(app));
        assertFalse(SettingsService.isNetworkNeeded(app));
        assertTrue(new UpgradeDao().hasVersion("2.1.13.182761"));
        // Five taps now open the access code dialog.
        device.taps(device.foreground().findViewById(R.id.webViewWizardDescription), 5);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Complete: playback is decided; with no channel yet that is the landing screen.
        next();
        assertTrue(device.follow() instanceof LandingActivity);
        // The channel steps' buttons (shown with a channel licence) open the channel settings and the media upload.
        UserSetupWizardActivity wizard = (UserSetupWizardActivity) device.stack.get(device.stack.size() - 2).get();
        RetryButtonClickListener.create(wizard).onClick(wizard.findViewById(R.id.btnNextWizardStep));
        assertEquals(SubscribeSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ConfirmButtonClickListener.create(wizard).onClick(wizard.findViewById(R.id.btnNextWizardStep));
        assertEquals(UpdateMediaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
