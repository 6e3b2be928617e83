/*
 * Dialog preference that edits a duration in whole minutes with hour and minute pickers and stores
 * it as an int count of seconds. seconds is the live value the pickers change, and savedSeconds is
 * the committed one. Every write to seconds goes through setSeconds, which clamps it to
 * 0..maxSeconds. OK rebuilds the value from both pickers, caps it at maxSeconds and persists it if
 * a change listener accepts it; cancel writes savedSeconds back.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import uk.co.oblero.onelan.player.R;

public class TimeIntervalPreference extends DialogPreference {

	/**
	 * 86400 seconds, one day; used when the layout gives no maximum.
	 */
	private static final int          DEFAULT_MAX_VALUE_SECONDS   = 24 * 60 * 60;

	private NumberPicker hoursPicker, minutesPicker;

	private int seconds;
	private int maxSeconds;
	/**
	 * -1 means nothing has been committed yet.
	 */
	private int savedSeconds = -1;

	public TimeIntervalPreference (Context context, AttributeSet attrs) {

		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference, 0, 0);
		try {
			// Reads the first attribute of the NumberPickerDialogPreference styleable. It runs
			// before any other value is set because setSeconds clamps to maxSeconds, which is 0
			// until this line.
			setMaxSeconds(a.getInteger(0, DEFAULT_MAX_VALUE_SECONDS));
		} finally {
			a.recycle();
		}

		setDialogLayoutResource(R.layout.preference_number_picker_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}

	public static int hoursOf (int seconds) { return seconds / (60 * 60); }
	/**
	 * Remainder after whole hours, in whole minutes. For 5430 seconds, hoursOf gives 1 and
	 * minutesOf gives (5430 - 3600) / 60 = 30, dropping the spare seconds.
	 */
	public static int minutesOf (int seconds) { return (seconds - hoursOf (seconds) * (60 * 60)) / 60; }

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			// When this preference does not persist, savedSeconds stays -1 and setSeconds turns
			// that into 0.
			if (shouldPersist())
				savedSeconds = getPersistedInt(-1);
		} else {
			savedSeconds = (Integer) defaultValue;
		}

		setSeconds(savedSeconds);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		return a.getInteger(index, savedSeconds);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		((TextView) view.findViewById(R.id.textViewDialogMessage)).setText(getDialogMessage());

		hoursPicker    = (NumberPicker) view.findViewById(R.id.numberpickerHours);
		hoursPicker.setMinValue (0);
		hoursPicker.setMaxValue (24);
		hoursPicker.setValue    (hoursOf (seconds));
		hoursPicker.setOnValueChangedListener (new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal) {
				// Keeps the current minutes and replaces the hours; any spare seconds below a
				// minute are dropped.
				int newSeconds = 60 * 60 * newVal + 60 * minutesOf (seconds);
				setSeconds(newSeconds);
			}

		});

		minutesPicker = (NumberPicker) view.findViewById(R.id.numberpickerMinutes);
		minutesPicker.setMinValue(0);
		minutesPicker.setMaxValue(59);
		minutesPicker.setValue   (minutesOf (seconds));
		minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange (NumberPicker picker, int oldVal, int newVal) {
				int newSeconds = 60 * 60 * hoursOf (seconds) + 60 * newVal;
				setSeconds(newSeconds);
			}

		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {

			int newSeconds = 60 * 60 * hoursPicker.getValue() + 60 * minutesPicker.getValue();
			// The hour picker allows 24, so 24 h 30 min gives 88200, which the default maximum
			// cuts to 86400.
			newSeconds = Math.min(newSeconds, maxSeconds);
			if (callChangeListener(newSeconds)) {
				savedSeconds = newSeconds;
				setSeconds(newSeconds);
				persistInt(newSeconds);
				notifyChanged();
			}

		} else {

			if (callChangeListener(savedSeconds)) {
				setSeconds(savedSeconds);
				persistInt(savedSeconds);
				notifyChanged();
			}
		}
	}

	public void setMaxSeconds (int maxSeconds) {

		this.maxSeconds = maxSeconds;
		setSeconds (Math.min(seconds, maxSeconds));

	}

	/**
	 * Clamps into 0..maxSeconds: -1 becomes 0 and, with the default maximum, 90000 becomes 86400.
	 */
	public void setSeconds (int value) {

		int newSeconds = Math.min(value, maxSeconds);
		newSeconds = Math.max(newSeconds, 0);
		if (newSeconds != seconds)
			seconds = newSeconds;
	}

}
