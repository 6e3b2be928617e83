/*
 * Shows a title, a status text and a status image in an inflated panel. setTitle may be called
 * before or after the view exists: the title is always stored and is reapplied once onCreateView
 * runs. setStatus writes straight to the views, so onCreateView must have run first.
 */
package uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * A fragment with a UI for showing the live status of the player
 */
public class LiveStatusFragment extends Fragment {

	private static final String				TAG		= "LiveStatusFragment";
	private static final PlayerLogger		log		= PlayerLogger.getInstance();

	private View							rootView;
	/**
	 * Last title set, kept so onCreateView can apply it to a view created later.
	 */
	private String 							title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		log.logDebug(TAG, "onCreateView");

		rootView = inflater.inflate(R.layout.live_status_fragment, container, false);

		// In case anyone called setTitle before our view was created.
		if (title != null)
			setTitle (title);

		return rootView;
	}

	public void setTitle (String title) {

		log.logDebug(TAG, "updatePanel");

		if (rootView != null) {

			TextView t = (TextView) rootView.findViewById(R.id.liveStatusTitle);
			if (t != null)
				t.setText(title);
		}

		this.title = title;
	}

	
	/**
	 * Needs rootView from onCreateView; image is a drawable resource id passed to
	 * setImageResource.
	 */
	public void setStatus (int image, String statusText) {
		
		log.logDebug(TAG, "Update Status Panel.  Drawable: " + image + " Message: " + statusText );
		TextView t = (TextView) rootView.findViewById(R.id.liveStatusText);
		t.setText(statusText);
		ImageView i = (ImageView) rootView.findViewById(R.id.liveStatusImage);
		i.setImageResource(image);
	}
}
