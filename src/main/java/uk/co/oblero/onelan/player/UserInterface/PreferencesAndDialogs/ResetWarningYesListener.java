/*
 * Handles the Yes button of the reset warning by calling AccessCodeDialog.onResetConfirmed with
 * the activity captured when the warning was built. That method clears the ready flag, dismisses
 * the warning, resets the preferences and restarts the app, in that order.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.app.Activity;
import android.content.DialogInterface;

final class ResetWarningYesListener implements DialogInterface.OnClickListener {
    private final AccessCodeDialog dialog;
    private final Activity activity;

    private ResetWarningYesListener(AccessCodeDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(AccessCodeDialog dialog, Activity activity) {
        return new ResetWarningYesListener(dialog, activity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.onResetConfirmed(activity, dialogInterface, i);
    }
}
