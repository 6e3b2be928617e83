/*
 * Dialog preference that chooses among three update modes with radio buttons and stores the mode
 * as a string. savedMode holds the committed mode, taken from storage, the XML default or the last
 * accepted OK. mode follows the radio buttons as they are clicked. On OK the checked button is
 * read back and persisted if a change listener accepts it; on cancel the committed mode is written
 * back instead.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;

public class SoftwareUpdatePreference extends DialogPreference {

	private PlayerConfig.UpdateMode mode;
	private RadioGroup modeGroup;
	/**
	 * Committed mode; it stays null until onSetInitialValue runs, and while it is null a cancel
	 * writes nothing.
	 */
	private PlayerConfig.UpdateMode savedMode = null;

	public SoftwareUpdatePreference (Context context, AttributeSet attrs) {

		super(context, attrs);

		setDialogLayoutResource(R.layout.preference_software_update_mode_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {

		// Restore parses the persisted string, with the default as fallback; a fresh value must be
		// an exact enum constant name.
		if (restore)
			savedMode = PlayerConfig.UpdateMode.parse(getPersistedString((String) defaultValue));
		else
			savedMode = PlayerConfig.UpdateMode.valueOf((String) defaultValue);

		setMode(savedMode);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		// The default comes from the XML attribute as a string, matching the String cast in
		// onSetInitialValue.
		return a.getString(index);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		((TextView) view.findViewById(R.id.textViewDialogMessage)).setText(getDialogMessage());
		((RadioButton) view.findViewById(R.id.radioUpdateDownloadInstall))  .setChecked(mode == PlayerConfig.UpdateMode.DOWNLOAD_INSTALL);
		((RadioButton) view.findViewById(R.id.radioUpdateCheckOnly))        .setChecked(mode == PlayerConfig.UpdateMode.CHECK_ONLY);
		((RadioButton) view.findViewById(R.id.radioUpdateDisabled))         .setChecked(mode == PlayerConfig.UpdateMode.DISABLED);

		// Kept so onDialogClosed can read the checked button.
		modeGroup = (RadioGroup) view.findViewById(R.id.radioUpdateMode);
		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged (RadioGroup group, int checkedId) {

				PlayerConfig.UpdateMode newMode = modeForId(checkedId);
				setMode(newMode);
			}
		});
	}

	/**
	 * Maps one of the three radio ids to its mode; any other id raises AssertionError.
	 */
	private static PlayerConfig.UpdateMode modeForId (int id) {

		PlayerConfig.UpdateMode newMode;
		switch (id) {
			case R.id.radioUpdateDownloadInstall:
				newMode = PlayerConfig.UpdateMode.DOWNLOAD_INSTALL;
				break;
			case R.id.radioUpdateCheckOnly:
				newMode = PlayerConfig.UpdateMode.CHECK_ONLY;
				break;
			case R.id.radioUpdateDisabled:
				newMode = PlayerConfig.UpdateMode.DISABLED;
				break;
			default:
				throw new AssertionError("Unexpected Software Update case: " + id);
		}
		return newMode;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {

			int checkedId = modeGroup.getCheckedRadioButtonId();
			// -1 is RadioGroup's value for no checked button; in that case newMode is null and
			// nothing is persisted or notified.
			PlayerConfig.UpdateMode newMode = checkedId == -1 ? null : modeForId(checkedId);
			if (newMode != null && callChangeListener(newMode)) {
				savedMode = newMode;
				setMode(newMode);
				persistString(newMode.toString());
				notifyChanged();
			}

		} else {

			// Cancel writes the committed mode, if any, back and discards radio changes.
			if (savedMode != null && callChangeListener(savedMode)) {
				setMode(savedMode);
				persistString(savedMode.toString());
				notifyChanged();
			}
		}
	}

	/**
	 * Changes only the live mode; persisting is left to onDialogClosed.
	 */
	public void setMode (PlayerConfig.UpdateMode newMode) {

		if (mode != newMode)
			mode = newMode;
	}

}
