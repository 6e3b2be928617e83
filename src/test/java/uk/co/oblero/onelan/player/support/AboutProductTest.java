/*
 * Drives the about screen and checks what it reports. Fake storage statistics are registered
 * before the app and the activity start. The activity's visible texts are then read, along with
 * the summaries of rows further down, which are looked up by preference key. The click helper goes
 * through the list view so that the activity's own item-click handling runs, and that handling
 * opens the licences dialog.
 */
package uk.co.oblero.onelan.player.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.UserInterface.AboutProductActivity;

/** The about screen's device and software values, its open-source licences page and its licensed-features row. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AboutProductTest {
    /**
     * Finds each row whose adapter item is this exact preference object (identity, not equality)
     * and clicks it with that row's view, position and id; a key that matches no row clicks
     * nothing.
     */
    private static void click(AboutProductActivity about, String key) {
        Preference preference = about.findPreference(key);
        ListView list = about.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
        }
    }

    /**
     * Throws NullPointerException if the key has no preference or the preference has no summary,
     * which fails the test at that point.
     */
    private static String summary(AboutProductActivity about, String key) {
        return about.findPreference(key).getSummary().toString();
    }

    @Test
    public void valuesLicencesPageAndUnlicensedFeatures() throws Exception {
        Device.newProcess();
        Device.certify();
        // Registers 1048576 blocks with 262144 free and 262144 available; with the shadow's
        // 4096-byte blocks that is 4 GiB in total and 1 GiB free, so 3 GiB used, as asserted
        // below.
        ShadowStatFs.registerStats(Device.storage(), 1048576, 262144, 262144);
        Device.app();
        AboutProductActivity about = (AboutProductActivity) new Device().open(AboutProductActivity.class.getName());
        String texts = String.join("\n", Device.texts(about.getWindow().getDecorView()));
        // Joining the texts with newlines lets each label and its value be matched in one contains
        // check.
        assertTrue(texts, texts.contains("Serial number\nSerial Number Not licensed\nSoftware version\nSoftware 2.1.13.182761"));
        assertTrue(texts, texts.contains("Hardware\nRobolectric Player\nTechnical support\nSupport: support@example.com"));
        // The rows below the screen's end.
        assertTrue(summary(about, "androidVersion").startsWith("Android version 15.\nBuild version: "));
        assertEquals("Reported full screen size is 320px wide by 470px high at 160 dpi", summary(about, "screenResolution"));
        // The doubled spaces are part of the screen's own format string.
        assertEquals("Used  3.000Gi of a total of 4.000Gi.  1.000Gi are available for use.", summary(about, "discSpace"));
        assertEquals("Device is rooted and root access is provided to the app.", summary(about, "rootedDevice"));
        assertEquals("Not licensed", summary(about, "licenseFeatures"));

        click(about, "openSourceLicenses");
        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open-source licences", shadowOf(licences).getTitle().toString());
        // The dialog's content view is a WebView, and its shadow records the last URL it loaded,
        // here the bundled asset page.
        assertEquals("file:///android_asset/license/index.html", shadowOf((WebView) shadowOf(licences).getView()).getLastLoadedUrl());
        // Reads the same asset directly to check that the page itself carries licence text.
        String page = IOUtils.toString(about.getAssets().open("license/index.html"), "UTF-8");
        assertTrue(page, page.contains("Apache License"));
        licences.dismiss();

        // Not licensed: the licensed-features row opens no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        click(about, "licenseFeatures");
        // Comparing the dialog count before and after avoids reading the licences dialog, which is
        // still the latest one.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
