package uk.co.oblero.onelan.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.oblero.onelan.player.Service.licensing.TlsSocketFactory;
import uk.co.oblero.onelan.player.UserInterface.logging.GestureDetector;
import uk.co.oblero.onelan.player.UserInterface.logging.TemplateRenderer;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.MediaDurationTracker;
import uk.co.oblero.onelan.playercommons.Service.Branding;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Player-wide defaults and helpers: setting defaults, screen orientation, restart, network state,
 * the HTTP client and the wizard pages.
 */
public class PlayerConfig {

    private static final String TAG = "PlayerConfig";

    public enum ScreenOrientation {
        AUTOMATIC, PORTRAIT, REVERSE_PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE;

        /** A null or unknown name gives defaultScreenOrientation. */
        public static ScreenOrientation parse(String name) {
            for (ScreenOrientation value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return defaultScreenOrientation;
        }
    }

    public enum UpdateMode {
        DISABLED, CHECK_ONLY, DOWNLOAD_ONLY, DOWNLOAD_INSTALL;

        /** A null or unknown name gives DEFAULT_UPDATE_MODE. */
        public static UpdateMode parse(String name) {
            for (UpdateMode value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return DEFAULT_UPDATE_MODE;
        }
    }

    public static final ScreenOrientation defaultScreenOrientation = ScreenOrientation.AUTOMATIC;
    public static final GestureDetector.Corner defaultRestrictTapMode = GestureDetector.Corner.NONE;
    public static final UpdateMode DEFAULT_UPDATE_MODE = UpdateMode.DISABLED;

    private static PlayerLogger log() {
        return PlayerLogger.getInstance();
    }

    /**
     * Writes the defaults of the settings that are read back with valueOf or dereferenced without
     * a null check, only where no value is stored yet.
     */
    public static void initDefaults(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        final String[][] defaults = {
                {SettingsService.SCREEN_ORIENTATION, defaultScreenOrientation.name()},
                {SettingsService.RESTRICT_TAP_MODE, defaultRestrictTapMode.name()},
                {SettingsService.UPDATE_MODE, DEFAULT_UPDATE_MODE.name()},
                {SettingsService.CHANNEL_URL, ""},
                {SettingsService.REPORT_URL, ""},
                {SettingsService.UPDATE_URL, ""},
                {SettingsService.DHCP_CONNECTION_URL, ""}};
        for (String[] entry : defaults) {
            if (prefs.getString(entry[0], null) == null) {
                editor.putString(entry[0], entry[1]);
            }
        }
        editor.commit();
    }

    /**
     * Applies the stored orientation system-wide by locking the user rotation. AUTOMATIC leaves
     * the rotation to the Android auto-rotate setting.
     */
    public static void applyScreenOrientation(Context context) {
        final ScreenOrientation orientation = ScreenOrientation.parse(SettingsService.getSetting(context, SettingsService.SCREEN_ORIENTATION));
        if (orientation == ScreenOrientation.AUTOMATIC) {
            return;
        }
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getRealSize(size);
        final boolean sideways = (display.getRotation() % 2) == 1;
        final boolean naturalLandscape = (size.x > size.y) != sideways;
        // Surface rotations on a portrait-natural display; a landscape-natural one is 270 degrees on.
        final int[] portraitNatural = {0, 0, 2, 1, 3};
        final int rotation = (portraitNatural[orientation.ordinal()] + (naturalLandscape ? 3 : 0)) % 4;
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, rotation);
        } catch (RuntimeException e) {
            log().logException(TAG, "Failed to apply screen orientation " + orientation, e);
        }
    }

    /**
     * Relaunches the player's entry activity a second from now and ends this process.
     */
    public static void restartApp(Context context) {
        log().logInfo(TAG, "Restarting the application");
        final Intent intent = new Intent().setClassName(context, "uk.co.oblero.onelan.player.LayoutActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pending);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static NetworkInfo activeNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * CONNECTED when the active network is connected, UNKNOWN while it connects, ERROR without one.
     */
    public static ChannelStatus getNetworkState(Context context) {
        final NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "No network connection");
        } else if (info.isConnected()) {
            return new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED, "Connected to " + info.getTypeName() + " network");
        } else if (info.isConnectedOrConnecting()) {
            return new ChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, "Connecting to " + info.getTypeName() + " network");
        }
        return new ChannelStatus(ChannelStatus.ConnectionState.ERROR, info.getTypeName() + " network is disconnected");
    }

    public static boolean isOffline(Context context) {
        final NetworkInfo info = activeNetwork(context);
        return info == null || !info.isConnected();
    }

    /**
     * The label of a network service, e.g. "Channel Subscription" (full) or "Channel" (short).
     * Other names are returned as given.
     */
    public static String getServiceLabel(String serviceName, boolean full) {
        switch (serviceName) {
            case "CHANNEL":
                return full ? "Channel Subscription" : "Channel";
            case "REPORT":
                return full ? "Operational Report" : "DSM";
            case "UPDATE":
                return full ? "Software Update" : "Update";
            default:
                return serviceName;
        }
    }

    public static String getServiceLabel(LogCategory category, boolean full) {
        return getServiceLabel(category.name(), full);
    }

    /**
     * HTTPS goes through TlsSocketFactory (TLS 1.1/1.2), which trusts every certificate when all
     * certificates are allowed, and also a self-signed one when self-signed certificates are.
     */
    public static DefaultHttpClient createHttpClient(Context context) {
        final boolean trustAll = SettingsService.getPreferenceBoolean(context, SettingsService.ALLOW_ALL_CERTS, false);
        final boolean trustSelfSigned = SettingsService.getPreferenceBoolean(context, SettingsService.ALLOW_SELF_SIGNED_CERTS, false);
        final DefaultHttpClient client = new DefaultHttpClient();
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new TlsSocketFactory(trustAll, trustSelfSigned), 443));
        return client;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads a wizard page from the assets, fills its placeholders and applies the branding.
     * Returns null if the page cannot be read.
     */
    public static String loadWizardHtml(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            final String html = IOUtils.toString(in, "UTF-8");
            return Branding.applyBranding(context, TemplateRenderer.render(html, new DeviceInfo(context), context));
        } catch (IOException e) {
            log().logException(TAG, "Failed to load wizard page " + assetName, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * True when the media's recent durations all ended too quickly (see MediaDurationTracker).
     */
    public static boolean isDurationKnown(MediaDurationTracker tracker) {
        return tracker.allBelowThreshold();
    }
}
