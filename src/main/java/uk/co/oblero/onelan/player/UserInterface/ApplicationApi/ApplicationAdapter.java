/*
 * Lists the application groups held by an ApplicationGroupBackend, one row per group, with the
 * group name as title and the company name as subheading. Each row's delete button asks for
 * confirmation and then calls the backend to delete the group. The row is removed only when the
 * backend reports success; otherwise the backend's message is shown in a dialog. Tapping a row
 * opens MediaGroupActivity for that group's id.
 */
package uk.co.oblero.onelan.player.UserInterface.ApplicationApi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.application.ApplicationGroup;
import uk.co.oblero.onelan.player.model.application.ApplicationGroupBackend;

public class ApplicationAdapter extends ArrayAdapter<ApplicationGroup> {

    /**
     * Backend that fills the list at construction and later deletes groups, so deletes go to the
     * same backend that supplied the rows.
     */
    private final ApplicationGroupBackend service;

    public ApplicationAdapter(Context context, ApplicationGroupBackend service) {
        // The row list is read from the backend once, here, so groups added later appear only
        // after a new adapter is built.
        super(context, R.layout.api_row, service.listApplicationGroups());
        this.service = service;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call, and applicationGroup is final so that the click
        // listeners below keep the group for this position.
        final View rowView = inflater.inflate(R.layout.api_row, parent, false);
        final ApplicationGroup applicationGroup = getItem(position);

        TextView titleView = (TextView) rowView.findViewById(R.id.title);
        titleView.setText(applicationGroup.getGroupName());

        TextView subheadingView = (TextView) rowView.findViewById(R.id.subheading);
        subheadingView.setText(applicationGroup.getCompanyName());

        ImageButton deleteButton = (ImageButton) rowView.findViewById(R.id.deleteRow);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle("Delete");
                dialog.setMessage("Are you sure you want to delete application '" + applicationGroup.getGroupName() + "' and all associated keys and values?");
                dialog.setNegativeButton("No", null);
                dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Delete Group
                        Result result = service.deleteApplicationGroup(applicationGroup.getId());
                        // On failure the row stays and the backend's message is shown; the adapter
                        // changes only after a successful delete.
                        if (!result.isSuccess()) {
                            AlertDialog.Builder errorDialog = new AlertDialog.Builder(getContext());
                            errorDialog.setMessage(result.getMessage());
                            errorDialog.setNegativeButton("OK", null);
                            errorDialog.show();
                        }
                        else {
                            // remove() drops the group from this adapter's list, and
                            // notifyDataSetChanged makes the ListView redraw without that row.
                            ApplicationAdapter.this.remove(applicationGroup);
                            ApplicationAdapter.this.notifyDataSetChanged();
                        }
                    }
                });

                dialog.show();
            }
        });

        rowView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent showMediaGroups = new Intent(ApplicationAdapter.this.getContext(), MediaGroupActivity.class);
                // MediaGroupActivity reads this extra back in onCreate using the same key.
                showMediaGroups.putExtra(MediaGroupActivity.APPLICATION_GROUP_ID, applicationGroup.getId());
                ApplicationAdapter.this.getContext().startActivity(showMediaGroups);
            }
        });

        return rowView;
    }

}
