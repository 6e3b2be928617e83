package uk.co.oblero.onelan.player.UserInterface.PlayerLocalInformation;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.localinfo.LocalInformationBackend;
import uk.co.oblero.onelan.player.model.CaseInsensitiveList;
import uk.co.oblero.onelan.player.model.Result;

/**
 * Shows and edits the values of one Player Local Information key, taken from the "key" intent
 * extra. Values are added from the input field and the list is rebuilt from the store after each
 * change; the screen closes itself when the key has no values left.
 */
public class PLIValuesActivity extends Activity {
    private LocalInformationBackend store;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pli_values);

        store = new LocalInformationBackend();

        // Without extras the key stays null and the list is never filled.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            key = getIntent().getExtras().getString("key");
            ((TextView)findViewById(R.id.keyInfo)).setText(String.format("Item: '%s'", key));

            refreshValues();
        }
    }

    public void addValue(View addButton) {

        final EditText valueInput = (EditText)findViewById(R.id.value);
        final String value = valueInput.getText().toString();
        final Result<Void> result = store.addValue(key, value);

        // The input is cleared only on success, so a rejected value stays in the field to be
        // corrected.
        if (result.isSuccess())
        {
            refreshValues();
            valueInput.setText("");
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(result.getMessage());
            builder.setNegativeButton("OK", null);
            builder.show();
        }
    }

    private void refreshValues()
    {
        final Result<CaseInsensitiveList> result = store.getValues(key);
        // finish() only requests closing, so the adapter below is still built when the list is
        // empty; a failed lookup does not close the screen.
        if (result.isSuccess() && result.getObject().isEmpty())
            done(null);

        final PliValueAdapter adapter = new PliValueAdapter(this, store, key);
        final ListView listView = (ListView)findViewById(R.id.listView2);
        listView.setAdapter(adapter);
    }

    public void done(View doneButton) {
        finish();
    }
}
