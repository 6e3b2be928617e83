/*
 * Runs the player's startup sequence once per process. It installs multidex, then brings up
 * logging, config, services and databases in a fixed order, and reloads the key services when a
 * license is present. It then applies the device's root type, registers the screen, schedule and
 * boot receivers, starts the daily reset alarm, holds a Wi-Fi lock and removes two stale
 * directories. It also installs a crash handler that restarts the app, or reboots the device after
 * repeated crashes. A static ready flag is cleared at the start of onCreate and exposed through
 * isReady and markReady.
 */
package uk.co.oblero.onelan.player;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.Service.ScheduleAlarms;
import uk.co.oblero.onelan.player.Service.ScheduleReceiver;
import uk.co.oblero.onelan.player.Service.ScreenOnReceiver;
import uk.co.oblero.onelan.player.Service.UptimeRecorder;
import uk.co.oblero.onelan.player.Service.NtpService;
import uk.co.oblero.onelan.player.Service.RebootScheduler;
import uk.co.oblero.onelan.player.Service.ReportService;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.Service.SoftwareUpdateService;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.dhcp.DhcpManager;
import uk.co.oblero.onelan.player.UserInterface.Playback.PlaybackDecider;
import uk.co.oblero.onelan.player.UserInterface.logging.GestureDetector;
import uk.co.oblero.onelan.player.model.crash.CrashDatabase;
import uk.co.oblero.onelan.player.model.crash.CrashRecords;
import uk.co.oblero.onelan.player.model.application.DatabaseHelper;
import uk.co.oblero.onelan.player.localinfo.LocalInformationDatabase;
import uk.co.oblero.onelan.player.upgradedb.UpgradeDbHelper;
import uk.co.oblero.onelan.playercommons.Service.Branding;
import uk.co.oblero.onelan.playercommons.Service.StorageInfo;
import uk.co.oblero.onelan.playercommons.Service.UsbStateMonitor;
import uk.co.oblero.onelan.playercommons.Service.root.RootShell2;
import uk.co.oblero.onelan.playercommons.logging.CriticalLogger;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.events.UncaughtThrowable;

public class App extends Application {

    private static final String TAG = "PlayerInit";

    /**
     * Set in onCreate, so it stays null until startup reaches that point.
     */
    public static GestureDetector uiController;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here so that secondary dex files are loaded before any class stored in them is
        // first touched.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();

        UncaughtThrowable.initialize(this);

        // The logger is initialized before any logInfo or logException call below, and before the
        // init methods that follow. It asks StorageInfo for space, so that comes first.
        StorageInfo.initialize();
        PlayerLogger.initialize(this);
        // Forces the ready flag to false at every launch, so isReady reports true only after
        // markReady has been called in this process.
        App.clearReady();
        PlaybackDecider.init(this);

        // Write a simple log entry for the event of the player starting up.
        PlayerLogger.getInstance().logInfo(TAG, Branding.replaceCompanyNameShort(this, "Examplesoft Android Player starting up - v2.1.13.182761"));

        registerActivityLifecycleCallbacks(new PlaybackWatchdog());

        // Start init sequence
        PlayerConfig.initDefaults(this);
        CriticalLogger.initialize(this);
        NtpService.init(this);
        StatusHelper.init(this);
        SoftwareUpdateService.initialize(this);
        ChannelService.initialise(this);
        ReportService.initialize(this);
        LicenseManager.init(this);
        CrashDatabase.initialize(this);
        DatabaseHelper.initialize(this);
        LocalInformationDatabase.initialize(this);
        UpgradeDbHelper.initialize(this);
        ChannelManager.initialize(this);
        ScheduleAlarms.init(this);

        // Relies on LicenseManager.init above; the getInstance calls in the licensed branch also
        // rely on the matching init calls earlier in the sequence, so that order must be kept.
        LicenseManager.getInstance().loadDefaultLicenses();
        // Only a licensed player reloads channels, reporting and software updates; an unlicensed
        // one keeps whatever state the init calls left.
        if (LicenseManager.getInstance().isLicensed()) {
            // Re-trigger key services
            ChannelService.getInstance().onSettingsChanged();
            ReportService.getInstance().reload();
            SoftwareUpdateService.getInstance().reload();
        }

        PlayerConfig.applyScreenOrientation(this);

        // Load the certified device models before configuring the root shell mode
        CertifiedDevice.loadModels(this);

