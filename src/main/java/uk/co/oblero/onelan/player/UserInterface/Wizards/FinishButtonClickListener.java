/*
 * Forwards every click on the view it is attached to into the wizard activity's
 * onDeviceAdminClicked, passing the clicked view through.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.View;

final class FinishButtonClickListener implements View.OnClickListener
{
    private final UserSetupWizardActivity activity;

    private FinishButtonClickListener(UserSetupWizardActivity activity)
    {
        this.activity = activity;
    }

    /**
     * This is the only way to build one, because the constructor is private; each call returns a
     * new listener bound to the given activity.
     */
    public static View.OnClickListener create(UserSetupWizardActivity activity)
    {
        return new FinishButtonClickListener(activity);
    }

    @Override
    public void onClick(View v)
    {
        activity.onDeviceAdminClicked(v);
    }
}
