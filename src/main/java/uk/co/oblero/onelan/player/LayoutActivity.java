package uk.co.oblero.onelan.player;

import android.app.Activity;

import uk.co.oblero.onelan.player.UserInterface.Wizards.WizardStartupRouter;

/**
 * Activity that hands off to the wizard startup router once it has resumed.
 */
public class LayoutActivity extends Activity {
    @Override
    protected void onPostResume() {
        // onPostResume runs after onResume completes, so routing starts only once the activity has
        // resumed.
        super.onPostResume();

        WizardStartupRouter.start(this);
    }
}
