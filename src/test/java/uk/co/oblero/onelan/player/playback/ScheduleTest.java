/*
 * Checks a test channel's schedules against a pinned Joda clock: which schedule and layout are
 * current, which reset alarms a schedule reset sets, and what a playback reset does to the screen.
 * Before each test the device is certified and the test channel is written into the channel
 * service's active directory. After each test the clock returns to system time, so a pinned time
 * cannot carry over into the next test. The at helper pins the clock to 3 June of a year at a
 * given hour and minute, and every assertion follows from those times.
 */
package uk.co.oblero.onelan.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.screenoff.ScreenOffAdmin;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.ScheduleAlarms;
import uk.co.oblero.onelan.player.TestChannel;
import uk.co.oblero.onelan.player.UserInterface.Playback.HtmlPlaybackActivity;
import uk.co.oblero.onelan.player.UserInterface.Playback.LandingActivity;
import uk.co.oblero.onelan.player.model.Channel;

/** The schedule and layout current at a time, the alarms at the schedule's boundaries, and what they do. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScheduleTest {
    /**
     * The application context, taken again in pushChannel before every test and used for
     * broadcasts and system services.
     */
    private Context app;

    @Before
    public void pushChannel() throws Exception {
        // Certification comes before the context is read and the test channel is written, so each
        // test starts with that channel active.
        Device.certify();
        app = Device.app();
        TestChannel.write(ChannelService.getInstance().getActiveDir());
    }

    @After
    public void realTime() {
        // Without this, a time pinned by one test would stay in force for later tests run in the
        // same process.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Pins Joda's clock to 3 June of the given year at hour:minute in the default time zone and
     * returns that instant in epoch milliseconds. For example, at(2030, 1, 0) is 01:00 on 3 June
     * 2030; resetAlarms measures its offsets from this same returned instant.
     */
    private static long at(int year, int hour, int minute) {
        long millis = new LocalDateTime(year, 6, 3, hour, minute).toDate().getTime();
        DateTimeUtils.setCurrentMillisFixed(millis);
        return millis;
    }

    @Test
    public void scheduleAndLayoutFollowTheTime() {
        // The channel is fetched once, before the clock moves; the assertions show its find
        // methods evaluate against whatever time is current at each call.
        Channel channel = ChannelManager.getInstance().getChannelResult().getObject();
        at(2030, 12, 0);
        assertEquals("Main", channel.findCurrentSchedule().getName());
        assertEquals("Layout main", channel.findCurrentLayout().getTitle());
        assertTrue(channel.findCurrentSchedule().isDisplayOn());
        at(2030, 3, 10);
        assertEquals("Layout second", channel.findCurrentLayout().getTitle());
        // 02:30 falls in a window where the current schedule keeps the display off.
        at(2030, 2, 30);
        assertFalse(channel.findCurrentSchedule().isDisplayOn());
        // By 2099 the 'Later' schedule has replaced 'Main', and its noon layout is the second one.
        at(2099, 12, 0);
        assertEquals("Later", channel.findCurrentSchedule().getName());
        assertEquals("Layout second", channel.findCurrentLayout().getTitle());
    }

    @Test
    public void alarmsAreSetAtTheScheduleBoundaries() throws Exception {
        // Pins 01:00 and waits for four reset alarms, each as whole minutes ahead; midnight next
        // day is 23 h = 1380 minutes, and 02:00 is 60.
        List<String> alarms = resetAlarms(at(2030, 1, 0), 4);
        // At 01:00: screen off at 02:00, on and the second layout at 03:00, back at 03:30; the reset at midnight.
        assertEquals("[120 " + ScheduleAlarms.RESET_PLAYBACK_INTENT + ", 1380 " + ScheduleAlarms.RESET_SCHEDULE_INTENT
                + ", 150 " + ScheduleAlarms.RESET_PLAYBACK_INTENT + ", 60 " + ScheduleAlarms.RESET_PLAYBACK_INTENT + "]", alarms.toString());
        // The evening before the later schedule becomes valid (at 06:00), its start gets an alarm too.
        long evening = new LocalDateTime(2098, 12, 31, 23, 0).toDate().getTime();
        // Pins 23:00 on 31 December 2098, so 06:00 on 1 January 2099 is 7 h = 420 minutes ahead.
        DateTimeUtils.setCurrentMillisFixed(evening);
        // Six alarms are awaited here, but only the later schedule's start is asserted, not the
        // whole list.
        assertTrue(resetAlarms(evening, 6).contains("420 " + ScheduleAlarms.RESET_PLAYBACK_INTENT));
    }

    /** The schedule reset as its broadcast starts it, then the reset alarms set, as minutes from now and action. */
    private List<String> resetAlarms(long now, int expected) throws InterruptedException {
        // The schedule reset broadcast is sent as the app would receive it, then a new Device
        // follows whatever it started.
        app.sendBroadcast(new Intent(ScheduleAlarms.RESET_SCHEDULE_INTENT));
        new Device().follow();
        List<String> alarms = new ArrayList<>();
        // Polls up to 50 times at 100 ms, about 5 s, because the alarms may not all be set when
        // the broadcast returns. The list is rebuilt on each pass, so a partial read is not kept;
        // if fewer than expected ever appear, the short list is returned and the caller's
        // assertion fails.
        for (int wait = 0; wait < 50 && alarms.size() < expected; wait++) {
            Thread.sleep(100);
            alarms.clear();
            for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                String action = shadowOf(alarm.operation).getSavedIntent().getAction();
                // Only RTC_WAKEUP alarms whose action has the reset prefix count, so other alarms
                // the app sets do not enter the list.
                if (alarm.type == AlarmManager.RTC_WAKEUP && action.startsWith("uk.co.oblero.onelan.RESET")) {
                    // Integer division truncates to whole minutes; a trigger 7 200 000 ms ahead
                    // gives 120.
                    alarms.add((alarm.triggerAtTime - now) / 60000 + " " + action);
                }
            }
        }
        // This is string order, not numeric: '120' sorts before '1380', '150' and '60', which is
        // the order the expected list is written in.
        alarms.sort(null);
        return alarms;
    }

    @Test
    public void playbackAlarmTurnsTheScreenOffAndOnAndDecidesAgain() {
        // Registers ScreenOffAdmin as an active device administrator in the shadow policy manager
        // before playback opens.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, ScreenOffAdmin.class));
        Device device = new Device();
        device.open(HtmlPlaybackActivity.class.getName());
        // 02:00 lies in the display-off window, so the playback reset leads to the landing screen
        // with the keyguard locked.
        at(2030, 2, 0);
        app.sendBroadcast(new Intent(ScheduleAlarms.RESET_PLAYBACK_INTENT));
        assertTrue(device.follow() instanceof LandingActivity);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        // The screen goes off; at the end of the window the next alarm wakes it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        device.follow();
        // 03:00 ends the off window; the second playback reset leaves a held wake lock.
        at(2030, 3, 0);
        app.sendBroadcast(new Intent(ScheduleAlarms.RESET_PLAYBACK_INTENT));
        device.follow();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The screen-on broadcast is handled last, with no assertion on its result.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.follow();
    }
}
