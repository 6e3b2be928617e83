/*
 * Handles the OK button of the alert shown when the two new PIN entries differ. It forwards to
 * AccessCodePreference.onPinMismatchOk, which dismisses that alert and reports a non-positive
 * close.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.content.DialogInterface;

final class PinMismatchListener implements DialogInterface.OnClickListener {

    private final AccessCodePreference preference;

    private PinMismatchListener(AccessCodePreference preference) {
        this.preference = preference;
    }

    public static DialogInterface.OnClickListener create(AccessCodePreference preference) {
        return new PinMismatchListener(preference);
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        preference.onPinMismatchOk(d, which);
    }
}
