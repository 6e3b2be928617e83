/*
 * Dialog preference that picks one of five screen orientations with radio buttons and stores the
 * choice as a string. Two fields track the value. selectedOrientation is the committed choice, set
 * from storage or the default and after a positive close. orientation follows the radio buttons
 * live as the user clicks. On OK the checked button is mapped back to an orientation and
 * persisted; on cancel the committed choice is written back, so radio clicks are discarded. Both
 * paths pass the value through callChangeListener first.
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

public class ScreenOrientationPreference extends DialogPreference {

	/**
	 * Live value: it decides which radio is checked at bind and is updated by each radio click.
	 */
	private PlayerConfig.ScreenOrientation orientation;
	private RadioGroup orientationGroup;
	/**
	 * Committed value; null until onSetInitialValue or a bind supplies one.
	 */
	private PlayerConfig.ScreenOrientation selectedOrientation = null;

	public ScreenOrientationPreference (Context context, AttributeSet attrs) {

		super(context, attrs);

		setDialogLayoutResource(R.layout.preference_screen_orientation_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {

		// On restore the persisted string is parsed, with the default string used when nothing is
		// stored; otherwise the default must be an exact enum constant name.
		if (restore)
			selectedOrientation = PlayerConfig.ScreenOrientation.parse(getPersistedString((String) defaultValue));
		else
			selectedOrientation = PlayerConfig.ScreenOrientation.valueOf((String) defaultValue);

		setOrientation(selectedOrientation);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		return selectedOrientation; 
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// With no committed value yet, the PlayerConfig default is used for both fields before the
		// radios are set.
		if (selectedOrientation == null) {
			selectedOrientation = PlayerConfig.defaultScreenOrientation;
			setOrientation(selectedOrientation);
		}

		((TextView) view.findViewById(R.id.textViewSummary)).setText(getDialogMessage());

		((RadioButton) view.findViewById(R.id.radioOrientationAutomatic))   .setChecked(orientation == PlayerConfig.ScreenOrientation.AUTOMATIC);
		((RadioButton) view.findViewById(R.id.radioOrientationPortrait))    .setChecked(orientation == PlayerConfig.ScreenOrientation.PORTRAIT);
		((RadioButton) view.findViewById(R.id.radioOrientationReversePortrait)) .setChecked(orientation == PlayerConfig.ScreenOrientation.REVERSE_PORTRAIT);
		((RadioButton) view.findViewById(R.id.radioOrientationLandscape))   .setChecked(orientation == PlayerConfig.ScreenOrientation.LANDSCAPE);
		((RadioButton) view.findViewById(R.id.radioOrientationReverseLandscape)) .setChecked(orientation == PlayerConfig.ScreenOrientation.REVERSE_LANDSCAPE);

		// The group is kept so onDialogClosed can read the checked button after the dialog closes.
		orientationGroup = (RadioGroup) view.findViewById(R.id.radioOrientation);
		orientationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged (RadioGroup group, int checkedId) {

				PlayerConfig.ScreenOrientation newOrientation = orientationForId(checkedId);
				setOrientation(newOrientation);
			}
		});
	}

	/**
	 * Maps a radio button id to its orientation; any other id raises AssertionError.
	 */
	private static PlayerConfig.ScreenOrientation orientationForId (int id) {

		final PlayerConfig.ScreenOrientation newOrientation;
		switch (id) {
			case R.id.radioOrientationAutomatic:
				newOrientation = PlayerConfig.ScreenOrientation.AUTOMATIC;
				break;
			case R.id.radioOrientationPortrait:
				newOrientation = PlayerConfig.ScreenOrientation.PORTRAIT;
				break;
			case R.id.radioOrientationReversePortrait:
				newOrientation = PlayerConfig.ScreenOrientation.REVERSE_PORTRAIT;
				break;
			case R.id.radioOrientationLandscape:
				newOrientation = PlayerConfig.ScreenOrientation.LANDSCAPE;
				break;
			case R.id.radioOrientationReverseLandscape:
				newOrientation = PlayerConfig.ScreenOrientation.REVERSE_LANDSCAPE;
				break;
			default:
				throw new AssertionError("Unexpected Software Update case: " + id);
		}
		return newOrientation;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {

			// Reads the checked button rather than the orientation field, and commits it only if a
			// change listener accepts it.
			PlayerConfig.ScreenOrientation newOrientation = orientationForId(orientationGroup.getCheckedRadioButtonId());
			if (callChangeListener(newOrientation)) {
				selectedOrientation = newOrientation;
				setOrientation(newOrientation);
				persistString(newOrientation.toString());
				notifyChanged();
			}

		} else {

			// Cancel persists the committed choice again and resets the live orientation to it.
			if (callChangeListener(selectedOrientation)) {
				setOrientation(selectedOrientation);
				persistString(selectedOrientation.toString());
				notifyChanged();
			}
		}
	}

	/**
	 * Sets only the live value; it neither persists nor notifies.
	 */
	public void setOrientation (PlayerConfig.ScreenOrientation newOrientation) {

		if (!newOrientation.equals(orientation))
			orientation = newOrientation;
	}

}
