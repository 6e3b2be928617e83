/*
 * Takes one access code through its whole life. It is set and validated on its own screen, then
 * used to unlock the landing screen from the wizard's taps and the menu from the landing screen.
 * It is then changed through the player settings dialog, and finally the reset path restores the
 * factory settings and restarts. unlock fills the most recent dialog, presses its positive button
 * and returns whatever activity the device moves to, so the caller can tell a refusal (the same
 * activity) from a grant.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.UserInterface.Menus.MenuManagementActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.UserInterface.SetAccessCodeActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.PlayerSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.Wizards.UserSetupWizardActivity;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/** The access code set, entered and changed on its screens, and the reset it guards. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccessCodeTest {
    private final Device device = new Device();

    /**
     * Setting the text fires the screen's listeners, so the hints read right after already reflect
     * it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The Activity overload searches from the window's root view; the View overload serves
     * dialogs, which live in windows of their own.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types the code into the open access code dialog and presses Unlock. */
    private Activity unlock(String code) {
        // Relies on the click just before having shown the access code dialog, since the most
        // recent dialog is taken.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.accessCode)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return device.follow();
    }

    @Test
    public void setEnterChangeAndResetTheAccessCode() throws Exception {
        Device.newProcess();
        Device.certify();
        Application app = Device.app();
        Activity set = device.open(SetAccessCodeActivity.class.getName());
        // Without a licence, no reset code can be allocated.
        assertEquals("Unable to allocate Reset Code!", text(set, R.id.resetCode));
        type(set, R.id.accessCode, "135");
        // "135" has 3 characters, below the minimum of 4.
        assertEquals("The access code is invalid - Please specify an Access Code between 4 and 32 characters long. ", text(set, R.id.accessCodeHint));
        type(set, R.id.accessCode, "1357");
        // "1375" differs from "1357", so Next stays disabled.
        type(set, R.id.confirmAccessCode, "1375");
        assertEquals("The two access codes do not match.", text(set, R.id.retryHint));
        assertFalse(set.findViewById(R.id.nextButton).isEnabled());
        type(set, R.id.confirmAccessCode, "1357");
        // Both hints are concatenated and checked together once the two codes match.
        assertEquals("The access code is valid. The two access codes match.", text(set, R.id.accessCodeHint) + text(set, R.id.retryHint));
        set.findViewById(R.id.nextButton).performClick();
        assertTrue(set.isFinishing());
        assertEquals("1357", SettingsService.getAccessCode(app));

        // The wizard's five taps ask for it and open the landing screen; its Settings button asks again for the menu.
        device.taps(device.open(UserSetupWizardActivity.class.getName()).findViewById(R.id.webViewWizardDescription), 5);
        Activity landing = unlock("1357");
        assertTrue(landing instanceof LandingActivity);
        View settings = ((ViewGroup) landing.findViewById(R.id.resumeButton).getParent()).getChildAt(2);
        settings.performClick();
        // Being left on the same instance shows the wrong code "7531" was refused.
        assertTrue(unlock("7531") == landing);
        assertEquals(app.getString(R.string.incorrectAccessCodeMessage), ShadowToast.getTextOfLatestToast());
        settings.performClick();
        Activity menu = unlock("1357");
        assertTrue(menu instanceof MenuManagementActivity);

        // Player settings: changing it asks for the current code first.
        menu.findViewById(R.id.player).performClick();
        PreferenceActivity player = (PreferenceActivity) device.follow();
        assertTrue(player instanceof PlayerSettingsActivity);
        AccessCodePreference pref = (AccessCodePreference) player.findPreference("accessCode");
        // Opens the preference's change dialog; its form holds the old, new and repeated code
        // fields.
        pref.performClick(player.getPreferenceScreen());
        View form = pref.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.oldPinText)).setText("1111");
        form.findViewById(R.id.positive).performClick();
        // A wrong current code opens a separate alert, whose message is read from the platform's
        // message view.
        assertEquals(app.getString(R.string.pinErrorCurrentIncorrect), text(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the alert leaves the stored code untouched.
        assertEquals("1357", SettingsService.getAccessCode(app));
        pref.performClick(player.getPreferenceScreen());
        form = pref.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.oldPinText)).setText("1357");
        ((EditText) form.findViewById(R.id.newPinText)).setText("2468");
        ((EditText) form.findViewById(R.id.reenterPinText)).setText("2468");
        form.findViewById(R.id.positive).performClick();
        assertEquals("2468", SettingsService.getAccessCode(app));
        // The summary masks the code with one bullet per character: four for "2468".
        assertEquals("Access Code '••••'", pref.getSummary().toString());

        // Back to the landing screen. Without a licence there are no reset codes: any other entry is refused as wrong.
        player.onBackPressed();
        device.follow().onBackPressed();
        landing = device.follow();
        ((ViewGroup) landing.findViewById(R.id.resumeButton).getParent()).getChildAt(2).performClick();
        assertTrue(unlock("0000") == landing);
        assertEquals(app.getString(R.string.incorrectAccessCodeMessage), ShadowToast.getTextOfLatestToast());
        // Yes in the reset warning (a licensed reset code leads there): settings back to the factory's, and a restart.
        File factory = new File(Device.storage(), "PlayerSettings/factory/uk.co.oblero.onelan.player_preferences.xml");
        factory.getParentFile().mkdirs();
        Files.write(factory.toPath(), "<map><boolean name=\"device.networkNeeded\" value=\"true\" /></map>".getBytes());
        // The listener is invoked directly because, without a licence, no reset code can open this
        // warning.
        ResetWarningYesListener.create(new AccessCodeDialog(landing, AccessCodeDialog.DestinationMode.Management), landing)
                .onClick(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The reset clears the access code and setup state and applies the factory file's
        // networkNeeded value.
        assertNull(SettingsService.getAccessCode(app));
        assertFalse(SettingsService.isUserSetupComplete(app));
        assertTrue(SettingsService.isNetworkNeeded(app));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The process is killed, and an alarm is scheduled to bring the player back.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
    }
}
