package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.preference.Preference;

/**
 * This class forwards preference clicks to the device administration handler of the settings activity.
 */
final class PreferenceClickForwarderC implements Preference.OnPreferenceClickListener {

    /**
     * reference to the settings activity
     */
    private final PlayerSettingsActivity activity;

    /**
     * private constructor to create this object using create(). This constructor
     * will be called by create()
     * @param activity the settings activity
     */
    private PreferenceClickForwarderC(final PlayerSettingsActivity activity) {
        // Stores a strong reference, so the activity stays reachable for as long as the preference
        // keeps this listener.
        this.activity = activity;
    }

    /**
     * Create this object - simply by calling the private constructor.
     * @param activity the settings activity
     * @return the object as OnPreferenceClickListener.
     */
    public static Preference.OnPreferenceClickListener create(final PlayerSettingsActivity activity) {
        return new PreferenceClickForwarderC(activity);
    }

    /**
     * The result of onDeviceAdminClick is returned unchanged. True marks the click as handled.
     * False lets the preference's default click handling run.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return this.activity.onDeviceAdminClick(preference);
    }
}
