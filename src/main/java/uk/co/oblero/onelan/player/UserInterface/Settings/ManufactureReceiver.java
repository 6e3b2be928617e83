/*
 * Starts the manufacturing wizard whenever a broadcast reaches this receiver, after clearing the
 * App ready flag and logging the start; the intent's contents are not examined.
 */
package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.UserInterface.Wizards.ManufacturingWizardActivity;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class ManufactureReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App.clearReady();

        PlayerLogger.getInstance().logInfo(LogCategories.LogCategory.UI.toString(), "Starting manufacture of device...");

        Intent launchWizardIntent = new Intent(context, ManufacturingWizardActivity.class);
        // A receiver's context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        launchWizardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(launchWizardIntent);
    }
}
