package uk.co.oblero.onelan.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/** The host's part under Robolectric: pushes files, starts activities as Android would, reads screens. */
public class Device {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Copies a folder's files onto the device's external storage, as adb push would. */
    public static void push(File folder) throws IOException {
        Path from = folder.toPath(), to = storage().toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Android creates the manifest's Application. */
    public static Application app() {
        storage();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device's one external storage, mounted: Robolectric reports it removed and keeps its public directories apart
     * from it, a device does neither.
     */
    public static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        return root;
    }

    /**
     * Certifies this device for a build verified.xml does not list: writes the local branding-models file
     * (SettingsService.getSettingsFile) naming Robolectric's make and model, which has no NFC. Call before the app starts.
     */
    public static void certify() throws IOException {
        Path models = storage().toPath().resolve("PlayerSettings/branding_models.xml");
        Files.createDirectories(models.getParent());
        Files.write(models, ("<models><model make=\"" + Build.MANUFACTURER + "\" model=\"" + Build.MODEL
                + "\" oem_name=\"Robolectric Player\" nfcSupported=\"false\" /></models>").getBytes());
    }

    /**
     * A new process, as a device starts one per run: the tests share one JVM, so the singletons an earlier test's App
     * set up once (services bound to that App and its files) are dropped, and this test's App makes its own. Android
     * makes a manifest receiver after the Application, Robolectric before it: receivers whose static logger was taken
     * before any player log existed get one (a first log when no App has run yet). The earlier run's background tasks
     * end with it (AsyncTask's threads are the JVM's: a task left polling would hold its serial executor). Call first.
     */
    public static void newProcess() throws ReflectiveOperationException, IOException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("AsyncTask #")) t.interrupt();
        java.lang.reflect.Field log = PlayerLogger.class.getDeclaredField("instance");
        log.setAccessible(true);
        if (log.get(null) == null) log.set(null, new PlayerLogger(File.createTempFile("player", ".log")));
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        java.lang.reflect.Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        for (String name : "player.Service.NetworkChangedReceiver playercommons.Service.USBMount".split(" ")) {
            java.lang.reflect.Field f = Class.forName("uk.co.oblero.onelan." + name).getDeclaredField("logger");
            f.setAccessible(true);
            if (f.get(null) != null) continue;
            Object base = unsafeClass.getMethod("staticFieldBase", java.lang.reflect.Field.class).invoke(unsafe, f);
            long offset = (Long) unsafeClass.getMethod("staticFieldOffset", java.lang.reflect.Field.class).invoke(unsafe, f);
            unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, log.get(null));
        }
        for (String name : ("player.Service.ChannelService player.Service.ReportService player.Service.SoftwareUpdateService"
                + " player.Service.ChannelManager player.Service.StatusHelper player.Service.ScheduleAlarms player.Service.licensing.LicenseManager"
                + " player.UserInterface.Playback.PlaybackDecider player.model.crash.CrashDatabase player.model.application.DatabaseHelper"
                + " player.localinfo.LocalInformationDatabase player.upgradedb.UpgradeDbHelper playercommons.Service.StorageInfo"
                + " playercommons.Service.UsbStateMonitor").split(" ")) {
            Class<?> c = Class.forName("uk.co.oblero.onelan." + name);
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Starts an activity for the intent and follows the activities it starts in turn. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            stack.add(c);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return follow();
    }

    public Activity launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app(), LayoutActivity.class));
        return start(i);
    }

    public Activity open(String className) {
        return start(new Intent().setComponent(new ComponentName(app().getPackageName(), className)));
    }

    /** Runs the main looper for the given time, starting the activities that are asked for. */
    public Activity run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
        }
        return foreground();
    }

    public Activity follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                next.setComponent(next.resolveActivity(app().getPackageManager()));
                if (next.getComponent() == null) continue;
            }
            if (!next.getComponent().getPackageName().equals(app().getPackageName())) continue;
            Activity top = foreground();
            if (top != null && !top.isFinishing()) stack.get(stack.size() - 1).pause().stop();
            start(next);
        }
        while (!stack.isEmpty() && foreground().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
        return foreground();
    }

    public Activity foreground() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The user comes back from another app's screen (Wi-Fi settings, the device-admin request): the top activity resumes. */
    public Activity comeBack() {
        stack.get(stack.size() - 1).pause().resume();
        return follow();
    }

    /** The user taps the view n times on one spot, 100 ms apart (the five-tap gesture; its detector reads the wall clock). */
    public Activity taps(View v, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            long t = android.os.SystemClock.uptimeMillis();
            for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 40, 40, 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return follow();
    }

    /**
     * A box whose external storage is its USB stick: certified with usb_search_type="A", where UsbStateMonitor takes the
     * external storage for a stick when its path names usb, so the storage moves onto such a folder. Call first, in place
     * of certify(); the app learns of the stick from the MEDIA_MOUNTED broadcast (mountUsb).
     */
    public static File usbStorage() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("usb-stick"));
        certify();
        Path models = storage().toPath().resolve("PlayerSettings/branding_models.xml");
        Files.write(models, new String(Files.readAllBytes(models)).replace("/>", "usb_search_type=\"A\" />").getBytes());
        return storage();
    }

    /** The stick is plugged in: Android's MEDIA_MOUNTED broadcast for its folder. */
    public static void mountUsb() {
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.fromFile(storage())).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts on a screen: each shown TextView's text, and each web view's page. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) v);
            String data = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : null;
            out.add(data != null ? data.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim() : "page " + web.getLastLoadedUrl());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    public static void screenshot(Activity a, File png) throws IOException {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
