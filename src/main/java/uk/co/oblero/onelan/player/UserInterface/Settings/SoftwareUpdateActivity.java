/*
 * Provides the settings screen for automatic software update. It shows preference rows for the
 * mode, server URL, credentials and check interval, with a live status header above and an Apply,
 * Logs and Test button bar below. Edits are stored straight into the default shared preferences,
 * and onSharedPreferenceChanged sends each key to a refresh method that rewrites that row's
 * summary; the mode refresh also enables or disables the other rows and the Test button. An
 * UpdateSettings snapshot taken in onCreate is saved back when Back or Escape is pressed and the
 * stored settings differ, while Apply asks SoftwareUpdateService to reload and closes the screen.
 * The preference listener and the status receiver are registered only between onResume and
 * onPause.
 */
package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.PlayerConfig.UpdateMode;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.SoftwareUpdateService;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.Service.StatusIconMapper;
import uk.co.oblero.onelan.player.UserInterface.FunctionTests.TestSoftwareUpdateActivity;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.LiveStatusFragment;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.SoftwareUpdatePreference;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.TimeIntervalPreference;
import uk.co.oblero.onelan.player.UserInterface.ViewLogActivity;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.settings.UpdateSettings;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class SoftwareUpdateActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences of the app: the preference rows write into this store and every
     * refresh method reads from it. It is set in onCreate before any refresh runs.
     */
    private SharedPreferences preferences;
    private static final PlayerLogger logger = PlayerLogger.getInstance();

    private SoftwareUpdatePreference updatePreference;

    private EditTextPreference urlPreference, usernamePreference, passwordPreference;
    private TimeIntervalPreference intervalPreference;

    private LiveStatusFragment statusFragment;

    /**
     * Snapshot of the update settings as they stood when the screen was created. onKeyDown
     * compares it with a fresh load and saves it back when they differ.
     */
    private UpdateSettings updateManager = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Create Software Update Activity");
		super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.pref_update);
		final ListView listView = this.getListView();

        // On recreation the fragment manager can restore the earlier status fragment under the
        // same container id. Removing it first leaves only the fragment created below, which
        // statusFragment refers to and refreshStatus updates.
        if (savedInstanceState != null) {
            removeStatusFragment();
        }

        // The header is not selectable. Header and footer are added before bindPreferences because
        // its mode refresh reaches updateControls, which looks up the Test button by id.
        listView.addHeaderView(createStatusView(), null, false);
		listView.addFooterView(createButtonBar());

		bindPreferences();
        this.urlPreference.setDefaultValue(PlayerConfig.DEFAULT_UPDATE_MODE);

        if (null == this.updateManager) {
            this.updateManager = UpdateSettings.load(this);
        }
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Restarted Software Update Activity");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
	protected void onStart() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Started Software Update Activity");
		super.onStart();
        // Shows the current status as soon as the screen starts, before onResume registers the
        // receiver that keeps it current.
        refreshStatus();
    }

    @Override
    protected void onStop() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Stopped Software Update Activity");
        super.onStop();
    }

    /**
     * Asks the update service singleton to reload on the calling thread, which from the Apply
     * button is the UI thread.
     */
    private void applyUpdate() {
        SoftwareUpdateService.getInstance().reload();
    }

	/**
	 * Wraps a new status fragment in a frame with the fixed id statusContainer, which is how
	 * removeStatusFragment finds it after recreation. The add is committed rather than run at
	 * once, so the fragment attaches later even though statusFragment is set right away.
	 */
	private FrameLayout createStatusView() {
        statusFragment = new LiveStatusFragment();
        statusFragment.setTitle(getResources().getString(R.string.softwareStatusTitle));

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.statusContainer);
        getFragmentManager().beginTransaction().add(container.getId(), statusFragment).commit();

        return container;
	}

    /**
     * Clears statusFragment in both branches, so refreshStatus skips updates until a new fragment
     * exists. commitAllowingStateLoss lets the removal go through even after state has been saved.
     */
    private void removeStatusFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if (null == fragmentManager.findFragmentById(R.id.statusContainer)) {
            this.statusFragment = null;
            return;
        }

        fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.statusContainer)).commitAllowingStateLoss();
        this.statusFragment = null;
    }

	/**
	 * Builds a footer row of three buttons that share one params object with weight 1, so they
	 * split the width evenly. Apply reloads the service and closes the screen without restoring
	 * the snapshot, so the stored edits remain. Logs opens the log viewer for the UPDATE category,
	 * and Test opens the update test screen.
	 */
	private LinearLayout createButtonBar() {
		final LinearLayout layout = new LinearLayout(SoftwareUpdateActivity.this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		Button btnApply = new Button(this);
		btnApply.setLayoutParams(params);
		btnApply.setText(R.string.btnApply);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyUpdate();
				SoftwareUpdateActivity.this.finish();
            }
        });
		layout.addView(btnApply);

		Button btnShowLogs = new Button(this);
		btnShowLogs.setLayoutParams(params);
		btnShowLogs.setText(R.string.btnLog);
		btnShowLogs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent logs = new Intent(SoftwareUpdateActivity.this, ViewLogActivity.class);
                logs.putExtra("ActivityTitle", "Software Update Logs");
                logs.putExtra("logType", LogCategories.LogCategory.UPDATE.toString());
				SoftwareUpdateActivity.this.startActivity(logs);
			}
		});
		layout.addView(btnShowLogs);

		Button btnTest = new Button(this);
        // This id lets updateControls find the button and enable or disable it with the mode.
        btnTest.setId(R.id.testButton);
		btnTest.setLayoutParams(params);
		btnTest.setText(R.string.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent test = new Intent(SoftwareUpdateActivity.this, TestSoftwareUpdateActivity.class);
                startActivity(test);
            }
        });
		layout.addView(btnTest);

		return layout;
	}


	/**
	 * Looks up each row by its preference key, which must match the keys in pref_update and the
	 * cases in onSharedPreferenceChanged. It then fills every summary once.
	 */
	private void bindPreferences() {
        this.updatePreference = (SoftwareUpdatePreference) findPreference("update.mode");
		this.urlPreference = (EditTextPreference) findPreference("update.url");
		this.usernamePreference = (EditTextPreference) findPreference("update.username");
		this.passwordPreference = (EditTextPreference) findPreference("update.password");
        this.intervalPreference = (TimeIntervalPreference) findPreference("update.interval.seconds");

        refreshModeSummary();
		refreshUrlSummary();
		refreshUsernameSummary();
		refreshPasswordSummary();
        refreshIntervalSummary();
	}

    /**
     * CHECK_ONLY and DOWNLOAD_INSTALL both enable every field and the Test button, and DISABLED
     * turns them all off. Any mode not listed reaches the default branch and throws, so a new
     * UpdateMode constant must be handled here and in refreshModeSummary.
     */
    private void updateControls(UpdateMode mode) {
        final Button btnTest = (Button) findViewById(R.id.testButton);

        switch (mode) {
            case DOWNLOAD_INSTALL:
                this.urlPreference.setEnabled(true);
                this.usernamePreference.setEnabled(true);
                this.passwordPreference.setEnabled(true);
                this.intervalPreference.setEnabled(true);
                btnTest.setEnabled(true);
                break;

            case CHECK_ONLY:
                this.urlPreference.setEnabled(true);
                this.usernamePreference.setEnabled(true);
                this.passwordPreference.setEnabled(true);
                this.intervalPreference.setEnabled(true);
                btnTest.setEnabled(true);
                break;

            case DISABLED:
                this.urlPreference.setEnabled(false);
                this.usernamePreference.setEnabled(false);
                this.passwordPreference.setEnabled(false);
                this.intervalPreference.setEnabled(false);
                btnTest.setEnabled(false);
                break;
            default:
                throw new AssertionError("Unhandled Software Update case: " + mode);
        }
    }

	private void refreshModeSummary() {
        // When the key is absent, the configured default mode supplies both the summary and the
        // control state.
        final UpdateMode mode = UpdateMode.parse(preferences.getString("update.mode", PlayerConfig.DEFAULT_UPDATE_MODE.toString()));
        switch (mode) {
            case DOWNLOAD_INSTALL:
                this.updatePreference.setSummary("Automatically download and install updates");
                break;
            case CHECK_ONLY:
                this.updatePreference.setSummary("Check for new updates but do not download or install them");
                break;
            case DISABLED:
                this.updatePreference.setSummary("Disable automatic software update.  Software updates must be applied manually.");
                break;
            default:
                throw new AssertionError("Unhandled Software Update case: " + mode);
        }

        // Runs on every mode change, so switching to DISABLED greys out the URL, credentials,
        // interval and Test button at once.
        updateControls(mode);
    }

    private void refreshUrlSummary() {
        // The URL is taken from SettingsService for the UPDATE category rather than read from the
        // preference key. Writing it back with setText makes the edit dialog open on the same
        // value the summary shows.
        final String url = SettingsService.getServiceUrl(this, LogCategories.LogCategory.UPDATE);
        this.urlPreference.setText(url);

        final SettingsService.ValidationResult result = SettingsService.validateUpdateUrl(url);
        // When validation fails, the validator's message replaces the URL in the summary.
        if (!result.isValid()) {
            this.urlPreference.setSummary(result.getMessage());
        } else {
            this.urlPreference.setSummary("Software Update URL: "+url);
        }

    }

	private void refreshUsernameSummary() {
        final String username = preferences.getString("update.username", "");
        final SettingsService.ValidationResult result = SettingsService.validateUpdateMode(username);
        if (!result.isValid()) {
            this.usernamePreference.setSummary(result.getMessage());
        } else if (username.trim().isEmpty()) {
            this.usernamePreference.setSummary("No Username specified");
        } else {
            this.usernamePreference.setSummary("Username: "+username);
        }
	}

	/**
	 * The summary is chosen in order: a validation message first, then the blank-username cases,
	 * then whether a password is set. For example, username "" with password "abc" reports that
	 * the password will be ignored if validation passes. The password is not trimmed, so spaces
	 * alone count as specified.
	 */
	private void refreshPasswordSummary() {
        final String username = preferences.getString("update.username", "");
        final String password = preferences.getString("update.password", "");

        final SettingsService.ValidationResult result = SettingsService.validateChannelPassword(username, password);
        if (!result.isValid()) {
            this.passwordPreference.setSummary(result.getMessage());
        } else if (username.trim().isEmpty()) {
            if (!password.isEmpty()) {
                this.passwordPreference.setSummary("Password is specified, and will be ignored as no username specified");
            } else {
                this.passwordPreference.setSummary("Password is not required");
            }
        } else if (password.isEmpty()) {
			this.passwordPreference.setSummary("No Password specified");
		} else {
			this.passwordPreference.setSummary("Password specified");
		}
	}

    private void refreshIntervalSummary() {
        // The interval is stored in seconds. 0, which is also the fallback when the key is absent,
        // means no interval has been chosen.
        final int interval = preferences.getInt("update.interval.seconds", 0);
        if (0 == interval) {
            this.intervalPreference.setSummary("Please specify a Check interval");
        } else {
            final int hours = TimeIntervalPreference.hoursOf(interval);
            final int minutes = TimeIntervalPreference.minutesOf(interval);

            // Zero parts are left out of the text. Hours 2 with minutes 0 gives every 2 hour/s,
            // hours 0 with minutes 15 gives every 15 minute/s, and hours 1 with minutes 30 names
            // both.
            if (0 == hours) {
                this.intervalPreference.setSummary("Software will be checked for updates every " + minutes + " minute/s");
            } else if (0 == minutes) {
                this.intervalPreference.setSummary("Software will be checked for updates every " + hours + " hour/s");
            } else {
                this.intervalPreference.setSummary("Software will be checked for updates every " + hours + " hour/s and " + minutes + " minute/s");
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes only the row whose key changed; keys not listed are ignored.
        switch (key) {
            case "update.mode":
                refreshModeSummary();
                break;
            case "update.url":
                refreshUrlSummary();
                break;
            case "update.username":
				refreshUsernameSummary();
                break;
            case "update.password":
                refreshPasswordSummary();
                break;
            case "update.interval.seconds":
                refreshIntervalSummary();
                break;
        }
    }

    /**
     * Refreshes the status header each time the local STATUS_UPDATED broadcast arrives.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            refreshStatus();
        }
    };

    private void refreshStatus() {
        // Reads the update channel's status: its connection state picks the icon and its name
        // becomes the text.
        ChannelStatus status = StatusHelper.getInstance().getUpdateStatus();
        int statusIcon = StatusIconMapper.iconFor(status.getConnection());
        String statusText = status.getName();

        if (null != statusFragment) {
            statusFragment.setStatus(statusIcon, statusText);
        }
    }

	@Override
	protected void onPause() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Software Update activity paused");
		super.onPause();
		// Both listeners are dropped while the screen is paused, so changes made in the meantime
		// are not heard.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Software Update activity resumed");
		super.onResume();
		// Refreshes every summary and the status before the listeners are registered again, which
		// catches any change stored while the screen was paused.
		refreshModeSummary();
		refreshUrlSummary();
		refreshUsernameSummary();
		refreshPasswordSummary();
        refreshIntervalSummary();
		refreshStatus();
        IntentFilter filter = new IntentFilter("uk.co.oblero.onelan.player.intent.STATUS_UPDATED");
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        preferences.registerOnSharedPreferenceChangeListener(this);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Escape are both treated as leaving. Comparing the snapshot with a fresh load
        // avoids a write when nothing changed, and super then carries out the usual key handling.
        if((keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK)) {
            // Leaving without applying restores the settings loaded on creation
            if (!this.updateManager.equals(UpdateSettings.load(this))) {
                this.updateManager.save(this);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The result of super is discarded, and the row is looked up again by key within this
        // screen.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        boolean flag = false;

        Preference pref = findPreference(preference.getKey());

        if (pref instanceof EditTextPreference) {
            // Place the cursor at the end of the existing text
            EditText editText = ((EditTextPreference)pref).getEditText();
            Editable editable = editText.getText();
            Selection.setSelection(editable, editable.length());

            // Reports the click as handled for edit-text rows; other rows return false.
            flag = true;
        }

        return flag;
    }
}
