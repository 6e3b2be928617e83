/*
 * Handles the No button of the reset warning that AccessCodeDialog shows when an activation code
 * is typed instead of the access code, delegating to onCancelClicked, which only dismisses the
 * warning.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.content.DialogInterface;

final class ResetWarningNoListener implements DialogInterface.OnClickListener {
    private final AccessCodeDialog dialog;

    private ResetWarningNoListener(AccessCodeDialog dialog) {
        this.dialog = dialog;
    }

    public static DialogInterface.OnClickListener create(AccessCodeDialog dialog) {
        return new ResetWarningNoListener(dialog);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.onCancelClicked(dialogInterface, i);
    }
}
