package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.preference.Preference;

import rx.functions.Action1;

/**
 * This SummaryUpdater class is used to update the summary property of the specified preferenge
 */
final class SummaryUpdater implements Action1 {

    /**
     * reference to the preference object to be updated
     */
    private final Preference preference;

    /**
     * Create this object. This sets the private preference variable to the
     * preference passed in
     * @param preference the preference to update
     */
    private SummaryUpdater(final Preference preference) {
        this.preference = preference;
    }

    /**
     * Create this object. Simply call the private constructor
     * @param preference the preference to update
     * @return the object as Action1
     */
    public static Action1 create(final Preference preference) {
        // Each call returns a new updater that holds the preference strongly until the updater is
        // dropped.
        return new SummaryUpdater(preference);
    }

    /**
     * The value is cast to String. A non-String value throws ClassCastException, while null passes
     * the cast and is handed to setSummary.
     */
    @Override
    public void call(Object o) {
        this.preference.setSummary((String)o);
    }


}
