/*
 * Touch listener that sends every touch event to the user setup activity's handleTouch and returns
 * its answer. That answer decides whether the view still handles the event itself.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.MotionEvent;
import android.view.View;

final class UserSetupTouchListener implements View.OnTouchListener {

	private final UserSetupWizardActivity activity;

	private UserSetupTouchListener( UserSetupWizardActivity activity )
	{
		this.activity = activity;
	}

	public static View.OnTouchListener create( UserSetupWizardActivity activity )
	{
		return new UserSetupTouchListener( activity );
	}

	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		return activity.handleTouch( v, event );
	}
}
