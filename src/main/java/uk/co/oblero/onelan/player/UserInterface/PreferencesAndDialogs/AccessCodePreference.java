/*
 * Lets the user replace the stored access code through a dialog with three PIN fields and its own
 * save and cancel buttons. When the dialog view is bound, the stored code is read and passed,
 * together with the three fields, to small listener objects. Those listeners call back into
 * onSaveClicked or onCancelClicked. onSaveClicked checks the entry in a fixed order and shows an
 * error alert at the first check that fails. Only when every check passes does it put the new PIN
 * in accessCode and call onDialogClosed(true), which persists it; getPin reports the pending or
 * stored code.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.base.Strings;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/**
 * Preference dialog for changing the access code (PIN).
 */
public class AccessCodePreference extends DialogPreference {

    /**
     * Code to persist when the dialog closes positively. It is reset to the stored code on each
     * bind and replaced by the new PIN only after every check in onSaveClicked passes.
     */
    private String accessCode;

    public AccessCodePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_reenter_pin_dialog);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.accessCodeTitle);
        // Clearing the builder's own buttons leaves only the save and cancel buttons defined in
        // the layout, whose clicks are wired up in onBindDialogView.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // start from the stored access code
        accessCode = SettingsService.getAccessCode(getContext());

        final EditText currentPinText = (EditText) view.findViewById(R.id.oldPinText);
        final EditText newPinText = (EditText) view.findViewById(R.id.newPinText);
        final EditText reenterPinText = (EditText) view.findViewById(R.id.reenterPinText);
        // Captured once per bind and given to the save listener, so the entered current PIN is
        // compared with the code stored when the dialog was bound.
        final String currentPin = SettingsService.getAccessCode(getContext());

        final Button saveButton = (Button) view.findViewById(R.id.positive);
        final Button cancelButton = (Button) view.findViewById(R.id.negative);

        cancelButton.setOnClickListener(CancelClickListener.create(this));
        saveButton.setOnClickListener(ApplyClickListener.create(this, currentPinText, currentPin, newPinText, reenterPinText));

    }

    /**
     * Closes the dialog with a non-positive result, so onDialogClosed persists nothing.
     */
    void onCancelClicked(View v) {
        getDialog().dismiss();
        onDialogClosed(false);
    }

    /**
     * Checks run in order: the current PIN must equal currentPin, the two new entries must be
     * equal, the new PIN must be at least 4 characters, and it must differ from currentPin. For
     * example, with currentPin "1234", entries "1234", "12", "12" pass the first two checks and
     * stop at the length check. Each failure shows an error alert and leaves the stored code
     * unchanged.
     */
    void onSaveClicked(EditText currentPinText, String currentPin, EditText newPinText, EditText reenterPinText, View v) {
        if (!currentPinText.getText().toString().equals(currentPin)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.pinErrorCurrentIncorrect);
            builder.setNegativeButton(android.R.string.ok, CurrentPinErrorListener.create(this));
            builder.show();

        } else {

            String newPin = newPinText.getText().toString();

            if (!newPin.equals(reenterPinText.getText().toString())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.pinErrorNoMatch);
                builder.setNegativeButton(android.R.string.ok, PinMismatchListener.create(this));
                builder.show();

            } else if (newPin.length() < 4) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.pinError4charsMin);
                builder.setNegativeButton(android.R.string.ok, PreferenceCancelListener.create(this));
                builder.show();

            } else if (newPin.equals(currentPin)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.pinErrorNoChange);
                builder.setNegativeButton(android.R.string.ok, PreferenceConfirmListener.create(this));
                builder.show();

            } else {
                // accessCode must hold the new PIN before onDialogClosed(true) persists it, and
                // the fields are emptied only after the dialog is dismissed.
                accessCode = newPin;
                getDialog().dismiss();
                clearPinFields(currentPinText, newPinText, reenterPinText);
                onDialogClosed(true);
            }
        }
    }

    void onCurrentPinErrorOk(DialogInterface d, int which) {
        dismissError(d);
    }

    void onPinMismatchOk(DialogInterface d, int which) {
        dismissError(d);
    }

    void onPinTooShortOk(DialogInterface d, int which) {
        dismissError(d);
    }

    void onPinUnchangedOk(DialogInterface d, int which) {
        dismissError(d);
    }

    /**
     * Dismisses only the error alert passed in and reports a non-positive close, so nothing is
     * persisted; the PIN dialog itself is not dismissed here.
     */
    private void dismissError(DialogInterface d) {
        d.dismiss();
        onDialogClosed(false);
    }

    /**
     * Empties the fields so the entered PINs do not remain in the views.
     */
    private void clearPinFields(EditText currentPinText, EditText newPinText, EditText reenterPinText) {
        currentPinText.setText(null);
        newPinText.setText(null);
        reenterPinText.setText(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a positive close writes accessCode to this preference's storage and refreshes its
        // display.
        if (positiveResult) {
            persistString(accessCode);
            notifyChanged();
        }
    }

    /**
     * Returns the pending code when one is set. While accessCode is null or empty, such as before
     * the first bind, it falls back to the code SettingsService reports.
     */
    public String getPin() {
        return Strings.isNullOrEmpty(accessCode) ? SettingsService.getAccessCode(getContext()) : accessCode;
    }


}
