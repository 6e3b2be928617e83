/*
 * Drives the subscribe, report and software-update settings screens through their rows and footer
 * buttons, against a local HTTP management server started for each test. serve starts the server
 * on a system-chosen port with one user and password over a temporary folder, and keeps its base
 * URL; stop shuts it down. Each test types settings and checks the stored preference and its
 * summary. It then runs Test and Log through the press, test and log helpers, presses Apply, and
 * waits for the matching status from StatusHelper. The server's folder holds the files the tests
 * download, and it receives the report the report test sends.
 */
package uk.co.oblero.onelan.player.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import server.ManagementServer;
import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.ReportService;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.Service.LogStatusListener;
import uk.co.oblero.onelan.player.TestChannel;
import uk.co.oblero.onelan.player.UserInterface.FunctionTests.TestReportActivity;
import uk.co.oblero.onelan.player.UserInterface.FunctionTests.TestSoftwareUpdateActivity;
import uk.co.oblero.onelan.player.UserInterface.FunctionTests.TestSubscribeActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.ReportSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.SoftwareUpdateActivity;
import uk.co.oblero.onelan.player.UserInterface.Settings.SubscribeSettingsActivity;
import uk.co.oblero.onelan.player.UserInterface.ViewLogActivity;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.player.model.settings.ReportSettings;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/** The subscribe, report and software-update settings worked by a user, with their Test screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServiceSettingsTest {
    /**
     * Root handed to the server: files written under it are downloaded by the subscribe and update
     * tests, and received reports appear in it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String url;
    private final Device device = new Device();

    @Before
    public void serve() throws Exception {
        Device.newProcess();
        // Port 0 is passed, and the port actually used is read back from the server's address
        // below.
        server = ManagementServer.start(folder.getRoot(), 0, "player", "secret");
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Stops with no delay, so the server is gone before the next test starts another.
        server.stop(0);
    }

    /** Presses a settings screen's footer button; returns the screen it opened. */
    private Activity press(Activity settings, String button) {
        // Finds the footer button by its text and clicks it; follow returns the screen that click
        // started.
        Screen.button(settings, button).performClick();
        return device.follow();
    }

    /** Presses Test; returns the test screen's lines and result, after closing it. */
    private String test(Activity settings, Class<?> screen) throws Exception {
        // Test must open the given screen class; testRun waits until that screen's Test button is
        // enabled again.
        Activity test = press(settings, "Test");
        assertEquals(screen, test.getClass());
        // Joins the status lines with newlines and appends '= ' and the live status, e.g.
        // '...Completed Subscribe Test\n= Test passed!'; the endsWith checks rely on this form.
        String lines = String.join("\n", Screen.testRun(test)) + "\n= " + Screen.status(test);
        ((ViewGroup) test.findViewById(R.id.testButton).getParent()).getChildAt(1).performClick();
        // The footer's second child closes the test screen, and follow must return the same
        // settings activity for the next step to act on it.
        assertEquals(settings, device.follow());
        return lines;
    }

    /** Presses Log; returns the log screen's title and lines, after closing it. */
    private String log(Activity settings, String category) throws Exception {
        Activity log = press(settings, "Log");
        assertEquals(ViewLogActivity.class, log.getClass());
        assertEquals(category, log.getIntent().getStringExtra(ViewLogActivity.LOG_TYPE));
        ListView list = (ListView) log.findViewById(R.id.logFile);
        // The list's adapter may not be set when the screen opens, so the rows are read only once
        // it exists.
        Screen.await(() -> list.getAdapter() != null);
        String lines = ((TextView) log.findViewById(R.id.viewLogTitle)).getText() + "\n" + String.join("\n", Screen.rows(list));
        ((ViewLogActivity) log).back(null);
        // Closing the log has to return to the same settings screen.
        assertEquals(settings, device.follow());
        return lines;
    }

    @Test
    public void subscribeSettingsAreStoredTestedAndApplied() throws Exception {
        // The channel's files by relative path; the md5sum file's text becomes part of the control
        // file's served name.
        Map<String, byte[]> channel = TestChannel.files(0);
        String md5 = new String(channel.get("control/channel_control.xml.md5sum"));
        // The control file is stored as chan/control/channel_control.xml.<md5>.channel next to its
        // md5sum file, the layout under /chan that the passing run downloads.
        File control = new File(folder.getRoot(), "chan/control/channel_control.xml." + md5 + ".channel");
        control.getParentFile().mkdirs();
        Files.write(control.toPath(), channel.get("control/channel_control.xml"));
        Files.write(new File(control.getParentFile(), "channel_control.xml.md5sum").toPath(), md5.getBytes());

        PreferenceActivity s = (PreferenceActivity) device.open(SubscribeSettingsActivity.class.getName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        // The ftp URL is still accepted into the field, but its summary names the wrong protocol.
        Screen.type(s, "subscribe.channelURL", "ftp://127.0.0.1/chan");
        assertEquals("Subscription URL protocol must be either HTTP or HTTPS, but found ftp", Screen.summary(s, "subscribe.channelURL"));
        // A path on the server with nothing behind it, for the failing run below.
        Screen.type(s, "subscribe.channelURL", url + "/nochan");
        Screen.type(s, "subscribe.username", "player");
        Screen.type(s, "subscribe.password", "secret");
        // 1 h 30 min is stored as 3600 + 1800 = 5400 seconds; 0 h 5 min is shown as 5 minute/s.
        Screen.interval(s, "subscribe.pollInterval.seconds", 1, 30);
        Screen.interval(s, "subscribe.retryInterval.seconds", 0, 5);
        assertEquals("Username: player", Screen.summary(s, "subscribe.username"));
        assertEquals("Password specified", Screen.summary(s, "subscribe.password"));
        assertEquals("Channel will be checked for updates every 1 hour/s and 30 minute/s", Screen.summary(s, "subscribe.pollInterval.seconds"));
        assertEquals("On error, try again every 5 minute/s", Screen.summary(s, "subscribe.retryInterval.seconds"));
        assertEquals(5400, prefs.getInt("subscribe.pollInterval.seconds", 0));
        // The password is stored as typed, while its summary only says that one is given.
        assertEquals("secret", prefs.getString("subscribe.password", null));

        // Switched off, the fields and Test are disabled: a tap on a field opens nothing.
        Screen.tap(s, "subscribe.enable");
        assertEquals("Channel Subscription is disabled", Screen.summary(s, "subscribe.enable"));
        assertFalse(s.findViewById(R.id.testButton).isEnabled());
        // tap returns null because a disabled row opens no dialog.
        assertNull(Screen.tap(s, "subscribe.username"));
        // Subscription is turned back on, because Test is disabled while it is off.
        Screen.tap(s, "subscribe.enable");

        // The ping needs the device's ping tool; the test goes on to the downloads without it.
        String lines = test(s, TestSubscribeActivity.class);
        assertTrue(lines, lines.contains("Failed to ping Server : 127.0.0.1\n"));
        // Against /nochan the channel file is missing, and the run ends on the md5sum download
        // failure.
        assertTrue(lines, lines.contains("Unable to find Channel file.  Please confirm the Channel Subscription URL is correct.\n"));
        assertTrue(lines, lines.endsWith("Completed Subscribe Test\n= Unable to download Channel MD5Sum file."));
        // /chan is where the files above were written, so the second run downloads them and reads
        // the channel's name.
        Screen.type(s, "subscribe.channelURL", url + "/chan");
        assertEquals(url + "/chan", prefs.getString("subscribe.channelURL", null));
        lines = test(s, TestSubscribeActivity.class);
        assertTrue(lines, lines.contains("Successfully downloaded Channel control file\n"));
        assertTrue(lines, lines.contains("Successfully found Channel name 'Test channel'\n"));
        assertTrue(lines, lines.endsWith("Completed Subscribe Test\n= Test passed!"));

        // Log opens the CHANNEL category, titled Subscribe Logs.
        assertTrue(log(s, "CHANNEL").startsWith("Subscribe Logs"));

        // Apply reloads the channel service with the new settings; its licence check still refuses to run it.
        assertFalse(ChannelService.getInstance().validateSettings().isValid());
        // validateSettings fails before Apply and passes after it, so the channel service only
        // sees the new settings once Apply is pressed.
        Screen.button(s, "Apply").performClick();
        assertNull(device.follow());
        // Waits up to 20 s for the channel status to show the licence refusal.
        Screen.await(() -> "Feature is not licensed.".equals(StatusHelper.getInstance().getChannelStatus().getName()));
        assertTrue(ChannelService.getInstance().validateSettings().isValid());
    }

    @Test
    public void reportSettingsAreStoredTestedAndApplied() throws Exception {
        // Where the server puts reports it receives; it must not exist until a report is sent with
        // the right password.
        File reports = new File(folder.getRoot(), "reports");
        PreferenceActivity r = (PreferenceActivity) device.open(ReportSettingsActivity.class.getName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(r);
        // Reports are off at first: the fields and Test are disabled.
        assertEquals("Report is disabled", Screen.summary(r, "report.enable"));
        assertFalse(r.findViewById(R.id.testButton).isEnabled());
        assertNull(Screen.tap(r, "report.dsmURL"));
        Screen.tap(r, "report.enable");
        assertTrue(prefs.getBoolean("report.enable", false));
        // The ftp URL's summary names the wrong protocol, and Test then stops at once on the
        // invalid configuration.
        Screen.type(r, "report.dsmURL", "ftp://127.0.0.1/");
        assertEquals("DSM Server URL protocol must be either HTTP or HTTPS, but found ftp", Screen.summary(r, "report.dsmURL"));
        assertTrue(test(r, TestReportActivity.class).endsWith("= Unable to run Report test as the configuration is invalid."));
        Screen.type(r, "report.dsmURL", url.substring("http://".length()));
        assertEquals("DSM Server URL: " + url, Screen.summary(r, "report.dsmURL"));
        Screen.type(r, "report.username", "player");
        // A wrong password first, for the credential failure checked below.
        Screen.type(r, "report.password", "wrong");
        // 2 h 0 min is stored as 7200 seconds and shown as 2 hour/s.
        Screen.interval(r, "report.interval.seconds", 2, 0);
        assertEquals("Report will be sent every 2 hour/s", Screen.summary(r, "report.interval.seconds"));
        assertEquals(7200, prefs.getInt("report.interval.seconds", 0));

        String lines = test(r, TestReportActivity.class);
        assertTrue(lines, lines.endsWith("Completed Report Test\n= Unable to generate XML for Report test"));

        // The report needs the serial number of a licence; the send behind it, as the Test screen calls it.
        String xml = "<?xml version='1.0' encoding='UTF-8' ?>\n<ntb_report version=\"720\" />\n";
        // sendReport is called directly with a minimal XML body, so no generated report is needed;
        // the wrong password gives the credential message and writes no file.
        assertEquals("Unable to send operational report as the Report username and / or password was incorrect.",
                ReportService.getInstance().sendReport(ReportSettings.load(r), xml, new LogStatusListener(LogCategory.REPORT)).getName());
        assertFalse(reports.exists());
        Screen.type(r, "report.password", "secret");
        // With the right password the same send reaches the server.
        assertEquals(ConnectionState.CONNECTED, ReportService.getInstance().sendReport(ReportSettings.load(r), xml, new LogStatusListener(LogCategory.REPORT)).getConnection());
        // The stored file is named report-0001-<part>.xml, where <part> is the third
        // dash-separated piece of the first file's name, without its extension; its content must
        // equal the sent XML exactly.
        assertEquals(xml, new String(Files.readAllBytes(new File(reports, "report-0001-" + reports.list()[0].split("-")[2].split("\\.")[0] + ".xml").toPath())));

        // The player log reaches its file once a second.
        Screen.await(() -> String.join("\n", PlayerLogger.getInstance().readEntries("REPORT")).contains("Attempting to POST"));
        // The await above ensures the POST entry is written before the log screen reads the REPORT
        // log.
        lines = log(r, "REPORT");
        assertTrue(lines, lines.startsWith("Report Log") && lines.contains("{REPORT} Attempting to POST XML report data to " + url + "/NTB_710_Report_Receiver/ ..."));

        // Apply reloads the report service, which sends its first report to the server at once.
        Screen.button(r, "Apply").performClick();
        // Apply opens no screen; the report status is then awaited for up to 20 s.
        assertNull(device.follow());
        Screen.await(() -> "Unable to create operational state report.  Please review the Report log."
                .equals(StatusHelper.getInstance().getReportStatus().getName()));
    }

    @Test
    public void softwareUpdateSettingsAreStoredTestedAndApplied() throws Exception {
        // The update information the server returns under /update: one update for this package
        // within a revision range, downloaded from the same server.
        File control = new File(folder.getRoot(), "update/ntba_v1_software_update_information.xml");
        control.getParentFile().mkdirs();
        Files.write(control.toPath(), ("<updates><update><description>Player 2.2</description>"
                + "<update_file href=\"" + url + "/update/player.apk\" md5sum=\"0123456789abcdef0123456789abcdef\" size=\"10\"/>"
                + "<package name=\"uk.co.oblero.onelan.player\"/><revision greater_equal=\"182000\" less_equal=\"182999\"/>"
                + "</update></updates>").getBytes());
        // The 'Software Update' application the check needs.
        PackageInfo updater = new PackageInfo();
        // Only the package name is set on the installed package.
        updater.packageName = "uk.co.oblero.onelan.updateservice";
        shadowOf(Device.app().getPackageManager()).installPackage(updater);

        PreferenceActivity u = (PreferenceActivity) device.open(SoftwareUpdateActivity.class.getName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(u);
        // Test and the URL row start disabled; choosing Check only enables Test, as asserted
        // below.
        assertFalse(u.findViewById(R.id.testButton).isEnabled());
        assertNull(Screen.tap(u, "update.url"));
        AlertDialog mode = (AlertDialog) Screen.tap(u, "update.mode");
        mode.findViewById(R.id.radioUpdateCheckOnly).performClick();
        Screen.press(mode, DialogInterface.BUTTON_POSITIVE);
        assertEquals("CHECK_ONLY", prefs.getString("update.mode", null));
        assertEquals("Check for new updates but do not download or install them", Screen.summary(u, "update.mode"));
        assertTrue(u.findViewById(R.id.testButton).isEnabled());
        Screen.type(u, "update.url", url + "/nowhere");
        Screen.type(u, "update.username", "player");
        // A single space is rejected with the invalid-password summary before the real password is
        // typed.
        Screen.type(u, "update.password", " ");
        assertEquals("Please specify a valid Password", Screen.summary(u, "update.password"));
        Screen.type(u, "update.password", "secret");
        // 0 h 45 min is shown as 45 minute/s.
        Screen.interval(u, "update.interval.seconds", 0, 45);
        assertEquals("Software will be checked for updates every 45 minute/s", Screen.summary(u, "update.interval.seconds"));

        String lines = test(u, TestSoftwareUpdateActivity.class);
                // /update is where the information file lies, so the second run finds one update.
                Screen.type(u, "update.url", url + "/update");
        lines = test(u, TestSoftwareUpdateActivity.class);
                assertTrue(lines, lines.endsWith("Completed Software Update Test\n= There is 1 software update available"));

        // Log opens the UPDATE category, titled Software Update Logs.
        assertTrue(log(u, "UPDATE").startsWith("Software Update Logs"));

        // Apply reloads the update service, which checks the configured server at once.
        Screen.button(u, "Apply").performClick();
        assertNull(device.follow());
        // After Apply, the update service's own status shows the same single update.
        Screen.await(() -> "There is 1 software update available".equals(StatusHelper.getInstance().getUpdateStatus().getName()));
    }
}
