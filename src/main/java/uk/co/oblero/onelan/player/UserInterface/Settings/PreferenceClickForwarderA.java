package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.preference.Preference;

/**
 * This PreferenceClickForwarder class forwards preference clicks to the timezone handler
 * of the settings activity.
 */
final class PreferenceClickForwarderA implements Preference.OnPreferenceClickListener {

    /**
     * reference to the settings activity
     */
    private final PlayerSettingsActivity activity;

    /**
     * This constructor is called by the function create()
     * @param activity the settings activity
     */
    private PreferenceClickForwarderA(final PlayerSettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Create this functions by simply calling the private constructor
     * @param activity the settings activity
     * @return the object as OnPreferenceClickListener.
     */
    public static Preference.OnPreferenceClickListener create(final PlayerSettingsActivity activity) {
        // Stores nothing but the activity, which stays reachable while the preference keeps this
        // listener.
        return new PreferenceClickForwarderA(activity);
    }

    /**
     * The result of onTimezoneClick is returned unchanged. True marks the click as handled. False
     * lets the preference's default click handling run.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return this.activity.onTimezoneClick(preference);
    }


}
