/*
 * Opens every activity the package manager lists for the app, each on its own Device with one
 * shared set of extras, runs it for a second and requires at least one text on its screen. The
 * test ends by requiring that no recent crash was recorded. Setting an access code first, and
 * creating an application group and a local-information value, give the screens that need them
 * data to show.
 */
package uk.co.oblero.onelan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.UserInterface.ApplicationApi.MediaGroupActivity;
import uk.co.oblero.onelan.player.UserInterface.SetAccessCodeActivity;
import uk.co.oblero.onelan.player.UserInterface.ViewLogActivity;
import uk.co.oblero.onelan.player.localinfo.LocalInformationBackend;
import uk.co.oblero.onelan.player.model.application.ApplicationGroupBackend;
import uk.co.oblero.onelan.player.model.crash.CrashRecords;

/** Every activity the manifest declares (and leaves enabled) opens as am start opens it and shows its texts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreensTest {
    @Test
    public void everyDeclaredActivityOpensWithItsTexts() throws Exception {
        Device.certify();
        Application app = Device.app();
        // The access code the setup wizard sets first; the management screens come after it.
        Activity set = new Device().open(SetAccessCodeActivity.class.getName());
        ((EditText) set.findViewById(R.id.accessCode)).setText("2468");
        ((EditText) set.findViewById(R.id.confirmAccessCode)).setText("2468");
        // With both fields matching, Next stores the code.
        set.findViewById(R.id.nextButton).performClick();
        // The extras the screens' callers give (am start -e).
        Bundle extras = new Bundle();
        extras.putString(ViewLogActivity.ACTIVITY_TITLE, "Player log");
        extras.putString(ViewLogActivity.LOG_TYPE, "PLAYER");
        // An application group as the page's ApplicationAPI creates one.
        extras.putInt(MediaGroupActivity.APPLICATION_GROUP_ID, new ApplicationGroupBackend().createApplicationGroup("Example", "Signs").getObject().getId());
        new LocalInformationBackend().addValue("room", "Lobby");
        // "key" names the local-information value just added ("room"); "message" is a text for
        // screens that display one.
        extras.putString("key", "room");
        extras.putString("message", "Could not play image a.png");
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // A fresh Device per activity keeps one screen's stack, and any activity it started,
            // from becoming the next screen's foreground.
            Device device = new Device();
            try {
                device.start(new Intent().setClassName(app, info.name).putExtras(extras));
                // One second is ten 100 ms looper steps; shown is whatever is on top afterwards,
                // which may be an activity the opened one started.
                Activity shown = device.run(1000);
                assertFalse(info.name, Device.texts(shown.getWindow().getDecorView()).isEmpty());
            } catch (RuntimeException e) {
                // Rewrapping with info.name makes the failure name the activity that threw.
                throw new AssertionError(info.name, e);
            }
        }
        // Activities that crash without throwing into the test are caught here through the crash
        // records.
        assertEquals(0, new CrashRecords().countRecentCrashes());
    }
}
