package uk.co.oblero.onelan.player.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;

import server.ManagementServer;
import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.NetworkTaskService.CancelToken;
import uk.co.oblero.onelan.player.Service.NetworkTaskService.RetryMode;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.TestChannel;

/** ChannelService against the stand-in management server: md5sum, control file and channel files into pending, then active, in the realm only. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChannelSubscriptionTest {
    /**
     * Each test gets a fresh root for the served files and keystores, deleted after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds either an HttpServer or an HttpsServer, since HttpsServer extends HttpServer.
     */
    private HttpServer server;

    @After
    public void stop() {
        // Null when the test failed before any server started; stop(0) closes without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    private static String status() {
        return StatusHelper.getInstance().getChannelStatus().getName();
    }

    @Test
    public void channelIsDownloadedCheckedAndActivated() throws Exception {
        Device.newProcess();
        // Port 0 lets the system pick a free port, read back below from getAddress.
        server = ManagementServer.start(folder.getRoot(), 0, "player", "secret");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/chan";
        Map<String, byte[]> channel = TestChannel.files(0);
        // The real checksum is kept before the file on disk is overwritten, so it can be restored
        // and used to name the pending control file.
        String md5 = new String(channel.get("control/channel_control.xml.md5sum"));
        File served = new File(folder.getRoot(), "chan");
        serve(channel, served);
        File md5sum = new File(served, "control/channel_control.xml.md5sum");
        // Served md5sum replaced by text that is no checksum, so the first real run stops at
        // checksum validation.
        Files.write(md5sum.toPath(), "not a checksum".getBytes());

        ChannelService service = subscribe(url);
        // The licence check refuses to run the subscription.
        assertEquals("Feature is not licensed.", status());

        // Behind the check: a checksum file that is no checksum is refused, then the channel's own realm check refuses it.
        assertEquals(RetryMode.POLL, service.performTask(new CancelToken()));
        // Only the prefix and suffix are checked, so the expected file's path in between may vary.
        assertTrue(status(), status().startsWith("Expecting file : ") && status().endsWith(" to contain a valid checksum"));
        // With the real checksum the control file downloads; the refusal now comes from the realm
        // check and returns RETRY.
        Files.write(md5sum.toPath(), md5.getBytes());
        assertEquals(RetryMode.RETRY, service.performTask(new CancelToken()));
        assertEquals("Unable to check for Channel Update due to download problem - Unable to download this Channel as it is not in the ACME Channel realm", status());
        // The control file is kept in pending under its checksum, under channel/ rather than the
        // served control/.
        File control = new File(service.getPendingDir(), "channel/channel_control.xml." + md5 + ".channel");
        assertArrayEquals(channel.get("control/channel_control.xml"), Files.readAllBytes(control.toPath()));
        // A refused channel leaves nothing active.
        assertFalse(service.getActiveControlFile().exists());

        // The channel listing the realm file: each file is fetched to pending (one left there corrupt is checked by MD5 and
        // fetched again), then all are activated.
        byte[] page = channel.get("media/page.html");
        // A zero-filled file of the right length under the name a good copy would have: name and
        // size match, only the MD5 shows it is corrupt.
        File stale = new File(service.getPendingDir(), "media/page.html." + TestChannel.md5(page) + ".channel");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[page.length]);
        // Empty attributes mean no start date, so activation happens in this same performTask.
        listRealm(channel, served, "");
        assertEquals(RetryMode.POLL, service.performTask(new CancelToken()));
        assertEquals("Activated new Channel 'Test channel' (ID: test-channel-1)", status());
        // The realm file is in the map too, because listRealm put it there, so it must also be
        // active.
        assertActive(channel, service);
        assertFalse(service.getPendingDir().exists());
    }

    @Test
    public void channelWithAStartDateWaitsInPendingUntilThen() throws Exception {
        Device.newProcess();
        server = ManagementServer.start(folder.getRoot(), 0, "player", "secret");
        Map<String, byte[]> channel = TestChannel.files(0);
        File served = new File(folder.getRoot(), "chan");
        serve(channel, served);
        // A start date four seconds ahead, written as yyyy-MM-dd HH:mm:ss in UTC.
        String start = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.now().plusSeconds(4));
        listRealm(channel, served, " activate_after=\"" + start + "\"");
        // Here the realm file is listed before subscribing, so the first run is not refused.
        ChannelService service = subscribe("http://127.0.0.1:" + server.getAddress().getPort() + "/chan");

        // No channel plays yet: the new one is downloaded, kept in pending and activated at its start date.
        assertEquals(status(), RetryMode.POLL, service.performTask(new CancelToken()));
        assertFalse(service.getActiveControlFile().exists());
        // Waits up to 100 × 100 ms, about 10 s, to cover the 4 s delay; if it never activates,
        // assertActive fails next.
        for (int i = 0; i < 100 && !service.getActiveControlFile().exists(); i++) Thread.sleep(100);
        assertActive(channel, service);
        assertEquals("Activated new Channel 'Test channel' (ID: test-channel-1)", status());
    }

    /**
     * With self-signed certificates allowed, a management server that shows its own self-signed certificate is reached;
     * one whose certificate an issuer the device does not trust signed is still refused, unless all are allowed.
     */
    @Test
    public void selfSignedSettingTrustsOnlyASelfSignedCertificate() throws Exception {
        Device.newProcess();
        // A self-signed RSA key pair valid for two days, with CN=localhost matching the host in
        // the https URL.
        keytool("-genkeypair", "-keystore", "self.p12", "-alias", "cms", "-dname", "CN=localhost", "-keyalg", "RSA", "-validity", "2");
        // -ext bc:c marks this certificate as a CA, so it can sign the server certificate below.
        keytool("-genkeypair", "-keystore", "ca.p12", "-alias", "ca", "-dname", "CN=Unknown issuer", "-keyalg", "RSA", "-validity", "2", "-ext", "bc:c");
        keytool("-exportcert", "-keystore", "ca.p12", "-alias", "ca", "-rfc", "-file", "ca.pem");
        keytool("-genkeypair", "-keystore", "issued.p12", "-alias", "cms", "-dname", "CN=localhost", "-keyalg", "RSA", "-validity", "2");
        // The issuer certificate must be in the store before the signed reply is imported, so
        // keytool can build the chain.
        keytool("-importcert", "-keystore", "issued.p12", "-alias", "ca", "-file", "ca.pem", "-noprompt");
        keytool("-certreq", "-keystore", "issued.p12", "-alias", "cms", "-file", "cms.csr");
        keytool("-gencert", "-keystore", "ca.p12", "-alias", "ca", "-infile", "cms.csr", "-outfile", "cms.pem", "-rfc", "-validity", "2");
        // Replaces the cms entry's self-signed certificate with the one the CA signed.
        keytool("-importcert", "-keystore", "issued.p12", "-alias", "cms", "-file", "cms.pem", "-noprompt");

        ChannelService service = subscribe(https("self.p12"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());
        service.performTask(new CancelToken());
        // With no allowance the handshake fails, so the served body never arrives and the status
        // lacks the prefix that body would produce.
        assertFalse(status(), status().startsWith("Expecting file : "));
        // Once allowed, the server is reached: the served md5sum is read, and refused as no checksum.
        prefs.edit().putBoolean("allowSelfSignedCerts", true).commit();
        // No onSettingsChanged here: the changed preference takes effect on the next run as it
        // stands.
        service.performTask(new CancelToken());
        assertTrue(status(), status().startsWith("Expecting file : "));

        // Stopped first because https() overwrites the field, and stop() would then reach only the
        // second server.
        server.stop(0);
        prefs.edit().putString("subscribe.channelURL", https("issued.p12")).commit();
        // The URL changed, so the settings are applied again as the settings screen would.
        service.onSettingsChanged();
        service.performTask(new CancelToken());
        // allowSelfSignedCerts is still true, yet the CA-issued certificate is refused.
        assertFalse(status(), status().startsWith("Expecting file : "));
        prefs.edit().putBoolean("allowAllCerts", true).commit();
        service.performTask(new CancelToken());
        assertTrue(status(), status().startsWith("Expecting file : "));
    }

    private void keytool(String... args) throws Exception {
        // keytool comes from the running JVM's java.home; every call gets storepass secret, which
        // https() also uses to load the stores.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storepass", "secret"));
        command.addAll(Arrays.asList(args));
        // Run in the temporary folder, so the relative keystore and file names land there; stderr
        // is merged into the output used as the failure message.
        Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot block the child process.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    /** Starts an HTTPS server on 127.0.0.1 (localhost, the name its certificates give) showing the keystore's certificate and answering every request with a body that is no checksum. */
    private String https(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(folder.getRoot(), keystore))) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; only the server's own key is
        // configured.
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path answers 200 with a body that is no checksum, so reaching the server shows up
        // as the checksum refusal.
        https.createContext("/", exchange -> {
            byte[] body = "not a checksum".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        server = https;
        return "https://localhost:" + https.getAddress().getPort() + "/chan";
    }

    /** Puts the channel's files where the server's folder holds them, each as path.md5.channel beside its md5sum. */
    private static void serve(Map<String, byte[]> channel, File served) throws IOException {
        for (Map.Entry<String, byte[]> f : channel.entrySet()) {
            // For example media/page.html becomes media/page.html.<md5 of its bytes>.channel;
            // md5sum files keep their own name.
            String name = f.getKey().endsWith(".md5sum") ? f.getKey() : f.getKey() + "." + TestChannel.md5(f.getValue()) + ".channel";
            // Nested paths such as media/ need their parent folders first.
            new File(served, name).getParentFile().mkdirs();
            Files.write(new File(served, name).toPath(), f.getValue());
        }
    }

    /** Serves the control file again listing the realm file, with the given attributes on channel_control. */
    private static void listRealm(Map<String, byte[]> channel, File served, String attributes) throws IOException {
        // Added to the map so assertActive also expects it active.
        channel.put("control/channel_realm.T05FTEFOCg.dat", "realm".getBytes());
        Files.write(new File(served, "control/channel_realm.T05FTEFOCg.dat.fb9d49984aa331cea8aff1b5f19a04d0.channel").toPath(), "realm".getBytes());
        // Puts the attributes into the opening tag after level="900" and the realm entry before
        // the closing tag; size 5 is the length of "realm". If the template lacks either string,
        // replace changes nothing.
        byte[] listed = new String(channel.get("control/channel_control.xml")).replace("level=\"900\">", "level=\"900\"" + attributes + ">")
                .replace("</channel_control>", "<file href=\"file:control/channel_realm.T05FTEFOCg.dat\" size=\"5\" md5sum=\"fb9d49984aa331cea8aff1b5f19a04d0\"/>\n</channel_control>").getBytes();
        channel.put("control/channel_control.xml", listed);
        // The rewritten control file is served under its new checksum, and the md5sum is updated
        // to match, so the service fetches the new version.
        Files.write(new File(served, "control/channel_control.xml." + TestChannel.md5(listed) + ".channel").toPath(), listed);
        Files.write(new File(served, "control/channel_control.xml.md5sum").toPath(), TestChannel.md5(listed).getBytes());
    }

    /** Subscribes as the settings screen stores and applies it, with space on the storage. */
    private static ChannelService subscribe(String url) {
        Application app = Device.app();
        // 1 << 20 = 1048576 blocks in all, 1 << 19 = 524288 free and available, so the storage
        // reports space.
        ShadowStatFs.registerStats(Device.storage(), 1 << 20, 1 << 19, 1 << 19);
        // commit writes synchronously, so the settings are stored before onSettingsChanged reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("subscribe.enable", true).putString("subscribe.channelURL", url)
                .putString("subscribe.username", "player").putString("subscribe.password", "secret")
                .putInt("subscribe.pollInterval.seconds", 300).putInt("subscribe.retryInterval.seconds", 120).commit();
        ChannelService service = ChannelService.getInstance();
        service.onSettingsChanged();
        return service;
    }

    private static void assertActive(Map<String, byte[]> channel, ChannelService service) throws IOException {
        for (Map.Entry<String, byte[]> f : channel.entrySet()) {
            // md5sum entries are skipped; every other file must be in the active directory at its
            // plain path with the served bytes.
            if (!f.getKey().endsWith(".md5sum")) assertArrayEquals(f.getKey(), f.getValue(), Files.readAllBytes(new File(service.getActiveDir(), f.getKey()).toPath()));
        }
    }
}
