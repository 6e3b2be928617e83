package uk.co.oblero.onelan.player.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.NtpService;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.NtpTextClock;
import uk.co.oblero.onelan.player.UserInterface.Settings.PlayerSettingsActivity;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/**
 * NTP against chrony on 127.0.0.1:123 (.ci/ntp-server): the offset it gives is kept and shown by the settings screen
 * (through the result broadcast) and the clocks; a jump in the offset resets the schedules; a bad host fails.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NtpTest {
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The schedules were reset: ScheduleAlarms sets the next midnight's RESET_SCHEDULE alarm again. */
    private static boolean scheduleReset(Application app) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.type == AlarmManager.RTC_WAKEUP && "uk.co.oblero.onelan.RESET_SCHEDULE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return true;
        }
        return false;
    }

    private static String status(PreferenceActivity a) {
        return String.valueOf(a.findPreference("ntpStatus").getTitle());
    }

    @Test
    public void theOffsetFromChronyIsKeptShownAndAJumpResetsTheSchedules() throws Exception {
        Device.newProcess();
        Device.certify();
        Application app = Device.app();
        SettingsService.setPreferenceString(app, SettingsService.ACCESS_CODE, "2468");
        PreferenceActivity a = (PreferenceActivity) new Device().open(PlayerSettingsActivity.class.getName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nativeNtp.enable", true).putString("nativeNtp.url", "127.0.0.1").commit();
        NtpService ntp = NtpService.getInstance();
        ntp.restartNtp();
        until(() -> "NTP fetch was successful".equals(status(a)) && scheduleReset(app));
        // chrony serves this machine's own clock.
        assertTrue(String.valueOf(ntp.getOffset()), Math.abs(ntp.getOffset()) < 1000);

        // An earlier sync had the clock a day out: the clocks show it until the next sync takes chrony's offset and,
        // the offset having jumped, resets the schedules.
        Field f = NtpService.class.getDeclaredField("offset");
        f.setAccessible(true);
        ((AtomicLong) f.get(ntp)).set(86_400_000L);
        assertTrue(new NtpTextClock(app).getText().toString().startsWith(DateTime.now().plusDays(1).toString("d MMM yyyy ")));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        assertFalse(scheduleReset(app));
        ntp.restartNtp();
        until(() -> Math.abs(ntp.getOffset()) < 1000 && "NTP fetch was successful".equals(status(a)) && scheduleReset(app));
        assertTrue(new NtpTextClock(app).getText().toString().startsWith(DateTime.now().toString("d MMM yyyy ")));

        // A host that does not resolve: the failure is shown and the offset stays.
        long offset = ntp.getOffset();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nativeNtp.url", "no such host").commit();
        ntp.restartNtp();
        until(() -> status(a).startsWith("NTP fetch was unsuccessful: NTP host is not valid: "));
        assertEquals(offset, ntp.getOffset());
    }
}
