/*
 * Shows a read-only about screen built from the pref_about preference XML, with summaries filled
 * from the license manager, device info and build constants. onCreate inflates the preferences and
 * adds an optional prerelease header and a Done footer to the list once. onResume refreshes the
 * summaries each time the screen comes back to the front, so license changes made on other screens
 * show up. Two rows open dialogs when clicked: one shows the bundled open source license page and
 * one lists the licensed feature names.
 */
package uk.co.oblero.onelan.player.UserInterface;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.util.Set;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.BuildVerifier;
import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Activity to display the about... info
 */
public class AboutProductActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating the resource first gives updateSummaries the keyed preferences that it looks
        // up, casts and fills.
        addPreferencesFromResource(R.xml.pref_about);
        // Header and footer views are added here rather than in onResume, so each is added only
        // once per activity instance.
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are recomputed on every resume, so a license saved from another screen is
        // shown when the user comes back.
        updateSummaries();
    }

    private void setupList() {
        ListView list = getListView();
        // The header goes in before the footer; on a verified build nothing is added, and the list
        // starts straight with the preferences.
        addPrereleaseHeader(list);
        list.addFooterView(createDoneFooter());
    }

    /**
     * Adds a bold italic prerelease banner above the preferences, wrapped in a vertical
     * LinearLayout, but only when BuildVerifier does not confirm this build.
     */
    private void addPrereleaseHeader(ListView parent) {
        if (BuildVerifier.isVerifiedBuild(this)) {
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView header = new TextView(this);
        header.setText(R.string.prerelease_tag);
        header.setTextAppearance(this, android.R.style.TextAppearance_Large);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.parseColor("#ffff0000"));
        header.setTypeface(null, Typeface.BOLD_ITALIC);
        layout.addView(header);

        parent.addHeaderView(layout);
    }

    /**
     * Each key must exist in pref_about with the type it is cast to here, or the cast or the
     * setSummary call throws.
     */
    private void updateSummaries() {
        String serial = LicenseManager.getInstance().getSerialNumber();
        // A null serial means no license is loaded, so the summary reads "Serial Number " followed
        // by the deviceNotLicensed string.
        if (serial == null) {
            serial = getResources().getString(R.string.deviceNotLicensed);
        }
        EditTextPreference serianInfo = (EditTextPreference) findPreference("aboutPlayerSerialNumber");
        serianInfo.setSummary("Serial Number " + serial);

        // One DeviceInfo feeds the software, contact, screen, storage and root summaries below.
        DeviceInfo info = new DeviceInfo(this);
        EditTextPreference software = (EditTextPreference) findPreference("softwareVersion");
        software.setSummary(info.getSoftwareInfo());

        EditTextPreference hardware = (EditTextPreference) findPreference("aboutHardware");
        hardware.setSummary(getHardwareName());

        EditTextPreference contact = (EditTextPreference) findPreference("tecSupportContact");
        contact.setSummary(info.getContact());

        Preference licenses = findPreference("openSourceLicenses");
        // The listener is replaced on each resume, and each click builds a new WebView and dialog,
        // so nothing is kept between clicks.
        licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                WebView licenseView = new WebView(AboutProductActivity.this);
                // The page is loaded from the APK's assets folder, under license/index.html.
                licenseView.loadUrl("file:///android_asset/license/index.html");

                AlertDialog.Builder builder = new AlertDialog.Builder(AboutProductActivity.this);
                builder.setTitle(R.string.openSourceLicenses);
                builder.setView(licenseView);
                // A null listener on the positive button just dismisses the dialog.
                builder.setPositiveButton(R.string.btnDone, null);
                builder.show();
                return true;
            }
        });

        final Preference licenseFeatures = findPreference("licenseFeatures");
        // The set is read once per resume and captured by the click listener, so the dialog shows
        // the features as they were at the last resume.
        final Set<String> features = LicenseManager.getInstance().getLicensedFeatures();
        // With features, e.g. {A, B}, a click shows "Currently licensed features:", a blank line,
        // then A and B on separate lines; with none, the row's summary says the device is not
        // licensed.
        if (features.size() > 0) {
            licenseFeatures.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutProductActivity.this);
                    builder.setTitle(R.string.licensedFeatures);
                    String message = "Currently licensed features:\n\n" + Joiner.on("\n").join(features);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.btnDone, null);
                    builder.show();
                    return true;
                }
            });
            licenseFeatures.setSummary(R.string.showLicenseFeatures);
        } else {
            licenseFeatures.setOnPreferenceChangeListener(null);
            licenseFeatures.setSummary(R.string.deviceNotLicensed);
        }

        EditTextPreference android = (EditTextPreference) findPreference("androidVersion");
        // The platform release string and the build display id are joined into a two-line summary.
        android.setSummary("Android version " + Build.VERSION.RELEASE + ".\nBuild version: " + Build.DISPLAY);

        EditTextPreference screen = (EditTextPreference) findPreference("screenResolution");
        screen.setSummary(info.getScreenInfo());

        EditTextPreference disc = (EditTextPreference) findPreference("discSpace");
        disc.setSummary(info.getMemoryInfo());

        EditTextPreference root = (EditTextPreference) findPreference("rootedDevice");
        root.setSummary(info.getRootStatus());
    }

    /**
     * Holds the result of getHardwareName after its first call; the isEmpty check treats it as not
     * yet computed, and every path below stores a non-empty text.
     */
    private String hardwareCache = "";

    private String getHardwareName() {
        if (!hardwareCache.isEmpty()) {
            return hardwareCache;
        }

        // There are three outcomes: a null OEM name gives "Unknown - device not certified", an
        // empty one gives "Not specified", and any other value is used as is.
        String manufacturer = CertifiedDevice.getOemName();
        if (manufacturer != null && manufacturer.isEmpty()) {
            manufacturer = "Not specified";
        } else if (manufacturer == null) {
            manufacturer = "Unknown - device not certified";
        }
        hardwareCache = manufacturer;
        return hardwareCache;
    }

    @Override
    protected void onStart() {
        PlayerLogger.getInstance().logInfo(LogCategory.UI.toString(), "Started About Product Activity");
        super.onStart();
    }

    @Override
    protected void onStop() {
        PlayerLogger.getInstance().logInfo(LogCategory.UI.toString(), "Stopped About Product Activity");
        super.onStop();
    }

    /**
     * Builds a horizontal bar with one full-width Done button; weight 1 lets the button take the
     * bar's spare width. As the list footer, it scrolls after the last preference.
     */
    private LinearLayout createDoneFooter() {
        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.weight = 1;

        Button btnDone = new Button(this);
        btnDone.setLayoutParams(buttonLayout);
        btnDone.setText(R.string.btnDone);
        btnDone.setOnClickListener(this::onDoneClicked);
        buttonBar.addView(btnDone);

        return buttonBar;
    }

    /**
     * Target of the method reference in createDoneFooter; the View argument is ignored.
     */
    void onDoneClicked(View unused) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
