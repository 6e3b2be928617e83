/*
 * Lists the stored Player Local Information keys with their values and lets the user add a
 * key/value pair through a dialog. The list adapter is rebuilt from the backend on each resume, so
 * changes made on the values screen appear when the user returns. Adding either refreshes this
 * list or, through the neutral button, opens PLIValuesActivity for the new key so more values can
 * be entered.
 */
package uk.co.oblero.onelan.player.UserInterface.PlayerLocalInformation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.localinfo.LocalInformationBackend;
import uk.co.oblero.onelan.player.model.Result;

public class PLIActivity extends Activity {
    private LocalInformationBackend store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pli);
        store = new LocalInformationBackend();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than only in onCreate picks up edits made in PLIValuesActivity
        // once that screen closes.
        refreshList();
    }

    private void refreshList() {
        ListView listView = (ListView) findViewById(R.id.pliList);
        // A new adapter reads all entries from the store again, so the list shows the current
        // contents.
        listView.setAdapter(new PliKeyAdapter(this, store));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // This runs after setContentView installs the layout, so the list exists when its
        // empty-state view is attached.
        ListView listView = (ListView) findViewById(R.id.pliList);
        listView.setEmptyView(findViewById(R.id.empty));
    }

    /**
     * Takes the clicked View so it can serve as a button click handler; it closes the screen.
     */
    public void done(View button) {
        finish();
    }

    public void addPli(View addButton) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.add_single_key_value_pli, null);
        builder.setView(layout);
        builder.setTitle("Add Player Local Information Item");
        builder.setNegativeButton("Cancel", null);
        // The neutral button adds the pair, then opens the values screen for the same key instead
        // of staying here; on failure it shows the backend's message and stays.
        builder.setNeutralButton("Add Values...", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Key and value are read from the dialog layout when the button is pressed, not
                // when the dialog opens.
                final String key = ((EditText) layout.findViewById(R.id.key)).getText().toString();
                final String value = ((EditText) layout.findViewById(R.id.value)).getText().toString();

                final Result<Void> result = store.addValue(key, value);
                if (!result.isSuccess()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PLIActivity.this);
                    builder.setMessage("Unable to add new Player Local Information Item:\n" + result.getMessage());
                    builder.setNegativeButton("OK", null);
                    builder.show();
                }
                else {
                    final Intent intent = new Intent(PLIActivity.this, PLIValuesActivity.class);
                    intent.putExtra("key", key);
                    startActivity(intent);
                }
            }
        });
        // The positive button adds the pair and redraws this list, or shows the backend's message
        // if the add fails.
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final String key = ((EditText) layout.findViewById(R.id.key)).getText().toString();
                final String value = ((EditText) layout.findViewById(R.id.value)).getText().toString();

                final Result<Void> result = store.addValue(key, value);
                if (!result.isSuccess()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PLIActivity.this);
                    builder.setMessage("Unable to add new Player Local Information Item:\n" + result.getMessage());
                    builder.setNegativeButton("OK", null);
                    builder.show();
                }
                else {
                    refreshList();
                }
            }
        });
        builder.show();
    }
}
