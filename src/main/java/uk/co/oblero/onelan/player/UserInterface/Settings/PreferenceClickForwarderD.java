package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.preference.Preference;

/**
 * This class forwards preference clicks to the volume handler of the settings activity.
 */
final class PreferenceClickForwarderD implements Preference.OnPreferenceClickListener {

    /**
     * reference to the settings activity
     */
    private final PlayerSettingsActivity activity;

    /**
     * private constructor to create this object using create(). This constructor
     * will be called by create()
     * @param activity the settings activity
     */
    private PreferenceClickForwarderD(final PlayerSettingsActivity activity) {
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
        return new PreferenceClickForwarderD(activity);
    }

    /**
     * The result of adjustVolume is returned unchanged. True tells the preference framework that
     * the click was handled. False lets the preference's default click handling run.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return this.activity.adjustVolume(preference);
    }
}
