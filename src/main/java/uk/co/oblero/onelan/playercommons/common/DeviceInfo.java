package uk.co.oblero.onelan.playercommons.common;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.oblero.onelan.playercommons.R;
import uk.co.oblero.onelan.playercommons.Service.Branding;
import uk.co.oblero.onelan.playercommons.Service.StorageInfo;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class DeviceInfo {
    /**
     * Taken once when the class is initialised, so PlayerLogger.initialize must have run before
     * DeviceInfo is first touched, or this stays null.
     */
    private static final PlayerLogger log = PlayerLogger.getInstance();

    /**
     * Selectors for lookupVersion; any other value yields "[unknown]".
     */
    public static final int SOFTWARE_BUILD = 1;
    public static final int GIT_SHA = 2;

    private final String softwareInfo;
    private final String version;
    private final String build;
    private final String contact;
    private final String screenInfo;
    private final String memoryInfo;
    private final String rootStatus;

    public DeviceInfo(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        version = playerVersion();
        build = lookupVersion(GIT_SHA);
        // Must come after version and build are assigned, because buildSoftwareInfo reads both
        // fields and would otherwise embed "null".
        softwareInfo = buildSoftwareInfo(context);
        contact = contactText(context);
        screenInfo = describeScreen(wm);
        memoryInfo = describeMemory();
        rootStatus = describeRootStatus();
    }

    public String getContact() {
        return contact;
    }

    public static String contactText(Context context) {
        return Branding.applyBranding(context, context.getResources().getString(R.string.Contact));
    }

    public String getVersion() {
        return version;
    }

    public String getSoftwareInfo() {
        return softwareInfo;
    }

    private String buildSoftwareInfo(Context context) {
        String sa = "Software " + version + " (" + build + ")";
        sa += "\n" + Branding.applyBranding(context, context.getResources().getString(R.string.CopyrightNotice));
        return sa;
    }

    public static Rect getScreenRect(WindowManager wm) {
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Delegates to the two-argument overload, which uses the metrics size only as a fallback.
        return getScreenRect(wm, metrics);
    }

    public static String describeScreen(WindowManager wm) {
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Width and height come from the full display rect rather than metrics.widthPixels; only
        // densityDpi is read from metrics.
        Rect r = getScreenRect(wm, metrics);
        //noinspection StringBufferReplaceableByString
        StringBuilder sb = new StringBuilder();
        sb.append("Reported full screen size is ");
        sb.append(r.width()).append("px wide by ");
        sb.append(r.height()).append("px high at ");
        sb.append(metrics.densityDpi).append(" dpi");
        return sb.toString();
    }

    /**
     * On API 17+ the real display size replaces the metrics values. Before that, hidden
     * getRawWidth/getRawHeight are called by reflection, and if they are missing or fail, the
     * metrics size passed in is kept.
     */
    public static Rect getScreenRect(WindowManager wm, DisplayMetrics metrics) {
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        DisplayMetrics realMetrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(realMetrics);
            width = realMetrics.widthPixels;
            height = realMetrics.heightPixels;
        } else {
            Method mGetRawH;
            try {
                mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                // invoke returns an Object, so the boxed int is cast to Integer. If getRawWidth
                // succeeds but getRawHeight throws, width holds the raw value while height keeps
                // the metrics value.
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e)
            {
                log.logException(LogCategories.LogCategory.UI.toString(), "Unable to get Real Window Size: ", e);
            }
        }
        // Anchored at the origin, so width() and height() of the result are exactly the sizes
        // found.
        return new Rect(0, 0, width, height);
    }

    public String getScreenInfo() {
        return screenInfo;
    }

    public static String describeMemory() {
        // Both counters come from external storage; used space is derived as total minus free.
        long total = StorageInfo.getInstance().getExternalTotalBytes();
        long free = StorageInfo.getInstance().getExternalFreeBytes();
        //noinspection StringBufferReplaceableByString
        StringBuilder sb = new StringBuilder();
        sb.append("Used  ");
        sb.append(formatBytes(total - free, 1024).getText());
        sb.append(" of a total of ");
        sb.append(formatBytes(total, 1024).getText());
        sb.append(".  ");
        sb.append(formatBytes(free, 1024).getText()).append(" are available for use.");
        return sb.toString();
    }

    public String getMemoryInfo() {
        return memoryInfo;
    }

    public static String describeRootStatus() {
        // canAccessAppData is asked first so the strongest status wins; isRootAvailable is
        // consulted only when that returns false.
        if (uk.co.oblero.onelan.playercommons.Service.root.RootShell2.canAccessAppData())
            return "Device is rooted and root access is provided to the app.";
        if (uk.co.oblero.onelan.playercommons.Service.root.RootShell2.isRootAvailable())
            return "Device is rooted, but root access is not provided to the app.";
        return "Device is not rooted, and some software features may be unavailable.";
    }

    public String getRootStatus() {
        return rootStatus;
    }

    /**
     * Logic for converting byte sizes into a string representation.
     */
    private static FormattedSize formatBytes(double bytes, long base, List<String> units) {
        final FormattedSize size;
        // Values below one base unit, including zero, stay unscaled with the first unit. The lists
        // here start with an empty unit, so 512 bytes become "512.0" through Double.toString.
        if (bytes < base || units.size() == 1) {
            size = new FormattedSize(bytes, units.get(0));
        } else {
            // Power is the integer part of the base-1024 logarithm: for 6442450944 bytes it is 3,
            // the scale is 1024^3 = 1073741824, the value divides exactly to 6, and the text is
            // "6.000Gi".
            final int power = (int) (Math.log(bytes) / Math.log(base));
            // Clamps to the last listed unit, so 5 x 1024^5 bytes (power 5) is shown as
            // "5120.000Ti".
            final int powerOrMax = power >= units.size() ? units.size() - 1 : power;
            final double scaleFactor = Math.pow(base, powerOrMax);

            if (bytes % scaleFactor == 0) {
                // Exact multiple of the scale factor, so pass the whole number
                size = new FormattedSize((int) (bytes / scaleFactor), units.get(powerOrMax));
            } else {
                size = new FormattedSize(bytes / scaleFactor, units.get(powerOrMax));
            }
        }

        return size;
    }

    /**
     * Translates the number of bytes into a human-readable format (e.g., 2.100Gi,
     * or 20.000M).
     */
    private static FormattedSize formatBytes(double bytes, int base) {
        final List<String> units;

        // Any other base gets decimal unit labels, while the base itself is still used as the
        // divisor.
        if (base == 1024)
            units = Arrays.asList("", "Ki", "Mi", "Gi", "Ti");
        else
            units = Arrays.asList("", "k", "M", "G", "T");

        return formatBytes(bytes, base, units);
    }

    public static String playerVersion() {
        return lookupVersion(SOFTWARE_BUILD);
    }

    public static String lookupVersion(int what) {
        // Returns a fixed string per selector; any exception in the switch is logged after the
        // try, and the current value is still returned.
        String version = "[unknown]";
        Exception e = null;
        try {
            switch (what) {
                case SOFTWARE_BUILD:
                    version = "2.1.13.182761";
                    break;
                case GIT_SHA:
                    version = "g6f2e141d".toUpperCase();
                    break;
                default:
                    version = "[unknown]";
                    break;
            }
        } catch (Exception ex) {
            e = ex;
        }

        if (e != null) {
            log.logException(LogCategories.LogCategory.UI.toString(), "Unable to get Player version", e);
        }

        return version;
    }

    /**
     * Builds its display text once in the constructor; getText returns that text.
     */
    private static class FormattedSize {
        private final String unit;
        private final String text;

        public FormattedSize(final double value, final String unit) {
            this.unit = unit;

            if (!unit.isEmpty()) {
                // Locale.UK keeps the decimal separator a dot regardless of device locale, and
                // %.3f always shows three places, e.g. 2.1 with "Gi" gives "2.100Gi".
                text = String.format(Locale.UK, "%.3f", value) + unit;
            } else {
                text = Double.toString(value);
            }
        }

        public String getText() {
            return text;
        }
    }

}
