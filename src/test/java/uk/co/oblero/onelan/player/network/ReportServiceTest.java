/*
 * Checks the report service end to end against a local HTTP server that ManagementServer starts on
 * a temporary folder. The service is first started with reporting enabled and no licence, and the
 * test polls the shared report status until it names the failure. A report is then built by
 * calling the generator's section writers reflectively and sent twice through sendReport: once to
 * a URL that cannot be parsed and once to the server. The server is expected to store an accepted
 * post as a pair of .xml and .headers files under a reports folder, which the test reads back.
 */
package uk.co.oblero.onelan.player.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.xmlpull.v1.XmlSerializer;

import server.ManagementServer;
import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.LogStatusListener;
import uk.co.oblero.onelan.player.Service.ReportService;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.player.model.ReportGenerator;
import uk.co.oblero.onelan.player.model.settings.ReportSettings;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;

/** ReportService against the stand-in management server: the report it builds, posted with its serial header and stored. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReportServiceTest {
    /**
     * A fresh root on each run means the reports folder starts absent, so its existence shows
     * whether anything was posted.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stop() {
        // The server is null when the test failed before starting it; stopping with a delay of 0
        // frees the port at once.
        if (server != null) server.stop(0);
    }

    /** The report's parts, written by ReportGenerator in generateReport's order behind its serial-number check (less the environment, which holds the serial). */
    private static String report() throws Exception {
        // The same status store the service reports from, so the sections reflect the state the
        // service would see.
        ReportGenerator generator = StatusHelper.getInstance().getStatusStore();
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "ntb_report").attribute(null, "version", "720");
        // Each name maps to a write<Part>(XmlSerializer) method; getDeclaredMethod finds only
        // methods declared on ReportGenerator itself and throws NoSuchMethodException if a name
        // matches none.
        for (String part : "Schedule ChannelManagerSubscriber InputOutput LocalInformation TimeStatus RemoteSetup".split(" ")) {
            Method m = ReportGenerator.class.getDeclaredMethod("write" + part, XmlSerializer.class);
            // setAccessible lets the invoke below succeed even when the write method is not
            // public.
            m.setAccessible(true);
            m.invoke(generator, serializer);
        }
        serializer.endTag(null, "ntb_report");
        serializer.endDocument();
        return writer + "\n";
    }

    @Test
    public void reportIsBuiltAndPostedWithItsSerialHeader() throws Exception {
        Device.newProcess();
        // Port 0 lets the system choose a free port, which is read back on the next line; the user
        // name and password match those stored in preferences below.
        server = ManagementServer.start(folder.getRoot(), 0, "player", "secret");
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        File reports = new File(folder.getRoot(), "reports");
        Application app = Device.app();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("report.enable", true).putString("report.dsmURL", url)
                .putString("report.username", "player").putString("report.password", "secret").putInt("report.interval.seconds", 600).commit();

        // Started as the app starts it: with no licence there is no serial number, so no report is made or posted.
        ReportService.getInstance().start();
        // The loop is bounded at 20 seconds. Each pass idles the main looper so work posted there
        // runs, fails once the deadline passes, and sleeps 20 ms to let background threads move
        // on.
        long end = System.currentTimeMillis() + 20000;
        while (!"Unable to create operational state report.  Please review the Report log.".equals(StatusHelper.getInstance().getReportStatus().getName())) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // No reports folder means the server received no post.
        assertFalse(reports.exists());

        // Behind the check: the report, posted as the service posts it; a malformed server URL is refused first.
        String xml = report();
        // The whole XML is the assertion message, so a failure prints what was built.
        assertTrue(xml, xml.contains("<ntb_report version=\"720\">") && xml.contains("<schedule "));
        ReportSettings settings = ReportSettings.load(app);
        settings.setDsmUrl("http://127.0.0.1:port/");
        assertTrue(ReportService.getInstance().sendReport(settings, xml, new LogStatusListener(LogCategory.REPORT)).getName()
                .startsWith("Unable to send operational report as DSM Server URL was malformed"));
        assertFalse(reports.exists());
        // A fresh load from preferences restores the server's real URL.
        assertEquals(ConnectionState.CONNECTED, ReportService.getInstance().sendReport(ReportSettings.load(app), xml,
                new LogStatusListener(LogCategory.REPORT)).getConnection());
        // With one accepted post there is exactly one .xml/.headers pair. Either file's name, with
        // its extension stripped, gives the shared base name.
        String name = reports.list()[0].replaceAll("\\.(xml|headers)$", "");
        assertEquals(xml, new String(Files.readAllBytes(new File(reports, name + ".xml").toPath()), "UTF-8"));
        String head = new String(Files.readAllBytes(new File(reports, name + ".headers").toPath()));
        // The headers file is checked for the request line first, the XML content type and the
        // serial header.
        assertTrue(head, head.startsWith("POST /NTB_710_Report_Receiver/\n") && head.contains("Content-type: text/xml\n")
                && head.contains("X-dsm-ntb-serial: "));
    }
}
