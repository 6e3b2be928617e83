/*
 * Mutable holder for the reporting settings. load creates an empty instance and fills it through
 * the setters from SettingsService. save writes the fields back under the same report.* keys.
 * equals requires both sameValues and a zero result from compareIntervals.
 */
package uk.co.oblero.onelan.player.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.oblero.onelan.playercommons.Service.SettingsService;

public class ReportSettings {

	private boolean enabled;
	private String dsmUrl;
	private String username;
	private String password;
	private int intervalSeconds;

	public boolean getEnabled() {

		return enabled;
	}

	public void setEnabled(boolean enabled) {

		this.enabled = enabled;
	}

	public String getDsmUrl() {

		return dsmUrl;
	}

	public void setDsmUrl(String dsmUrl) {

		this.dsmUrl = dsmUrl;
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

	public static ReportSettings load(Context context) {

		final ReportSettings settings = new ReportSettings();
		// Reporting defaults to off, and the interval defaults to 600 seconds when its key is
		// absent.
		settings.setEnabled(SettingsService.getPreferenceBoolean(context, "report.enable", false));
		settings.setDsmUrl(SettingsService.getSetting(context, "report.dsmURL"));
		settings.setUsername(SettingsService.getSetting(context, "report.username"));
		settings.setPassword(SettingsService.getSetting(context, "report.password"));
		settings.setIntervalSeconds(SettingsService.getPreferenceInt(context, "report.interval.seconds", 600));

		return settings;
	}

	public void save(Context context) {

		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("report.enable", this.enabled);
		editor.putString("report.dsmURL", this.dsmUrl);
		editor.putString("report.username", this.username);
		editor.putString("report.password", this.password);
		editor.putInt("report.interval.seconds", this.intervalSeconds);
		// Staged puts are applied together; apply writes to disk in the background and reports no
		// failure.
		editor.apply();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof ReportSettings) {
			final ReportSettings other = (ReportSettings) o;
			// The instanceof check rules out null, so both helpers receive a non-null instance
			// here.
			result = sameValues(other) && compareIntervals(other) == 0;
		}

		return result;
	}

	/**
	 * Returns false for a null argument. Each string pair matches when both are null, or when both
	 * are non-null and compareTo gives 0, which for String means the same text.
	 */
	public boolean sameValues(ReportSettings other) {
		boolean same = false;

		if (other != null) {
			same = this.enabled == other.enabled
				&& (this.dsmUrl != null && other.dsmUrl != null ? this.dsmUrl.compareTo(other.dsmUrl) == 0 : this.dsmUrl == null && other.dsmUrl == null)
				&& (this.username != null && other.username != null ? this.username.compareTo(other.username) == 0 : this.username == null && other.username == null)
				&& (this.password != null && other.password != null ? this.password.compareTo(other.password) == 0 : this.password == null && other.password == null);
		}
		return same;
	}

	public int compareIntervals(ReportSettings other) {
		// Returns -1 for a null argument, otherwise Integer.compareTo's -1, 0 or 1. For example,
		// 600 against 300 gives 1 and 600 against 600 gives 0.
		return other == null ? -1 : Integer.valueOf(this.intervalSeconds).compareTo(other.intervalSeconds);
	}
}
