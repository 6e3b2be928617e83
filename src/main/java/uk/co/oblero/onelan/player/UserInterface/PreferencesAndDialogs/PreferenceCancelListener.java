/*
 * Routes a dialog button click to AccessCodePreference.onPinTooShortOk, passing the clicked dialog
 * and button id unchanged; create returns it typed only as a DialogInterface.OnClickListener.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.content.DialogInterface;

final class PreferenceCancelListener implements DialogInterface.OnClickListener {
    private final AccessCodePreference preference;

    private PreferenceCancelListener(AccessCodePreference preference) {
        this.preference = preference;
    }

    public static DialogInterface.OnClickListener create(AccessCodePreference preference) {
        return new PreferenceCancelListener(preference);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        preference.onPinTooShortOk(dialog, which);
    }
}
