/*
 * Relays each click, with the clicked view, to the activity's onSetPasswordClick. It is built only
 * through create and keeps the activity it was given, with no other state.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.View;

final class ManufacturingSetPasswordClickListener implements View.OnClickListener {

	private final ManufacturingWizardActivity activity;

	private ManufacturingSetPasswordClickListener( ManufacturingWizardActivity activity )
	{
		this.activity = activity;
	}

	public static View.OnClickListener create( ManufacturingWizardActivity activity )
	{
		return new ManufacturingSetPasswordClickListener( activity );
	}

	@Override
	public void onClick( View v )
	{
		activity.onSetPasswordClick( v );
	}
}
