package uk.co.oblero.onelan.player.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.Service.dhcp.DhcpConnectionRecovery;
import uk.co.oblero.onelan.player.Service.dhcp.DhcpManager;
import uk.co.oblero.onelan.playercommons.Service.root.CommandResult;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;

/**
 * URL mode: the host in dhcpConnection.url is tried on https (443, nothing listens) then http (80, a server the
 * test starts; tests run as root). Each failed check queues the interface recovery through the shell (the executor
 * stand-in records the commands; its empty netcfg output lists no interface), and the sixth failure in a row reboots.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkWatchdogTest {
    private static int failures(Object watchdog) throws Exception {
        Field f = watchdog.getClass().getDeclaredField("failureCount");
        f.setAccessible(true);
        return f.getInt(watchdog);
    }

    /** Legacy mode (a model that needs DHCP reboots, no connection URL): the 5-minute check reads the packet counts and goes on. */
    @Test
    public void packetCountCheckReadsTheCountsAndGoesOn() throws Exception {
        Device.newProcess();
        Device.certify();
        Path models = Device.storage().toPath().resolve("PlayerSettings/branding_models.xml");
        Files.write(models, new String(Files.readAllBytes(models)).replace("/>", "requiresDhcpReboot=\"true\" root_type=\"executor\" />").getBytes());
        Device.app();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        DhcpManager.runChecks();
        Class<?> legacy = Class.forName(DhcpManager.class.getPackage().getName() + ".DhcpRecoveryQuery");
        Method instance = legacy.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Object query = instance.invoke(null);
        // The empty netcfg listing has no address: the first check counts a failure, after reading /proc/net/dev.
        NtpTest.until(() -> {
            try {
                return failures(query) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(com.a.a.a.a.commands.contains("cat /proc/net/dev"));
        Field task = legacy.getDeclaredField("checkTask");
        task.setAccessible(true);
        assertFalse(((Future<?>) task.get(query)).isDone());
    }

    /** Through su, a run of commands whose output and error text each outgrow a pipe comes back whole instead of blocking. */
    @Test
    public void rootShellReturnsALongOutputWhole() throws Exception {
        Device.newProcess();
        Device.app();
        RootShell2.mode = "tools";
        Path line = Files.createTempFile("line", ".txt");
        Files.write(line, "0123456789012345678901234567890123456789012345678\n".getBytes());
        String[] commands = Collections.nCopies(2000, "cat " + line).toArray(new String[0]);
        Future<CommandResult> result = Executors.newSingleThreadExecutor().submit(() -> RootShell2.executeAsRoot(commands));
        assertEquals(100000, result.get(30, TimeUnit.SECONDS).getOutput().length());
    }

    @Test
    public void failedChecksRunTheRecoveryAndTheSixthInARowReboots() throws Exception {
        Device.newProcess();
        Device.certify();
        Path models = Device.storage().toPath().resolve("PlayerSettings/branding_models.xml");
        Files.write(models, new String(Files.readAllBytes(models)).replace("/>", "root_type=\"executor\" />").getBytes());
        Application app = Device.app();
        // Past the 90 s after boot in which checks are skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        List<String> commands = com.a.a.a.a.commands;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dhcpConnection.url", "http://127.0.0.1/").commit();
            DhcpManager.runChecks();
            DhcpConnectionRecovery watchdog = DhcpConnectionRecovery.getInstance();
            Field task = DhcpConnectionRecovery.class.getDeclaredField("checkTask");
            task.setAccessible(true);
            NtpTest.until(() -> {
                try {
                    return task.get(watchdog) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            commands.clear();
            // The minute's check, as the scheduler runs it.
            Constructor<?> c = Class.forName(DhcpConnectionRecovery.class.getName() + "$UrlCheckTask").getDeclaredConstructor(DhcpConnectionRecovery.class, String.class);
            c.setAccessible(true);
            Runnable check = (Runnable) c.newInstance(watchdog, "127.0.0.1");
            server.stop(0);
            for (int i = 0; i < 5; i++) check.run();
            assertEquals(5, failures(watchdog));
            // Reachable again: the count starts over.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.start();
            check.run();
            assertEquals(0, failures(watchdog));
            server.stop(0);
            for (int i = 0; i < 5; i++) check.run();
            NtpTest.until(() -> commands.size() == 10);
            assertEquals(Collections.nCopies(10, "netcfg"), commands);
            check.run();
            NtpTest.until(() -> commands.size() == 11);
            assertEquals("reboot now", commands.get(10));
        } finally {
            server.stop(0);
        }
    }
}
