package uk.co.oblero.onelan.player.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import uk.co.oblero.onelan.player.Device;
import uk.co.oblero.onelan.player.R;

/** A user's hands on the settings and test screens: taps list rows, types into their dialogs, presses buttons. */
final class Screen {
    private Screen() {
    }

    /** Taps the preference row with this key; returns the dialog it opened, or null. */
    static Dialog tap(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == a.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                Dialog d = ShadowDialog.getLatestDialog();
                return d != before && d != null && d.isShowing() ? d : null;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps an edit-text row, types the text and presses OK. */
    static void type(PreferenceActivity a, String key, String text) {
        AlertDialog d = (AlertDialog) tap(a, key);
        ((EditTextPreference) a.findPreference(key)).getEditText().setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps an interval row, turns its hour and minute pickers and presses OK. */
    static void interval(PreferenceActivity a, String key, int hours, int minutes) {
        AlertDialog d = (AlertDialog) tap(a, key);
        ((NumberPicker) d.findViewById(R.id.numberpickerHours)).setValue(hours);
        ((NumberPicker) d.findViewById(R.id.numberpickerMinutes)).setValue(minutes);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The footer button with this text (the settings screens' Apply / Log / Test). */
    static Button button(Activity a, String text) {
        ViewGroup bar = (ViewGroup) a.findViewById(R.id.testButton).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (text.equals(((Button) bar.getChildAt(i)).getText().toString())) return (Button) bar.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    /** The summaries shown under the rows, by key. */
    static String summary(PreferenceActivity a, String key) {
        return String.valueOf(a.findPreference(key).getSummary());
    }

    /** The rows of a list as the screen draws them, each row's texts joined. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            out.add(String.join(" ", Device.texts(row)));
        }
        return out;
    }

    /** Lets the main looper run while background work goes on, until the condition holds (at most 20 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The function-test screen's run is over when its Test button is enabled again. */
    static List<String> testRun(Activity test) throws InterruptedException {
        try {
            await(() -> test.findViewById(R.id.testButton).isEnabled());
        } catch (AssertionError e) {
            throw new AssertionError(rows((ListView) test.findViewById(R.id.status)) + " " + status(test), e);
        }
        return rows((ListView) test.findViewById(R.id.status));
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.liveStatusText)).getText().toString();
    }
}
