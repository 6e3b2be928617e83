/*
 * Mutable holder for the software update settings. load creates an empty instance, fills it
 * through the setters and turns the stored mode string into an UpdateMode with UpdateMode.parse.
 * save writes the fields back under the same update.* keys, storing the mode by its constant name.
 * equals combines sameValues with a zero interval comparison.
 */
package uk.co.oblero.onelan.player.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.oblero.onelan.player.PlayerConfig.UpdateMode;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

public class UpdateSettings {

	private String url;
	private UpdateMode mode;
	private String username;
	private String password;
	private int intervalSeconds;

	public String getUrl() {

		return url;
	}

	public void setUrl(String url) {

		this.url = url;
	}

	public UpdateMode getMode() {

		return mode;
	}

	public void setMode(UpdateMode mode) {

		this.mode = mode;
	}

	public String getUsername() {

		return username;
	}

	public void setUsername(String username) {

		this.username = username;
	}

	public String getPassword() {

		return password;
	}

	public void setPassword(String password) {

		this.password = password;
	}

	public int getIntervalSeconds() {

		return intervalSeconds;
	}

	public void setIntervalSeconds(int intervalSeconds) {

		this.intervalSeconds = intervalSeconds;
	}

	public static UpdateSettings load(Context context) {

		final UpdateSettings settings = new UpdateSettings();
		settings.setUrl(SettingsService.getSetting(context, "update.url"));
		settings.setUsername(SettingsService.getSetting(context, "update.username"));
		settings.setPassword(SettingsService.getSetting(context, "update.password"));
		settings.setMode(UpdateMode.parse(SettingsService.getSetting(context, "update.mode")));
		// The interval defaults to 3600 seconds when its key is absent.
		settings.setIntervalSeconds(SettingsService.getPreferenceInt(context, "update.interval.seconds", 3600));

		return settings;
	}

	public void save(Context context) {

		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// A null mode throws NullPointerException here before apply runs, so nothing from this
		// save is stored. The round trip depends on UpdateMode.parse accepting the name written
		// here.
		editor.putString("update.mode", this.mode.name());
		editor.putString("update.url", this.url);
		editor.putString("update.username", this.username);
		editor.putString("update.password", this.password);
		editor.putInt("update.interval.seconds", this.intervalSeconds);
		editor.apply();
	}

	@Override
	public boolean equals(Object o) {

		boolean result = false;

		if (o instanceof UpdateSettings) {
			final UpdateSettings other = (UpdateSettings) o;
			// The instanceof check rules out null before either helper runs.
			result = sameValues(other) && compareIntervals(other) == 0;
		}

		return result;
	}

	public boolean sameValues(UpdateSettings other) {

		// Returns false for a null argument. Enum compareTo gives 0 only for the same constant,
		// and each string pair matches when both are null or both hold the same text.
		return other != null
				&& (this.mode != null && other.mode != null ? this.mode.compareTo(other.mode) == 0 : this.mode == null && other.mode == null)
				&& (this.url != null && other.url != null ? this.url.compareTo(other.url) == 0 : this.url == null && other.url == null)
				&& (this.username != null && other.username != null ? this.username.compareTo(other.username) == 0 : this.username == null && other.username == null)
				&& (this.password != null && other.password != null ? this.password.compareTo(other.password) == 0 : this.password == null && other.password == null);
	}

	public int compareIntervals(UpdateSettings other) {

		// Returns -1 for a null argument, otherwise -1, 0 or 1. For example, 3600 against 1800
		// gives 1.
		return other == null ? -1 : Integer.valueOf(this.intervalSeconds).compareTo(other.intervalSeconds);
	}

}
