/*
 * Shows one application group, chosen by the id in the launching intent, and lists its media
 * groups as key/value rows. Each resume reloads the group's names, its version and description,
 * and the media group list from a backend created in onCreate. If the group or its media groups
 * cannot be fetched, an error dialog appears whose OK button closes the screen. A version or
 * description that cannot be read is shown as "N/A".
 */
package uk.co.oblero.onelan.player.UserInterface.ApplicationApi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.jsapi.ApplicationApi;
import uk.co.oblero.onelan.player.model.CodedResult;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.application.ApplicationGroup;
import uk.co.oblero.onelan.player.model.application.ApplicationGroupBackend;
import uk.co.oblero.onelan.player.model.application.MediaGroup;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class MediaGroupActivity extends Activity {
    /**
     * Intent extra key for the application group id; ApplicationAdapter sets it when it starts
     * this activity.
     */
    public static final String APPLICATION_GROUP_ID = "app_group_id";

    private ApplicationGroupBackend service;
    /**
     * Read once in onCreate and used by every backend call in this activity.
     */
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_group_list);
        service = new ApplicationGroupBackend();

        // Bundle.getInt returns 0 when the extras lack this key.
        groupId = getIntent().getExtras().getInt(APPLICATION_GROUP_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each loader shows its own dialog on failure, and onResume goes on after a failed group
        // lookup, so one resume can raise more than one dialog.
        loadGroupDetails();
        loadGroupInfo();

        // List Media Groups
        final ListView listview = (ListView) findViewById(R.id.listView);
        Result listResult = service.listMediaGroups(groupId);
        if (listResult.isSuccess()) {
            // On success the result's object is taken to be a list of MediaGroup, and it is cast
            // without a check.
            KeyValueAdapter adapter = new KeyValueAdapter(this, (List<MediaGroup>) listResult.getObject());
            listview.setAdapter(adapter);
        } else {
            PlayerLogger.getInstance().logError(ApplicationApi.TAG, "Failure to retrieve media groups for application group id: " + groupId);
            AlertDialog.Builder dialog = new AlertDialog.Builder(MediaGroupActivity.this);
            dialog.setTitle("Media Group Error");
            dialog.setMessage("There was a problem trying to fetch the media group for the selected application group:\n" + listResult.getMessage());
            dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // done(null) finishes the activity, which returns to the previous screen.
                    done(null);
                }
            });
            dialog.show();
        }
    }

    private void loadGroupDetails() {
        Result groupResult = service.findApplicationGroupById(groupId);
        if (!groupResult.isSuccess()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MediaGroupActivity.this);
            dialog.setTitle("Media Group Error");
            dialog.setMessage("There was a problem trying to fetch the media group for the selected application group.\nExiting back to previous screen.");
            dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    done(null);
                }
            });
            dialog.show();
            // Returning here leaves the appDetails text as it was, because no group object is
            // available.
            return;
        }

        ApplicationGroup group = (ApplicationGroup) groupResult.getObject();
        TextView groupDetails = (TextView) findViewById(R.id.appDetails);
        // Html.fromHtml renders the <b> tags, so the text reads "Company Name: X Group Name: Y"
        // with the two labels in bold.
        groupDetails.setText(Html.fromHtml("<b>Company Name:</b> " + group.getCompanyName() + " <b>Group Name:</b> " + group.getGroupName()));
    }

    private void loadGroupInfo() {
        TextView groupDetails = (TextView) findViewById(R.id.appInfo);
        // The version and description are fetched separately, and a failure of one does not stop
        // the other from showing.
        CodedResult<String> version = service.getVersion(groupId);
        CodedResult<String> descr = service.getDescription(groupId);

        StringBuilder builder = new StringBuilder();
        builder.append("<b>Version:</b> ");
        appendField(version, builder);
        builder.append(" <b>Description:</b> ");
        appendField(descr, builder);

        groupDetails.setText(Html.fromHtml(builder.toString()));
    }

    /**
     * Appends the value, or "N/A" when the call failed or returned null. For example, a successful
     * version of null and a failed description give "Version: N/A Description: N/A".
     */
    private void appendField(CodedResult<String> field, StringBuilder builder) {
        if (field.isSuccess()) {
            String fieldValue = field.getObject();
            builder.append(fieldValue == null ? "N/A" : fieldValue);
        } else {
            builder.append("N/A");
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        ListView listview = (ListView) findViewById(R.id.listView);
        // The empty view shows when the list has no rows and also when no adapter was set because
        // fetching the media groups failed.
        listview.setEmptyView(findViewById(R.id.empty));
    }

    public void done(View view) {
        finish();
    }
}
