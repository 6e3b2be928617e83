package uk.co.oblero.onelan.player.UserInterface.Settings;

import android.view.View;

/**
 * This class forwards view clicks to the done handler of the settings activity.
 */
final class ViewClickForwarder implements View.OnClickListener {

    /**
     * reference to the settings activity
     */
    private final PlayerSettingsActivity activity;

    /**
     * private constructor to create this object using create(). This constructor
     * will be called by create()
     * @param activity the settings activity
     */
    private ViewClickForwarder(final PlayerSettingsActivity activity) {
        // Stores a strong reference, so the activity stays reachable while the view keeps this
        // listener.
        this.activity = activity;
    }

    /**
     * Create this object - simply by calling the private constructor.
     * @param activity the settings activity
     * @return the object as OnClickListener.
     */
    public static View.OnClickListener create(final PlayerSettingsActivity activity) {
        return new ViewClickForwarder(activity);
    }

    /**
     * Every click on the view this is attached to goes to onDoneClicked, passing that same view.
     */
    @Override
    public void onClick(View view)
    {
        activity.onDoneClicked(view);
    }
}
