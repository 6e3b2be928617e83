/*
 * Forwards each click, with the clicked view, to the activity's onLaunchSetupClick. Instances come
 * only from create and hold one activity reference for their whole life.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.View;

final class ManufacturingLaunchSetupClickListener implements View.OnClickListener {

	private final ManufacturingWizardActivity activity;

	private ManufacturingLaunchSetupClickListener( ManufacturingWizardActivity activity )
	{
		this.activity = activity;
	}

	public static View.OnClickListener create( ManufacturingWizardActivity activity )
	{
		return new ManufacturingLaunchSetupClickListener( activity );
	}

	@Override
	public void onClick( View v )
	{
		activity.onLaunchSetupClick( v );
	}
}
