/*
 * Opens the schedule view before and after a test channel becomes active, and reads six of its
 * rows at pinned Joda times. rowsAt pins the clock, waits past one refresh and joins each row's
 * title and summary. done presses the footer's Done button and checks that no further screen
 * opens. The same open view is read at several times and after a volume change, so the test
 * depends on the view updating itself.
 */
package uk.co.oblero.onelan.player.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.TestChannel;
import uk.co.oblero.onelan.player.UserInterface.Settings.ScheduleActivity;

/** The schedule view shows the active channel's current layout, schedule, audio, screen, volume and playback status. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScheduleViewTest {
    /**
     * One Device opens and follows the screens for the whole test.
     */
    private final Device device = new Device();

    @After
    public void realTime() {
        // Returns Joda to system time, so times pinned by rowsAt do not outlast the test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The rows as shown after the view's next once-a-second refresh. */
    private static String rowsAt(PreferenceActivity s, int year, int hour, int minute) throws Exception {
        DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(year, 6, 3, hour, minute).toDate().getTime());
        // 1.1 s is just past one 1 s refresh period. The await with an always-true condition then
        // idles the main looper once, so the posted update runs before the rows are read.
        Thread.sleep(1100);
        Screen.await(() -> true);
        StringBuilder out = new StringBuilder();
        // The keys have a fixed order, so the expected strings list one 'title: summary' line per
        // row in this order.
        for (String key : new String[] {"activeLayout", "currentSchedule", "audioMuted", "screenOn", "volume", "playbackInfo"}) {
            out.append(s.findPreference(key).getTitle()).append(": ").append(Screen.summary(s, key)).append('\n');
        }
        return out.toString();
    }

    private void done(PreferenceActivity s) {
        ListView list = s.getListView();
        // The footer is the adapter's last item, and its first child is checked by its text before
        // the click.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Done", ((Button) footer.getChildAt(0)).getText().toString());
        footer.getChildAt(0).performClick();
        // A null from follow shows that Done opened no further screen.
        assertNull(device.follow());
    }

    @Test
    public void showsTheActiveChannelsScheduleAsTimeAndVolumeChange() throws Exception {
        Device.newProcess();
        Device.certify();
        Context app = Device.app();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume 5 is set before the view opens, and the view shows it as 33%.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        PreferenceActivity s = (PreferenceActivity) device.open(ScheduleActivity.class.getName());
        // Even with no processed channel every row has a summary, and the whole text is compared,
        // so any change to that wording fails here.
        assertEquals("Active layout: Could not determine information about the Layout as Channel information has not been processed\n"
                + "Current schedule: Could not determine information about the Schedule as Channel information has not been processed\n"
                + "Audio: Unknown\nScreen: Unknown\nVolume: Volume is 33%\nPlayback: This device is not licensed.\n", rowsAt(s, 2030, 12, 0));
        done(s);

        // A channel becomes active; the channel manager reloads it, as after each channel service check.
        TestChannel.write(ChannelService.getInstance().getActiveDir());
        ChannelManager.getInstance().refreshChannel();
        // A fresh view is opened, so it reads the reloaded channel from the start.
        s = (PreferenceActivity) device.open(ScheduleActivity.class.getName());
        // Playback stays refused without a licence; the rows come from the channel and the device.
        assertEquals("Active layout: Active Layout is 'Layout main'\nCurrent schedule: Active Schedule is 'Main'\n"
                + "Audio: Audio is muted\nScreen: Screen is on\nVolume: Volume is 33%\nPlayback: This device is not licensed.\n", rowsAt(s, 2030, 12, 0));
        // Volume goes to the stream's maximum while the view stays open; the next read shows 100%
        // only if the view updates itself.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The open view follows the clock and the volume.
        String rows = rowsAt(s, 2030, 2, 30);
        // At 02:30 the schedule's display-off window applies.
        assertTrue(rows, rows.contains("Screen: Screen is off\nVolume: Volume is 100%\n"));
        rows = rowsAt(s, 2030, 3, 10);
        // At 03:10 the second layout is current.
        assertTrue(rows, rows.startsWith("Active layout: Active Layout is 'Layout second'\n"));
        rows = rowsAt(s, 2099, 12, 0);
        // In 2099 the 'Later' schedule applies.
        assertTrue(rows, rows.contains("Current schedule: Active Schedule is 'Later'\n"));
        // As at the start, Done closes the view and opens no other screen.
        done(s);
    }
}
