/*
 * Lists the application groups through ApplicationAdapter, showing an empty view when there are
 * none. A new adapter is built on each resume, so the rows reflect the backend's groups at that
 * time.
 */
package uk.co.oblero.onelan.player.UserInterface.ApplicationApi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.model.application.ApplicationGroupBackend;

public class ApplicationApiActivity extends Activity {

    private ApplicationGroupBackend service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_api_list);

        // Created once per activity instance and shared by each adapter built in onResume.
        service = new ApplicationGroupBackend();
	}

	@Override
	protected void onResume() {
		super.onResume();

		final ListView listview = (ListView) findViewById(R.id.listView);

        ApplicationAdapter adapter = new ApplicationAdapter(this, service);
        listview.setAdapter(adapter);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		ListView listview = (ListView) findViewById(R.id.listView);
		// onContentChanged runs after setContentView, so the empty view is attached as soon as the
		// layout exists.
		listview.setEmptyView(findViewById(R.id.empty));
	}

    /**
     * Click handler set from the layout; closes the screen.
     */
    public void done(View view) {
        finish();
    }
}
