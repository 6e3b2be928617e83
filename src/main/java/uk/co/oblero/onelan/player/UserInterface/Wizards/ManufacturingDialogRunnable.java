/*
 * Runnable that, when run, hands its stored progress dialog to the activity's
 * onSyncDialogDismissed. Both references are fixed at creation through create, and the runnable
 * does nothing else.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.app.ProgressDialog;

final class ManufacturingDialogRunnable implements Runnable {

	private final ManufacturingWizardActivity activity;
	private final ProgressDialog dialog;

	private ManufacturingDialogRunnable( ManufacturingWizardActivity activity, ProgressDialog dialog )
	{
		this.activity = activity;
		this.dialog = dialog;
	}

	public static Runnable create( ManufacturingWizardActivity activity, ProgressDialog dialog )
	{
		return new ManufacturingDialogRunnable( activity, dialog );
	}

	@Override
	public void run()
	{
		activity.onSyncDialogDismissed( dialog );
	}
}
