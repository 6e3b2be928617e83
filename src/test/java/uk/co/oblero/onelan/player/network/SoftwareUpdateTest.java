/*
 * Runs the software update service three times against a local HTTP server that serves an update
 * folder built in the temporary root: two APK files and a control XML listing one entry for each.
 * Each run sets update.mode, starts the service and polls the shared update status until it reads
 * the expected text. CHECK_ONLY must report the matching entry without downloading.
 * DOWNLOAD_INSTALL with a wrong checksum must fail without starting any service. With correct
 * checksums, DOWNLOAD_INSTALL must download the matching APK into the app's external update folder
 * and start the updater package's service with an intent naming the files, the package and the
 * activity. A security manager installed for the last run turns System.exit into an exception and
 * is removed in stop.
 */
package uk.co.oblero.onelan.player.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import server.ManagementServer;
import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.SoftwareUpdateService;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.TestChannel;

/** SoftwareUpdateService against the stand-in management server: check only, a wrong MD5, then the hand-off to the installer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SoftwareUpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stop() {
        // The security manager is reset first so its exit override does not outlive this test.
        System.setSecurityManager(null);
        if (server != null) server.stop(0);
    }

    /**
     * Builds one update entry. The href joins the server URL, /update/ and the file name, so it
     * points into the folder written below. The from and to values fill the revision's
     * greater_equal and less_equal bounds.
     */
    private static String entry(String url, String name, String md5, int size, int from, int to) {
        return "<update><update_file href=\"" + url + "/update/" + name + "\" md5sum=\"" + md5
                + "\" size=\"" + size + "\"/><package name=\"uk.co.oblero.onelan.player\"/><revision greater_equal=\"" + from
                + "\" less_equal=\"" + to + "\"/><description>" + name + "</description></update>";
    }

    /** Starts the service as the app does, with the settings the update screen stores; waits for the status. */
    private void check(Application app, String mode, String status) throws Exception {
        // commit makes the mode visible before start runs on the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update.mode", mode).commit();
        SoftwareUpdateService.getInstance().start();
        long end = System.currentTimeMillis() + 20000;
        // The polling has the same shape as in the report test, but the failure message carries
        // the current status, showing where the service stopped.
        while (!status.equals(StatusHelper.getInstance().getUpdateStatus().getName())) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out: " + StatusHelper.getInstance().getUpdateStatus().getName(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void updatesAreCheckedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        Device.newProcess();
        server = ManagementServer.start(folder.getRoot(), 0, "player", "secret");
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The same bytes are written to both files, so both entries share one MD5 and one size.
        byte[] apk = "PK\3\4 a player update".getBytes();
        File update = new File(folder.getRoot(), "update");
        update.mkdirs();
        Files.write(new File(update, "player.apk").toPath(), apk);
        Files.write(new File(update, "old.apk").toPath(), apk);
        File control = new File(update, "ntba_v1_software_update_information.xml");
        // old.apk's range ends at 182760, so a build revision above that matches only player.apk.
        // That gives the count of 1 expected below.
        String xml = "<updates>" + entry(url, "player.apk", TestChannel.md5(apk), apk.length, 182000, 182999)
                + entry(url, "old.apk", TestChannel.md5(apk), apk.length, 100000, 182760) + "</updates>";
        Files.write(control.toPath(), xml.getBytes());

        Application app = Device.app();
        // Registering a package under the updater's name lets the package manager report it
        // installed; the hand-off intent is expected to target this package.
        PackageInfo updater = new PackageInfo();
        updater.packageName = "uk.co.oblero.onelan.updateservice";
        shadowOf(app.getPackageManager()).installPackage(updater);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update.url", url + "/update")
                .putString("update.username", "player").putString("update.password", "secret").putInt("update.interval.seconds", 3600).commit();
        // The downloads are expected here. The folder is checked empty after the check-only run
        // and holding player.apk after the install run.
        File downloads = app.getExternalFilesDir("update");

        // Check only: the one entry for this build is reported, nothing is fetched.
        check(app, "CHECK_ONLY", "There is 1 software update available");
        // An empty folder shows that CHECK_ONLY fetched nothing.
        assertEquals(0, downloads.list().length);
        assertNull(shadowOf(app).peekNextStartedService());

        // A wrong MD5 on the server: the download is refused and nothing is handed over.
        Files.write(control.toPath(), xml.replace(TestChannel.md5(apk), "0123456789abcdef0123456789abcdef").getBytes());
        check(app, "DOWNLOAD_INSTALL", "Unable to download update file - please review logs");
        assertNull(shadowOf(app).peekNextStartedService());

        // The right file is handed to the installer; the exit after the hand-off is stopped here.
        Files.write(control.toPath(), xml.getBytes());
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission permits everything else, including setting the manager back
            // to null in stop.
            @Override public void checkPermission(Permission perm) {
            }

            @Override public void checkExit(int status) {
                // A System.exit call surfaces here as an exception carrying its status, instead of
                // ending the test JVM.
                throw new SecurityException("exit " + status);
            }
        });
        check(app, "DOWNLOAD_INSTALL", "Attempting to download and install 1 software update...");
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        // getNextStartedService removes the intent, unlike peekNextStartedService.
        Intent handOff = shadowOf(app).getNextStartedService();
        assertEquals("uk.co.oblero.onelan.updateservice.service.intent.CHECK_UPDATE", handOff.getAction());
        assertEquals("uk.co.oblero.onelan.updateservice", handOff.getPackage());
        // The files extra is a serializable list holding only the downloaded player.apk.
        assertEquals(Arrays.asList(new File(downloads, "player.apk")), handOff.getSerializableExtra("files"));
        assertEquals("uk.co.oblero.onelan.player", handOff.getStringExtra("package"));
        assertEquals("uk.co.oblero.onelan.player.LayoutActivity", handOff.getStringExtra("activity"));
        assertArrayEquals(apk, Files.readAllBytes(new File(downloads, "player.apk").toPath()));
        // old.apk's range excludes the build, so it is never downloaded.
        assertFalse(new File(downloads, "old.apk").exists());
    }
}