        // Apply device-specific root and USB settings
        if(CertifiedDevice.hasOemName()) {
            // Must be set before deleteCrosswalkCache and deleteFabricDirectory query RootShell2.
            // Devices without an OEM name keep the default root mode and skip UsbStateMonitor
            // setup.
            RootShell2.mode = CertifiedDevice.getRootType();
            UsbStateMonitor.init(CertifiedDevice.getCertifiedModel());
        }
        // Registered at runtime, so this receiver only gets the boot broadcast if the process is
        // already running when the broadcast is sent.
        registerReceiver(new UptimeRecorder.StartUpBootReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));

        // Re-apply the screen orientation a few times after startup
        for (int i = 1; i < 5; i++) {
            // With i running from 1 to 4, the task fires at 2500, 5000, 7500 and 10000 ms. The
            // Handler binds to the main looper, because onCreate runs on the main thread.
            new Handler().postDelayed(DelayedInitTask.create(this), (2500 * i));
        }

        registerScreenReceiver();
        registerScheduleReceiver();

        DhcpManager.start(this);
        DhcpManager.runChecks();
        UptimeRecorder.start();
        scheduleDailyReset();
        RebootScheduler.init(this);

        acquireWifiLock();

        // From here on, uncaught exceptions in threads without their own handler go to
        // handleFatalCrash. This replaces any default handler set earlier in startup.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.create(this));

        uiController = new GestureDetector(this);

        // Runs after the root mode is set, so both deletions can use the root shell when it is
        // available.
        deleteCrosswalkCache();
        deleteFabricDirectory();
        uiController = new GestureDetector(this);
        PlayerLogger.getInstance().logInfo(TAG, Branding.replaceCompanyNameShort(this, "Examplesoft Android Player started - v2.1.13.182761"));
    }

    /**
     * Runs four times after startup, once for each DelayedInitTask posted in onCreate.
     */
    void initLateServices() {
        PlayerConfig.applyScreenOrientation(this);
    }

    // Records a fatal crash, then reboots the device after repeated crashes or restarts the app otherwise
    void handleFatalCrash(Thread thread, Throwable ex) {
        PlayerLogger.getInstance().logError("AndroidPlayer", "Fatal Crash in thread " + thread.getName() + ":" + Log.getStackTraceString(ex));
        final CrashRecords records = new CrashRecords();

        // The count is taken before this crash is recorded. If five recent crashes are already
        // stored, this one triggers a reboot; with four, the app only restarts.
        int count = records.countRecentCrashes();

        records.recordCrash(thread, ex);

        if (count >= 5) {
            RebootScheduler.getInstance().reboot(true);
        } else {
            PlayerConfig.restartApp(this);
        }
    }

    private void deleteCrosswalkCache() {
        String crosswalkCorruptFileName = "icudtl.dat";
        String crosswalkDirectoryPath = "/data/data/uk.co.oblero.onelan.player/app_xwalkcore/";
        File dir = new File(crosswalkDirectoryPath);
        File crosswalkCorruptFile = new File(dir, crosswalkCorruptFileName);
        // An empty icudtl.dat marks the directory as corrupt. If the file is missing or non-empty,
        // nothing is deleted.
        if(crosswalkCorruptFile.exists() && crosswalkCorruptFile.length() == 0) {
            PlayerLogger.getInstance().logInfo(TAG, "Crosswalk directory shows sign of corruption, deleting entire directory");
            // Uses a root shell rm -rf when root can reach app data, and otherwise
            // FileUtils.deleteDirectory. A failure is only logged, and startup carries on.
            if (RootShell2.isRootAvailable() && RootShell2.canAccessAppData()) {
                try {
                    RootShell2.execute(true, new String[]{"rm -rf " + crosswalkDirectoryPath});
                } catch (IOException | TimeoutException | InterruptedException | RootDeniedException e) {
                    PlayerLogger.getInstance().logException(TAG, "Failed to run commands", e);
                }
            } else {
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(dir);
                } catch (IOException e) {
                    PlayerLogger.getInstance().logException(TAG, "Could not delete crosswalk directory ", e);
                }
            }
        }
    }
    private void deleteFabricDirectory() {
        File fabricDirectory = new File("/data/data/uk.co.oblero.onelan.player/files/.Fabric");
        // The delete only runs when the path exists and is a directory; a plain file at that path
        // is left in place.
        if(fabricDirectory.exists() && fabricDirectory.isDirectory()) {
            PlayerLogger.getInstance().logInfo(TAG, "Fabric directory exists, deleting entire directory");
            if (RootShell2.isRootAvailable() && RootShell2.canAccessAppData()) {
                try {
                    RootShell2.execute(true, new String[]{"rm -rf " + fabricDirectory.getAbsolutePath()});
                } catch (IOException | TimeoutException | InterruptedException | RootDeniedException e) {
                    PlayerLogger.getInstance().logException(TAG, "Failed to run commands", e);
                }
            } else {
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(fabricDirectory);
                } catch (IOException e) {
                    PlayerLogger.getInstance().logException(TAG, "Could not delete fabric directory ", e);
                }
            }
        }
    }

    private void scheduleDailyReset() {
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("uk.co.oblero.onelan.RESET_SCHEDULE");
        // The elapsed-realtime trigger counts from device boot, not app start, and wakes the
        // device. If the device has been up 30 hours, the 24-hour trigger is already past, so the
        // alarm fires at once and then daily. Its action matches the filter in
        // registerScheduleReceiver.
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(this, 0, intent, 0));
    }

    private void registerScheduleReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("uk.co.oblero.onelan.RESET_SCHEDULE");
        filter.addAction("uk.co.oblero.onelan.RESET_PLAYBACK");
        // A single ScheduleReceiver handles both the daily alarm action and the playback reset
        // action. Being registered at runtime, it only hears them while the process is alive.
        registerReceiver(new ScheduleReceiver(), filter);
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenOnReceiver(), filter);
    }

    /**
     * Kept in a field so the lock object stays reachable for the life of the Application.
     */
    private WifiManager.WifiLock wifiLock;

    @SuppressWarnings("deprecation")
    private void acquireWifiLock() {
        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Full mode keeps the Wi-Fi radio active rather than letting it drop to a scan-only state.
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "AndroidPlayerWifiLock");

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        // Writing system settings can throw, for example a SecurityException when the app lacks
        // the needed permission. It is caught and logged so startup continues.
        try {
            ContentResolver resolver = getContentResolver();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                Settings.System.putInt(resolver, "wifi_sleep_policy", Settings.System.WIFI_SLEEP_POLICY_NEVER);
            } else {
                Settings.System.putInt(resolver, "wifi_sleep_policy", Settings.System.WIFI_SLEEP_POLICY_NEVER);
            }
        } catch (Exception e) {
            PlayerLogger.getInstance().logException(TAG, "Failed to set Wifi to never sleep", e);
        }
    }

    private static boolean ready = false;

    public static boolean isReady() {
        return ready;
    }

    public static void clearReady() {
        ready = false;

    }
    public static void markReady() {
        ready = true;
    }


}
