/*
 * Touch listener that hands every touch event to the activity's handleTouch and returns that
 * method's result unchanged. The activity therefore decides whether each event is consumed.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.MotionEvent;
import android.view.View;

final class ManufacturingTouchListener implements View.OnTouchListener {

	private final ManufacturingWizardActivity activity;

	private ManufacturingTouchListener( ManufacturingWizardActivity activity )
	{
		this.activity = activity;
	}

	public static View.OnTouchListener create( ManufacturingWizardActivity activity )
	{
		return new ManufacturingTouchListener( activity );
	}

	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		return activity.handleTouch( v, event );
	}
}
