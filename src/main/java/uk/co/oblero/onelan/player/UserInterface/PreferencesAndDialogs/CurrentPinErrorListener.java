/*
 * Handles the OK button of the alert shown when the entered current PIN is wrong. It forwards to
 * AccessCodePreference.onCurrentPinErrorOk, which dismisses that alert and reports a non-positive
 * close.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.content.DialogInterface;

final class CurrentPinErrorListener implements DialogInterface.OnClickListener {

    private final AccessCodePreference preference;

    private CurrentPinErrorListener(AccessCodePreference preference) {
        this.preference = preference;
    }

    public static DialogInterface.OnClickListener create(AccessCodePreference preference) {
        return new CurrentPinErrorListener(preference);
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        preference.onCurrentPinErrorOk(d, which);
    }
}
