/*
 * Carries the three PIN fields and the stored code captured at bind time, and on a click forwards
 * them unchanged to AccessCodePreference.onSaveClicked, which does all the checking.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.view.View;
import android.widget.EditText;

final class ApplyClickListener implements View.OnClickListener {

    private final AccessCodePreference preference;

    private final EditText currentPinText;
    /**
     * Fixed at construction, so a code stored after the dialog was bound is not seen by this
     * listener.
     */
    private final String currentPin;
    private final EditText newPinText;
    private final EditText reenterPinText;

    private ApplyClickListener(AccessCodePreference preference, EditText currentPinText, String currentPin, EditText newPinText, EditText reenterPinText) {
        this.preference = preference;
        this.currentPinText = currentPinText;
        this.currentPin = currentPin;
        this.newPinText = newPinText;
        this.reenterPinText = reenterPinText;
    }

    /**
     * Static factory; callers receive only the View.OnClickListener interface.
     */
    public static View.OnClickListener create(AccessCodePreference preference, EditText currentPinText, String currentPin, EditText newPinText, EditText reenterPinText) {
        return new ApplyClickListener(preference, currentPinText, currentPin, newPinText, reenterPinText);
    }

    @Override
    public void onClick(View v) {
        preference.onSaveClicked(currentPinText, currentPin, newPinText, reenterPinText, v);
    }
}
