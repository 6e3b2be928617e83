/*
 * Provides the settings screen for channel subscription. It shows an enable checkbox, channel URL,
 * credentials and poll and retry intervals, with a live channel status header above and an Apply,
 * Logs and Test footer below. XML defaults are written into the default shared preferences before
 * the rows are built, and edits are stored straight there. onSharedPreferenceChanged sends each
 * key to a refresh method that rewrites that row's summary, and the enable refresh also switches
 * every other field and the Test button. A SubscribeSettings snapshot from onCreate is saved back
 * when Back or Escape is pressed and the stored settings differ, while Apply notifies
 * ChannelService on a background thread and closes the screen.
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
import android.preference.CheckBoxPreference;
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

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.Service.StatusIconMapper;
import uk.co.oblero.onelan.player.UserInterface.FunctionTests.TestSubscribeActivity;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.LiveStatusFragment;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.TimeIntervalPreference;
import uk.co.oblero.onelan.player.UserInterface.ViewLogActivity;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.settings.SubscribeSettings;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class SubscribeSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CheckBoxPreference enablePreference;
    private EditTextPreference channelUrlPreference, usernamePreference, passwordPreference;
    private TimeIntervalPreference pollIntervalPreference, retryIntervalPreference;

    private LiveStatusFragment statusFragment;

    /**
     * Snapshot of the subscription settings taken at creation. onKeyDown writes it back when the
     * stored settings no longer match it.
     */
    private SubscribeSettings settingsManager = null;

    /**
     * Default shared preferences of the app: the rows write into this store and the refresh
     * methods read from it.
     */
    private SharedPreferences preferences;

    private static final PlayerLogger logger = PlayerLogger.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // readAgain true applies the XML defaults on every creation, but only to keys with no
        // stored value, so the user's values are kept. It runs before the rows are inflated.
        PreferenceManager.setDefaultValues(this, R.xml.pref_subscription, true);
		addPreferencesFromResource(R.xml.pref_subscription);

        // Rows are bound before the header and footer are added. Summaries are filled later in
        // refreshAll, once the footer holding the Test button exists for setFieldsEnabled to find.
        bindPreferences();

        final ListView listView = this.getListView();

        // On recreation the restored status fragment in the same container is removed, so only the
        // one created next receives status updates.
        if (savedInstanceState != null) {
            removeStatusFragment();
        }
		listView.addHeaderView(createStatusView(), null, false);

		listView.addFooterView(createButtonBar());

        refreshAll();

        if (null == this.settingsManager) {
            this.settingsManager = SubscribeSettings.load(this);
        }
	}

    @Override
	protected void onStart() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Started Subscribe Settings Activity");
		super.onStart();
        // Shows the current channel status before onResume registers the receiver that keeps it
        // current.
        refreshStatus();
	}

	@Override
	protected void onStop() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Stopped Subscribe Settings Activity");
		super.onStop();
	}

	/**
	 * Notifies the channel service on a new thread so the UI thread is not held. The Apply handler
	 * finishes the activity right after starting that thread, without waiting for the call to end.
	 */
	private void startSubscription() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChannelService.getInstance().onSettingsChanged();
            }
        }).start();
	}

    /**
     * The fixed container id statusContainer is how removeStatusFragment finds this fragment after
     * recreation. The add is committed and runs later, while statusFragment is set at once.
     */
    private FrameLayout createStatusView() {
        statusFragment = new LiveStatusFragment();
        statusFragment.setTitle(getResources().getString(R.string.subscribeStatusTitle));

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.statusContainer);
        getFragmentManager().beginTransaction().add(container.getId(), statusFragment).commit();

        return container;
    }

    /**
     * Clears statusFragment in both branches, so refreshStatus skips updates until a new fragment
     * exists. commitAllowingStateLoss lets the removal proceed even after state has been saved.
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
	 * Builds a footer row of three buttons with weight 1 each, so they share the width evenly.
	 * Apply starts the subscription update and closes the screen, keeping the stored edits. Logs
	 * opens the viewer for the CHANNEL category, and Test opens the subscription test screen.
	 */
	private LinearLayout createButtonBar() {
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		final Button btnApply = new Button(this);
		btnApply.setLayoutParams(params);
		btnApply.setText(R.string.btnApply);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSubscription();
				SubscribeSettingsActivity.this.finish();
            }
        });
		layout.addView(btnApply);

		final Button btnLog = new Button(this);
        btnLog.setId(R.id.btnShowLogs);
		btnLog.setLayoutParams(params);
		btnLog.setText(R.string.btnLog);
		btnLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent viewLogs = new Intent(SubscribeSettingsActivity.this, ViewLogActivity.class);
                viewLogs.putExtra("ActivityTitle", "Subscribe Logs");
                viewLogs.putExtra("logType", LogCategories.LogCategory.CHANNEL.toString());
				SubscribeSettingsActivity.this.startActivity(viewLogs);
			}
		});
		layout.addView(btnLog);

		final Button btnTest = new Button(this);
        // setFieldsEnabled finds the button by this id to enable or disable it.
        btnTest.setId(R.id.testButton);
		btnTest.setLayoutParams(params);
		btnTest.setText(R.string.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent test = new Intent(SubscribeSettingsActivity.this, TestSubscribeActivity.class);
                startActivity(test);
            }
        });
		layout.addView(btnTest);

		return layout;
	}


    /**
     * Refreshes the enable state first, which also sets whether each field can be edited, then
     * each summary.
     */
    private void refreshAll() {
        refreshEnabledState();
        refreshUrlSummary();
        refreshUsernameSummary();
        refreshPasswordSummary();
        refreshPollSummary();
        refreshRetrySummary();
    }

	/**
	 * Each key must match pref_subscription and the cases in onSharedPreferenceChanged.
	 */
	private void bindPreferences() {
        this.enablePreference = (CheckBoxPreference) findPreference("subscribe.enable");
        this.channelUrlPreference = (EditTextPreference) findPreference("subscribe.channelURL");
		this.usernamePreference = (EditTextPreference) findPreference("subscribe.username");
		this.passwordPreference = (EditTextPreference) findPreference("subscribe.password");
        this.pollIntervalPreference = (TimeIntervalPreference) findPreference("subscribe.pollInterval.seconds");
        this.retryIntervalPreference = (TimeIntervalPreference) findPreference("subscribe.retryInterval.seconds");
	}

    private void refreshEnabledState() {
        // Subscription counts as enabled when the key is absent.
        final boolean subscribeEnabled = this.preferences.getBoolean("subscribe.enable", true);
        if (subscribeEnabled) {
            this.enablePreference.setSummary("Channel Subscription is enabled");
        } else {
            this.enablePreference.setSummary("Channel Subscription is disabled");
        }
        setFieldsEnabled(subscribeEnabled);
    }

    /**
     * One switch covers all five fields and the Test button, so while subscription is off only the
     * checkbox can be changed.
     */
    private void setFieldsEnabled(final boolean subscribeEnabled) {
        this.channelUrlPreference.setEnabled(subscribeEnabled);
        this.usernamePreference.setEnabled(subscribeEnabled);
        this.passwordPreference.setEnabled(subscribeEnabled);
        this.pollIntervalPreference.setEnabled(subscribeEnabled);
        this.retryIntervalPreference.setEnabled(subscribeEnabled);

        // The button lives in the footer built by createButtonBar, so that footer has to exist
        // before this runs.
        final View btnTest = findViewById(R.id.testButton);
        btnTest.setEnabled(subscribeEnabled);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes only the row whose key changed; keys not listed are ignored.
        switch (key) {
            case "subscribe.enable":
                refreshEnabledState();
                break;
            case "subscribe.channelURL":
                refreshUrlSummary();
                break;
            case "subscribe.username":
                refreshUsernameSummary();
                break;
            case "subscribe.password":
                refreshPasswordSummary();
                break;
            case "subscribe.pollInterval.seconds":
                refreshPollSummary();
                break;
            case "subscribe.retryInterval.seconds":
                refreshRetrySummary();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    private void refreshUrlSummary() {
        // The URL is read through SettingsService for the CHANNEL category and written back with
        // setText, so the edit dialog shows what the summary shows.
        final String url = SettingsService.getServiceUrl(this, LogCategories.LogCategory.CHANNEL);
        this.channelUrlPreference.setText(url);

        final SettingsService.ValidationResult result = SettingsService.validateSubscriptionUrl(url);
        if (!result.isValid()) {
            this.channelUrlPreference.setSummary(result.getMessage());
        } else {
            this.channelUrlPreference.setSummary("Subscription URL: "+url);
        }
    }

	/**
	 * On failure the summary is the validator's message; otherwise it is the name as typed. An
	 * empty name that passes validation therefore shows as Username: with nothing after it.
	 */
	private void refreshUsernameSummary() {
		final String username = this.preferences.getString("subscribe.username", "");
        final SettingsService.ValidationResult result = SettingsService.validateUsername(username);
        if (!result.isValid()) {
            this.usernamePreference.setSummary(result.getMessage());
        } else {
            this.usernamePreference.setSummary("Username: " + username);
        }
	}

	/**
	 * The password itself is never shown; a valid one only reports that it is specified.
	 */
	private void refreshPasswordSummary() {
		final String password = this.preferences.getString("subscribe.password", "");

        final SettingsService.ValidationResult result = SettingsService.validatePassword(password);
        if (!result.isValid()) {
            this.passwordPreference.setSummary(result.getMessage());
        } else {
            this.passwordPreference.setSummary("Password specified");
        }
	}

    private void refreshPollSummary() {
        // The interval is in seconds, with 5 * 60 = 300 as the fallback when the key is absent,
        // and 0 means none chosen. Zero hour or minute parts are left out of the text, so hours 0
        // with minutes 5 reads every 5 minute/s.
        final int interval = this.preferences.getInt("subscribe.pollInterval.seconds", 5 * 60);
        if (0 == interval) {
            this.pollIntervalPreference.setSummary("Please specify a Poll interval");
        } else {
            final int hours = TimeIntervalPreference.hoursOf(interval);
            final int minutes = TimeIntervalPreference.minutesOf(interval);

            if (0 == hours) {
                this.pollIntervalPreference.setSummary("Channel will be checked for updates every " + minutes + " minute/s");
            } else if (0 == minutes) {
                this.pollIntervalPreference.setSummary("Channel will be checked for updates every " + hours + " hour/s");
            } else {
                this.pollIntervalPreference.setSummary("Channel will be checked for updates every " + hours + " hour/s and " + minutes + " minute/s");
            }
        }
    }

    private void refreshRetrySummary() {
        // Uses the same scheme as the poll interval, with 2 * 60 = 120 seconds as the fallback.
        // The text describes the wait between attempts after an error.
        final int interval = this.preferences.getInt("subscribe.retryInterval.seconds", 2 * 60);
        if (0 == interval) {
            this.retryIntervalPreference.setSummary("Please specify a Channel Retry interval");
        } else {
            final int hours = TimeIntervalPreference.hoursOf(interval);
            final int minutes = TimeIntervalPreference.minutesOf(interval);

            if (0 == hours) {
                this.retryIntervalPreference.setSummary("On error, try again every " + minutes + " minute/s");
            } else if (0 == minutes) {
                this.retryIntervalPreference.setSummary("On error, try again every " + hours + " hour/s");
            } else {
                this.retryIntervalPreference.setSummary("On error, try again every " + hours + " hour/s and " + minutes + " minute/s");
            }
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
        // Reads the subscription channel's status: its connection state picks the icon and its
        // name becomes the text.
        ChannelStatus status = StatusHelper.getInstance().getChannelStatus();
        int statusIcon = StatusIconMapper.iconFor(status.getConnection());
        String statusText = status.getName();

        if (null != statusFragment) {
            statusFragment.setStatus(statusIcon, statusText);
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Subscribe Settings activity paused");
		// Both listeners are dropped while the screen is paused, so changes made in the meantime
		// are not heard.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Subscribe Settings activity resumed");
        // Refreshes the summaries and the status before the listeners are registered again, which
        // catches values stored while the screen was paused.
        refreshUrlSummary();
        refreshUsernameSummary();
        refreshPasswordSummary();
        refreshPollSummary();
        refreshRetrySummary();
		refreshStatus();
        IntentFilter filter = new IntentFilter("uk.co.oblero.onelan.player.intent.STATUS_UPDATED");
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        preferences.registerOnSharedPreferenceChangeListener(this);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Escape both count as leaving. A write happens only when the stored settings
        // differ from the snapshot, and super then handles the key as usual.
        if((keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK)) {
            // Leaving without applying restores the settings loaded on creation
            if (!this.settingsManager.equals(SubscribeSettings.load(this))) {
                this.settingsManager.save(this);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The result of super is discarded; the return value depends only on the row type.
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
