/*
 * Forwards a click on the dialog's cancel button to AccessCodePreference.onCancelClicked, which
 * closes the dialog without persisting anything.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    private final AccessCodePreference preference;

    private CancelClickListener(AccessCodePreference preference) {
        this.preference = preference;
    }

    public static View.OnClickListener create(AccessCodePreference preference) {
        return new CancelClickListener(preference);
    }

    @Override
    public void onClick(View v) {
        preference.onCancelClicked(v);
    }
}
