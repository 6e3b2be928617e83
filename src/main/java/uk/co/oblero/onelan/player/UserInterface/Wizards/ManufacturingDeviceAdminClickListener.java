/*
 * Forwards each click, with the clicked view, to the wizard activity's onDeviceAdminClick. The
 * listener keeps one fixed activity reference and is built only through create.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.View;

final class ManufacturingDeviceAdminClickListener implements View.OnClickListener {

	/**
	 * Set once in the private constructor. It is the only state the listener holds.
	 */
	private final ManufacturingWizardActivity activity;

	private ManufacturingDeviceAdminClickListener( ManufacturingWizardActivity activity )
	{
		this.activity = activity;
	}

	public static View.OnClickListener create( ManufacturingWizardActivity activity )
	{
		return new ManufacturingDeviceAdminClickListener( activity );
	}

	@Override
	public void onClick( View v )
	{
		activity.onDeviceAdminClick( v );
	}
}
