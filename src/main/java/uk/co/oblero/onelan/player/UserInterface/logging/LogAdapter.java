/*
 * Binds Timeslot items to log rows for a list. Each row shows the item's period as a timestamp and
 * its label as the message, coloured by the item's one-letter name.
 */
package uk.co.oblero.onelan.player.UserInterface.logging;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;


import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.model.Timeslot;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class LogAdapter extends ArrayAdapter<Timeslot>
{
    /**
     * Joda-Time pattern: year-month-day with a 24-hour time to the second.
     */
    static final String DATETIME_DISPLAY_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public LogAdapter(Context context, int layoutResId, List<Timeslot> objects)
    {
        super(context, layoutResId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.log_row, null);
        Timeslot p = getItem(position);
        DateTime period = p.getPeriod();
        TextView logTimestamp = (TextView) v.findViewById(R.id.timestamp);
        logTimestamp.setText(period.toString(DateTimeFormat.forPattern(DATETIME_DISPLAY_FORMAT)));
        TextView logMessage = (TextView) v.findViewById(R.id.message);
        logMessage.setText(p.getLabel());

        int textColour;
        // Names "D", "I" and "W" get grey, blue and amber text. Any other name gets white text on
        // a red row. getName is called on the item directly, so it must be non-null.
        if (p.getName().equals("D"))
        {
            textColour = Color.parseColor("#808080");
        }
        else if (p.getName().equals("I"))
        {
            textColour = Color.parseColor("#2323ff");
        }
        else if (p.getName().equals("W"))
        {
            textColour = Color.parseColor("#ffb80a");
        }
        else
        {
            textColour = Color.parseColor("#ffffff");
            // Only this branch sets a background. Because every row is newly inflated, rows of
            // other levels never inherit the red.
            v.setBackgroundColor(Color.parseColor("#db4835"));
        }

        logTimestamp.setTextColor(textColour);
        logMessage.setTextColor(textColour);
        return v;
    }
}
