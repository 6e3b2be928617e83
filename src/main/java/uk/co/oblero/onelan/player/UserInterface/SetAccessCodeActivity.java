/*
 * Collects a new access code typed twice and stores it as the accessCode preference through
 * SettingsService. Text watchers on both fields re-run validation on every edit. The first field
 * gets a good or bad icon and a hint from SettingsService.validateAccessCode, and both fields lead
 * into validateConfirmCode, which enables Next only when the confirmation is valid and equal to a
 * non-empty first code. Reset codes from LicenseManager are shown in a label at creation, and Next
 * saves the first field's text and closes the screen.
 */
package uk.co.oblero.onelan.player.UserInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.util.List;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/**
 * Activity for choosing and confirming a new access code.
 */
public class SetAccessCodeActivity extends Activity {
    private Button nextButton;
    private TextView accessCodeHint;
    private TextView retryHint;
    private EditText accessCode;
    private EditText confirmAccessCode;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_access_code);
        // Runs before the fields are looked up, because it touches only the resetCode label.
        showResetCodes();

        nextButton = (Button) findViewById(R.id.nextButton);
        accessCodeHint = (TextView) findViewById(R.id.accessCodeHint);
        retryHint = (TextView) findViewById(R.id.retryHint);
        accessCode = (EditText) findViewById(R.id.accessCode);
        confirmAccessCode = (EditText) findViewById(R.id.confirmAccessCode);
        accessCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do here, callback for before/after change is only required.
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do here, callback for before/after change is only required.
            }

            @Override
            public void afterTextChanged(Editable s) {
                SettingsService.ValidationResult validation = SettingsService.validateAccessCode(s.toString());
                if (validation.isValid()) {
                    accessCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.good, 0);
                    accessCodeHint.setText("The access code is valid. ");
                } else {
                    accessCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bad, 0);
                    accessCodeHint.setText("The access code is invalid - " + validation.getMessage() + ". ");
                }
                // Editing the first code also re-checks the confirmation, so changing it after a
                // match disables Next again.
                validateConfirmCode();
            }
        });
        // Both fields start with the bad icon, because the watchers change icons only after an
        // edit.
        accessCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bad, 0);

        confirmAccessCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do here, callback for before/after change is only required.
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do here, callback for before/after change is only required.
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateConfirmCode();
            }
        });
        confirmAccessCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bad, 0);
        accessCodeHint.setText("");
        retryHint.setText("");
    }

    /**
     * Decides the state of Next, the confirm icon and the match hint. An empty confirmation turns
     * Next off and clears the hint, leaving the icon as it is. An invalid confirmation gets the
     * bad icon and no hint. A confirmation equal to a non-empty first code gets the good icon,
     * Next on and the match hint. Otherwise it gets the bad icon, with the mismatch hint shown
     * when the texts differ.
     */
    private void validateConfirmCode() {
        if (confirmAccessCode.getText().toString().isEmpty()) {
            nextButton.setEnabled(false);
            retryHint.setText("");
            return;
        }

        if (!SettingsService.validateAccessCode(confirmAccessCode.getText().toString()).isValid()) {
            confirmAccessCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bad, 0);
            nextButton.setEnabled(false);
            retryHint.setText("");
        } else if (confirmAccessCode.getText().toString().equals(accessCode.getText().toString()) && !accessCode.getText().toString().isEmpty()) {
            confirmAccessCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.good, 0);
            nextButton.setEnabled(true);
            retryHint.setText("The two access codes match.");
        } else {
            confirmAccessCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bad, 0);
            nextButton.setEnabled(false);
            if (!confirmAccessCode.getText().toString().equals(accessCode.getText().toString())) {
                retryHint.setText("The two access codes do not match.");
            } else {
                retryHint.setText("");
            }
        }
    }

    /**
     * Picks the label by count: no codes gives a fixed error text, one code uses the
     * labelResetCode format, and several are joined with ", " into labelResetCodes, e.g. codes A
     * and B become "A, B".
     */
    private void showResetCodes() {
        List<String> resetCodes = LicenseManager.getInstance().getUniqueActivationCodes();
        String message;
        if (resetCodes.isEmpty()) {
            message = "Unable to allocate Reset Code!";
        } else if (resetCodes.size() == 1) {
            message = String.format(getResources().getString(R.string.labelResetCode), resetCodes.get(0));
        } else {
            message = String.format(getResources().getString(R.string.labelResetCodes), Joiner.on(", ").join(resetCodes));
        }
        TextView resetCodeLabel = (TextView)findViewById(R.id.resetCode);
        resetCodeLabel.setText(message);
    }

    public void next(View view) {
        // Next is enabled only after validateConfirmCode sees a valid, matching confirmation, and
        // any later edit re-runs that check, so the text saved here is the confirmed code.
        saveAccessCode(((EditText) findViewById(R.id.accessCode)).getText().toString());
        closeActivity();
    }

    private void saveAccessCode(String accessCode) {
        // Stored under the key accessCode, with this activity as the context.
        SettingsService.commitPreferenceString(this, "accessCode", accessCode);
    }

    private void closeActivity() {
        finish();
    }
}
