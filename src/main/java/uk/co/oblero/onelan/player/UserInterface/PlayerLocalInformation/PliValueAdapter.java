package uk.co.oblero.onelan.player.UserInterface.PlayerLocalInformation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.localinfo.LocalInformationBackend;
import uk.co.oblero.onelan.player.model.CaseInsensitiveList;
import uk.co.oblero.onelan.player.model.Result;

/**
 * Adapter for the values of a single key, giving each row a delete and a modify action that change
 * the store first and then this adapter. Deleting the last value finishes the hosting activity, so
 * the user lands back on the key list. Items are copied from the store when the adapter is built,
 * so changes made elsewhere appear only after a new adapter is created.
 */
public class PliValueAdapter extends ArrayAdapter<String> {
    private final LocalInformationBackend store;
    private final String key;
    /**
     * Kept so the screen can be closed when the last value is deleted.
     */
    private final Activity activity;

    public PliValueAdapter(Activity activity, LocalInformationBackend store, String key) {
        // The key's values must load here, since a null list would make the ArrayList constructor
        // throw.
        super(activity, R.layout.pli_values_row, new ArrayList<>(store.getValues(key).getObject()));
        this.store = store;
        this.key = key;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.pli_values_row, parent, false);

        final String value = getItem(position);

        final TextView valueView = (TextView) rowView.findViewById(R.id.value);
        valueView.setText(value);

        final Button deleteButton = (Button)rowView.findViewById(R.id.deleteButton);
        final Button editButton = (Button)rowView.findViewById(R.id.editButton);

        // Values are fetched again for each row; if the lookup fails the row is still shown, but
        // its buttons get no click handlers.
        final Result<CaseInsensitiveList> result = store.getValues(key);

        if (result.isSuccess()) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View clickedDeleteButton) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // Key and value are HTML-escaped because the message is parsed by
                    // Html.fromHtml; a value such as "<b>x" would otherwise be drawn as markup.
                    final String message = "Are you sure you want to delete key/value pair '" + TextUtils.htmlEncode(key) + "':'" + TextUtils.htmlEncode(value) + "'?";

                    // The size comes from the lookup made when this row was drawn; with one value
                    // left, the warning explains that deleting it closes the screen.
                    final CharSequence messageHtml =
                            result.getObject().size() == 1
                            ? Html.fromHtml(message+"<p />Please note that this is the <b>last</b> value for this key. If you delete this key, you will <u>return back to the previous screen</u> and this key <u>will be gone</u> until you recreate it again.")
                            : Html.fromHtml(message);
                    builder.setMessage(messageHtml);
                    builder.setNegativeButton("No", null);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final Result<Void> removeResult = store.removeKeyValue(key, value);
                            if (removeResult.isSuccess()) {
                                // The isEmpty() check below looks at the adapter's own items after
                                // this removal, not at the store.
                                remove(value);
                                notifyDataSetChanged();

                                // if empty, return to main PLI screen.
                                if (isEmpty())
                                    activity.finish();
                            } else {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage("Failure in deleting value:\n" + removeResult.getMessage());
                                builder.setNegativeButton("OK", null);
                                builder.show();
                            }
                        }
                    });
                    builder.show();
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // Inflated on each click, with the header filled from the modifiedValue string
                    // using the key and then the value as format arguments.
                    final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.modify_value_pli, parent, false);
                    final TextView header = (TextView) layout.findViewById(R.id.header);
                    header.setText(String.format(getContext().getResources().getString(R.string.modifiedValue), key, value));
                    builder.setView(layout);
                    builder.setNegativeButton("Cancel", null);
                    builder.setPositiveButton("Modify Value", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final String newValue = ((EditText) layout.findViewById(R.id.newValue)).getText().toString();
                            // On success the new value takes the old one's place in the adapter,
                            // which redraws the rows.
                            final Result<Void> updateResult = store.updateValue(key, value, newValue);
                            // On failure the adapter is left as it was and the store's message is
                            // shown.
                            if (!updateResult.isSuccess()) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage("Failure in modifying value:\n" + updateResult.getMessage());
                                builder.setNegativeButton("OK", null);
                                builder.show();
                            } else {
                                remove(value);
                                // position is the one captured when this row was drawn, so the new
                                // value goes back at the old row's index.
                                insert(newValue, position);
                            }
                        }
                    });
                    builder.show();
                }
            });
        }

        return rowView;
    }
}
