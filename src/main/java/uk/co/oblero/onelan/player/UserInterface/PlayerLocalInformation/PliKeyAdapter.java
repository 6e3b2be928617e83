package uk.co.oblero.onelan.player.UserInterface.PlayerLocalInformation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.localinfo.LocalInformationBackend;
import uk.co.oblero.onelan.player.model.Result;

/**
 * Adapter for the key list: one row per key, showing the key, its values joined by commas, and
 * delete and edit buttons. Deleting asks for confirmation, then removes the key and all its values
 * from the store and, on success, from this adapter. Editing opens PLIValuesActivity with the key
 * as the "key" extra.
 */
public class PliKeyAdapter extends ArrayAdapter<String> {
    private final LocalInformationBackend store;
    private final Multimap<String,String> valuesByKey;

    public PliKeyAdapter(Context context, LocalInformationBackend store) {
        // Row items are the keys as they stood when the adapter was built; getAllEntries is read
        // again below for the value lookup used by getView.
        super(context, R.layout.pli_row, new ArrayList<>(store.getAllEntries().keySet()));
        this.store = store;
        this.valuesByKey = store.getAllEntries();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.pli_row, parent, false);

        final String key = getItem(position);

        final TextView keyView = (TextView) rowView.findViewById(R.id.key);
        keyView.setText(key);

        // Values come from the multimap fetched at construction; values ["a", "b"] show as "a, b".
        final Collection<String> values = this.valuesByKey.get(key);
        final TextView valuesView = (TextView) rowView.findViewById(R.id.value);
        valuesView.setText( TextUtils.join(", ", values) );

        final Button deleteButton = (Button)rowView.findViewById(R.id.deleteButton);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clickedDeleteButton) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to delete item '" + key + "' and all of its values?");
                builder.setNegativeButton("No", null);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The row leaves the adapter only after the store reports success, so a
                        // failed delete leaves both unchanged and shows the store's message.
                        final Result<Void> result = store.removeKey(key);
                        if (result.isSuccess()) {
                            remove(key);
                            notifyDataSetChanged();
                        }
                        else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(result.getMessage());
                            builder.setNegativeButton("OK", null);
                            builder.show();
                        }
                    }
                });
                builder.show();
            }
        });

        final Button editButton = (Button)rowView.findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the adapter's context; the key list rebuilds itself on resume when
                // that screen closes.
                final Intent intent = new Intent(getContext(), PLIValuesActivity.class);
                intent.putExtra("key", key);
                getContext().startActivity(intent);
            }
        });

        return rowView;
    }
}
