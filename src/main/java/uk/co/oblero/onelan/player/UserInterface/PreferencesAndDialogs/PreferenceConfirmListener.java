/*
 * Routes a dialog button click to AccessCodePreference.onPinUnchangedOk with the same dialog and
 * button id, holding no state besides the preference it calls.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.content.DialogInterface;

final class PreferenceConfirmListener implements DialogInterface.OnClickListener {
    private final AccessCodePreference preference;

    private PreferenceConfirmListener(AccessCodePreference preference) {
        this.preference = preference;
    }

    public static DialogInterface.OnClickListener create(AccessCodePreference preference) {
        return new PreferenceConfirmListener(preference);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        preference.onPinUnchangedOk(dialog, which);
    }
}
