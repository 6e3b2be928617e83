/*
 * Click listener that relays each click and its view to the activity's onLauncherChooseClick. The
 * private constructor leaves create as the only way to obtain one.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.View;

final class ManufacturingLauncherChooseClickListener implements View.OnClickListener {

	private final ManufacturingWizardActivity activity;

	private ManufacturingLauncherChooseClickListener( ManufacturingWizardActivity activity )
	{
		this.activity = activity;
	}

	public static View.OnClickListener create( ManufacturingWizardActivity activity )
	{
		return new ManufacturingLauncherChooseClickListener( activity );
	}

	@Override
	public void onClick( View v )
	{
		activity.onLauncherChooseClick( v );
	}
}
