/*
 * Click listener that passes each click and its view straight to the activity's onLandingContinue.
 * Create is the only way to build one, because the constructor is private.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.View;

final class ManufacturingLandingContinueClickListener implements View.OnClickListener {

	private final ManufacturingWizardActivity activity;

	private ManufacturingLandingContinueClickListener( ManufacturingWizardActivity activity )
	{
		this.activity = activity;
	}

	public static View.OnClickListener create( ManufacturingWizardActivity activity )
	{
		return new ManufacturingLandingContinueClickListener( activity );
	}

	@Override
	public void onClick( View v )
	{
		activity.onLandingContinue( v );
	}
}
