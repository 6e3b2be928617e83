/*
 * A shared, stateless listener that forwards every click to the static
 * UserSetupWizardActivity.onSetLauncherClicked.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.view.View;

final class HideNavBarClickListener implements View.OnClickListener
{
    private static final HideNavBarClickListener INSTANCE = new HideNavBarClickListener();

    private HideNavBarClickListener()
    {
    }

    /**
     * One instance can serve every caller because the listener holds no state.
     */
    public static View.OnClickListener getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void onClick(View v)
    {
        UserSetupWizardActivity.onSetLauncherClicked(v);
    }
}
