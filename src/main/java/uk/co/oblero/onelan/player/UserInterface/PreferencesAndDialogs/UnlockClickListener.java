/*
 * Forwards a press of the Unlock button to AccessCodeDialog.onUnlockDismissed. That method closes
 * the dialog and checks the typed code against the stored access code and the licence activation
 * codes, to open a screen, offer a reset or show an error.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

final class UnlockClickListener implements DialogInterface.OnClickListener {
    private final AccessCodeDialog dialog;
    private final EditText editText;
    private final View view;
    private final Activity activity;

    /**
     * editText and view come from the same layout inflated in show; onUnlockDismissed uses
     * editText only to hide the cursor.
     */
    private UnlockClickListener(AccessCodeDialog dialog, EditText editText, View view, Activity activity) {
        this.dialog = dialog;
        this.editText = editText;
        this.view = view;
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(AccessCodeDialog dialog, EditText editText, View view, Activity activity) {
        return new UnlockClickListener(dialog, editText, view, activity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // onUnlockDismissed reads the code from the view by id, so the view must be the one
        // inflated in show.
        dialog.onUnlockDismissed(editText, view, activity, dialogInterface, i);
    }
}
