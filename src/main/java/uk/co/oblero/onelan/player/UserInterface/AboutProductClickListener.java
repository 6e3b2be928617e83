package uk.co.oblero.onelan.player.UserInterface;

import android.view.View;

/**
 * Click listener that delegates to the about product activity.
 *
 */
final class AboutProductClickListener implements View.OnClickListener {

    /**
     * Holds the activity for as long as the listener is attached to a view.
     */
    private final AboutProductActivity activity;

    /**
     * Private constructor - use createListener
     * @param activity The activity
     */
    private AboutProductClickListener(final AboutProductActivity activity) {
        this.activity = activity;
    }

    /**
     * Create a View listener that delegates to the activity
     * @param activity The activity to call onDoneClicked
     * @return the new AboutProductClickListener
     */
    public static View.OnClickListener createListener(final AboutProductActivity activity) {
        // The constructor is private, so this is the only way to make one. Callers see only the
        // interface type.
        return new AboutProductClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        // Every click is passed unchanged to the activity.
        activity.onDoneClicked(view);
    }
}
