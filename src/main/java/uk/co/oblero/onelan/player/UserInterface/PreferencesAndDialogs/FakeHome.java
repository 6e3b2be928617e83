/*
 * Declares an empty Activity with no behaviour beyond the platform defaults.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.app.Activity;

public class FakeHome extends Activity {
}
