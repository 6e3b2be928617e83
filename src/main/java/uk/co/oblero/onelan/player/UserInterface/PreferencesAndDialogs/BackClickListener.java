/*
 * Forwards a press of the access code dialog's Back button to AccessCodeDialog.onBackDismissed. It
 * passes on the entry field and activity captured when show built the dialog, so that method can
 * stop the timeout and clear the showing flag.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

final class BackClickListener implements DialogInterface.OnClickListener {
    private final AccessCodeDialog dialog;
    private final EditText editText;
    private final Activity activity;

    private BackClickListener(AccessCodeDialog dialog, EditText editText, Activity activity) {
        this.dialog = dialog;
        this.editText = editText;
        this.activity = activity;
    }

    /**
     * The activity is held here by a strong reference, whereas AccessCodeDialog itself holds it
     * only weakly.
     */
    public static DialogInterface.OnClickListener create(AccessCodeDialog dialog, EditText editText, Activity activity) {
        return new BackClickListener(dialog, editText, activity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.onBackDismissed(editText, activity, dialogInterface, i);
    }
}
