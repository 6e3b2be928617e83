/*
 * Checks how the app reacts to device events and how it keeps its uptime log. Each test resets the
 * process state and builds the app before it acts. The send helper delivers a broadcast to the
 * app's own package and then idles the main looper, so the receivers have run before the
 * assertions. Logs written by the classes under test are read back through Host.log. Background
 * work is awaited with Host.until, which idles the main looper between checks. The LED test relies
 * on RootShell's static command list and its rooted flag, which it clears and then restores.
 */
package uk.co.oblero.onelan.player.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.stericson.RootShell.RootShell;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.NetworkChangedReceiver;
import uk.co.oblero.onelan.player.Service.RebootScheduler;
import uk.co.oblero.onelan.player.Service.ScreenOnReceiver;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.Service.UptimeRecorder;
import uk.co.oblero.onelan.player.jsapi.SignagePlayerApi;
import uk.co.oblero.onelan.player.led.LedController;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.playercommons.Service.Branding;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;

/** The uptime log, the LEDs, branding, and the screen, time, network and status broadcasts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceEventsTest {
    /**
     * Setting the package limits delivery to this app's receivers; the idle then runs the
     * receivers that the broadcast queued on the main looper.
     */
    private static void send(Context app, String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void uptimeIsLoggedOneRowPerBoot() throws Exception {
        Device.newProcess();
        // Must run before the app starts, so that this test's App schedules its runs on a fresh
        // executor rather than on the one earlier tests used.
        Host.endEarlierUptimeRuns();
        Device.certify();
        Application app = Device.app();
        // Its first run, 15 s after the start: the header and this boot's row.
        File log = new File(Device.storage(), "PlayerSettings/restart_uptime.log");
        // Waits until the log holds more than 120 characters, taken to mean that both lines are
        // written; the line count below confirms it.
        Host.until(() -> log.length() > 120);
        List<String> first = FileUtils.readLines(log, "UTF-8");
        assertEquals(2, first.size());
        assertTrue(first.get(0), first.get(0).matches("Start Time \\(ISO 8601\\) +\tUptime \\(s\\) +\tPlayer Version +"));
        // Tab-separated and space-padded: an ISO instant for the start, an ISO-8601 duration for
        // the uptime, then the player version.
        assertTrue(first.get(1), first.get(1).matches("\\d{4}-\\d\\d-\\d\\dT[\\d:.]+Z +\tPT[\\d.]+S +\t2\\.1\\.13\\.182761 +"));
        // Its later runs (every 30 s; here run at once): the row's uptime grows; after a boot a new row starts.
        Method record = UptimeRecorder.class.getDeclaredMethod("recordUptime");
        record.setAccessible(true);
        // Advancing the looper clock by five minutes makes the uptime about 300 s, so the duration
        // starts with PT30, as in PT300.5S.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        record.invoke(null);
        List<String> rows = FileUtils.readLines(log, "UTF-8");
        assertEquals(2, rows.size());
        // The first column's start time is unchanged, so the existing row was rewritten in place
        // rather than a new row being added.
        assertEquals(first.get(1).split("\t")[0], rows.get(1).split("\t")[0]);
        assertTrue(rows.get(1), rows.get(1).split("\t")[1].startsWith("PT30"));
        send(app, Intent.ACTION_BOOT_COMPLETED);
        record.invoke(null);
        // Boot completed makes the next record start a new row: the header plus two rows.
        assertEquals(3, FileUtils.readLines(log, "UTF-8").size());
        // A folder where the log belongs is replaced by a new log.
        FileUtils.forceDelete(log);
        // Creating a child inside makes the log's path a non-empty directory.
        assertTrue(new File(log, "x").mkdirs());
        record.invoke(null);
        // The header plus one row shows that the directory was replaced by a fresh log.
        assertEquals(2, FileUtils.readLines(log, "UTF-8").size());
    }

    @Test
    public void ledsGoThroughTheRootShellAndBrandingReplacesTheCompany() throws Exception {
        Device.newProcess();
        Device.certify();
        File settings = new File(Device.storage(), "PlayerSettings");
        // This settings copy has a mismatched closing tag, so reading it fails; its short name,
        // read before the fault, still appears in the result below, although the root file has
        // none.
        FileUtils.writeStringToFile(new File(settings, "branding.xml"), "<branding><name_short>Acme</name_short><name_long>Acme Signs Ltd</name></branding>",
                "UTF-8");
        FileUtils.writeStringToFile(new File(Device.storage(), "branding.xml"), "<branding><name_long>Acme Signs Ltd</name_long>"
                + "<support_contact_email>help@acme.test</support_contact_email></branding>", "UTF-8");
        Application app = Device.app();
        // The file in PlayerSettings wins; what it lacks (or cannot give, being broken) comes from the one at the root.
        assertEquals("Acme Signs Ltd, Acme: help@acme.test", Branding.applyBranding(app, "Examplesoft Ltd, Examplesoft: support@example.com"));
        String branding = Host.log(Branding.class, "Branding");
        assertTrue(branding, branding.contains("[ERROR] {Branding} Failed to read file " + new File(settings, "branding.xml")));
        // The startup log line uses the branded short name.
        assertTrue(Host.log(App.class, "PlayerInit").contains("{PlayerInit} Acme Android Player started - v2.1.13.182761"));

        // RootShell keeps each command in a static list shared across tests, so the list is
        // emptied first.
        RootShell.commands.clear();
        SignagePlayerApi page = new SignagePlayerApi(app);
        assertTrue(page.turnOnGreenLed() && page.turnOnRedLed() && page.turnOffLed());
        // The three calls give four commands, because turning the LED off writes 0 to red and then
        // to green; the commands run off the test thread, hence the wait.
        Host.until(() -> RootShell.commands.size() == 4);
        assertEquals(List.of("echo 255 > " + LedController.LED_GREEN, "echo 255 > " + LedController.LED_RED, "echo 0 > " + LedController.LED_RED,
                "echo 0 > " + LedController.LED_GREEN), RootShell.commands);
        // Root refused: still true to the page, and the failure is logged.
        RootShell.rooted = false;
        // The finally block restores the shared rooted flag, so later tests in the same JVM still
        // get root.
        try {
            assertTrue(page.turnOffGreenLed());
            assertTrue(Host.log(LedController.class, "LedController").contains("[ERROR] {LedController} Failed to run cmd: "));
        } finally {
            RootShell.rooted = true;
        }
    }

    @Test
    public void screenTimeNetworkAndStatusBroadcasts() throws Exception {
        Device.newProcess();
        Device.certify();
        Application app = Device.app();
        send(app, Intent.ACTION_SCREEN_OFF);
        assertFalse(ScreenOnReceiver.isScreenOn());
        assertNotNull(ScreenOnReceiver.getScreenOffTime());
        send(app, Intent.ACTION_SCREEN_ON);
        assertTrue(ScreenOnReceiver.isScreenOn());

        // Waits for the scheduler to hold a reboot time, so the later non-null check reflects the
        // state after the time change was handled.
        Host.until(() -> RebootScheduler.getInstance().getRebootTime() != null);
        send(app, Intent.ACTION_TIME_CHANGED);
        // The time-change receiver leaves a timeChanged flag in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("timeChanged", false));
        assertNotNull(RebootScheduler.getInstance().getRebootTime());

        // The first broadcast sees the default active network and logs it as connected; the active
        // network is then cleared, so the second logs no connection, in the order the pattern
        // requires.
        send(app, ConnectivityManager.CONNECTIVITY_ACTION);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(app, ConnectivityManager.CONNECTIVITY_ACTION);
        String network = Host.log(NetworkChangedReceiver.class, "NetworkInformation");
        assertTrue(network, network.matches("(?s).*\\{NetworkInformation} Connected to \\w+ network\n.*\\{NetworkInformation} No network connection"));

        List<String> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            // Reads the report status current at the moment each local update broadcast arrives.
            @Override public void onReceive(Context context, Intent intent) { updates.add(StatusHelper.getInstance().getReportStatus().getName()); }
        }, new IntentFilter(StatusHelper.UPDATE_BROADCAST));
        StatusHelper.getInstance().postStatus(LogCategory.REPORT, ConnectionState.CONNECTED, null, "Report sent");
        // A category the screens show no status for: logged, not broadcast.
        StatusHelper.getInstance().postStatus(LogCategory.PLAYER, ConnectionState.ERROR, null, "Playback failed");
        // LocalBroadcastManager delivers on the main looper, so idling flushes the pending update.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the REPORT post produced a broadcast.
        assertEquals(List.of("Report sent"), updates);
        assertTrue(Host.log(StatusHelper.class, "StatusHelper").contains("[ERROR] {StatusHelper} ERROR - Could not send message 'Playback failed'"));
    }
}
