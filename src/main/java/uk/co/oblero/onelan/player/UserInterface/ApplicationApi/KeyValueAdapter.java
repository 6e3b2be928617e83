/*
 * Shows MediaGroup entries as key/value rows, reusing the application list's row layout with the
 * key as title and the value as subheading. Values flagged as sensitive are masked with one
 * asterisk per character. The layout's delete button is hidden, so these rows cannot be deleted.
 */
package uk.co.oblero.onelan.player.UserInterface.ApplicationApi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.List;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.model.application.MediaGroup;

public class KeyValueAdapter extends ArrayAdapter<MediaGroup> {

	public KeyValueAdapter(Context context, List<MediaGroup> columns) {
		super(context, R.layout.api_row, columns);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.api_row, parent, false);
		final MediaGroup mediaGroup = getItem(position);

		TextView titleView = (TextView) rowView.findViewById(R.id.title);
		titleView.setText(mediaGroup.getKey());

		TextView subheadingView = (TextView) rowView.findViewById(R.id.subheading);
		if (mediaGroup.isSensitiveData()) {
			// The mask keeps the value's length: a 6-character value is shown as "******".
			subheadingView.setText(Strings.repeat("*", mediaGroup.getValue().length()));
		}
		else {
			subheadingView.setText(mediaGroup.getValue());
		}
		
		ImageButton deleteButton = (ImageButton) rowView.findViewById(R.id.deleteRow);
		// GONE rather than INVISIBLE, so the hidden button takes no space in the row.
		deleteButton.setVisibility(View.GONE);
		
		return rowView;
	}
}
