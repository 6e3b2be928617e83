/*
 * Holds an immutable snapshot of the channel subscription settings. load reads them through
 * SettingsService with defaults, and save writes them back under the same subscribe.* keys. equals
 * requires the channel URL, username and password to match and compareIntervals to return 0. The
 * enabled flag is stored and loaded but is not part of equals, so two instances that differ only
 * in enabled compare equal.
 */
package uk.co.oblero.onelan.player.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.oblero.onelan.playercommons.Service.SettingsService;

public class SubscribeSettings {

	private final boolean enabled;
	private final String channelUrl;
	private final String username;
	private final String password;
	private final int pollIntervalSeconds;
	private final int retryIntervalSeconds;

	public SubscribeSettings(final boolean enabled, final String channelUrl, final String username, final String password,
		final int pollIntervalSeconds, final int retryIntervalSeconds) {

		this.enabled = enabled;
		this.channelUrl = channelUrl;
		this.username = username;
		this.password = password;
		this.pollIntervalSeconds = pollIntervalSeconds;
		this.retryIntervalSeconds = retryIntervalSeconds;
	}

	public boolean getEnabled() {

		return this.enabled;
	}

	public String getChannelUrl() {

		return this.channelUrl;
	}

	public String getUsername() {

		return this.username;
	}

	public String getPassword() {

		return this.password;
	}

	public int getPollIntervalSeconds() {

		return this.pollIntervalSeconds;
	}

	public int getRetryIntervalSeconds() {

		return this.retryIntervalSeconds;
	}

	/**
	 * When keys are absent, subscription defaults to enabled, with a 300 second poll interval and
	 * a 120 second retry interval.
	 */
	public static SubscribeSettings load(Context context) {

		final boolean enabled = SettingsService.getPreferenceBoolean(context, "subscribe.enable", true);
		final String channelUrl = SettingsService.getSetting(context, "subscribe.channelURL");
		final String username = SettingsService.getSetting(context, "subscribe.username");
		final String password = SettingsService.getSetting(context, "subscribe.password");
		final int pollIntervalSeconds = SettingsService.getPreferenceInt(context, "subscribe.pollInterval.seconds", 300);
		final int retryIntervalSeconds = SettingsService.getPreferenceInt(context, "subscribe.retryInterval.seconds", 120);

		return new SubscribeSettings(enabled, channelUrl, username, password, pollIntervalSeconds, retryIntervalSeconds);
	}

	public void save(Context context) {

		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("subscribe.enable", this.enabled);
		editor.putString("subscribe.channelURL", this.channelUrl);
		editor.putString("subscribe.username", this.username);
		editor.putString("subscribe.password", this.password);
		editor.putInt("subscribe.pollInterval.seconds", this.pollIntervalSeconds);
		editor.putInt("subscribe.retryInterval.seconds", this.retryIntervalSeconds);
		// Staged puts are applied together; apply writes to disk in the background and reports no
		// failure.
		editor.apply();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof SubscribeSettings) {
			final SubscribeSettings other = (SubscribeSettings) o;
			result = sameValues(other) && compareIntervals(other) == 0;
		}

		return result;
	}

	/**
	 * Unlike compareIntervals, this has no null guard: every helper dereferences other on both
	 * branches, so a null argument throws NullPointerException.
	 */
	public boolean sameValues(SubscribeSettings other) {

		return sameChannelUrl(other) && sameUsername(other) && samePassword(other);
	}

	/**
	 * A null password matches only another null password; otherwise String.equals decides. The two
	 * helpers below follow the same rule.
	 */
	protected boolean samePassword(SubscribeSettings other) {

		return this.password != null ? this.password.equals(other.password) : other.password == null;
	}

	protected boolean sameUsername(SubscribeSettings other) {

		return this.username != null ? this.username.equals(other.username) : other.username == null;
	}

	protected boolean sameChannelUrl(SubscribeSettings other) {

		return this.channelUrl != null ? this.channelUrl.equals(other.channelUrl) : other.channelUrl == null;
	}

	// Orders by poll interval, then by retry interval; -1 when other is null.
	public int compareIntervals(SubscribeSettings other) {

		// The poll interval decides first, and the retry interval is only consulted on a tie. For
		// example, poll 300 against 600 gives -1 at once. Poll 300 against 300, with retry 120
		// against 60, gives 1.
		return other == null ? -1 :
				Integer.valueOf(this.pollIntervalSeconds).compareTo(other.pollIntervalSeconds) != 0 ?
						Integer.valueOf(this.pollIntervalSeconds).compareTo(other.pollIntervalSeconds) :
						Integer.valueOf(this.retryIntervalSeconds).compareTo(other.retryIntervalSeconds) != 0 ?
								Integer.valueOf(this.retryIntervalSeconds).compareTo(other.retryIntervalSeconds) : 0;
	}
}
