/*
 * Shows the log-file menu, where each button opens ViewLogActivity for one log category and passes
 * a screen title and the category name as intent extras. onStart logs entry, shows the prerelease
 * tag on builds that BuildVerifier does not verify, and hides the channel subscribe button unless
 * the licence carries the ChannelSubscriber feature. onStop logs exit. The title and category are
 * the only inputs the log viewer gets from here, so a new log button must supply both extras in
 * the same way.
 */
package uk.co.oblero.onelan.player.UserInterface.Menus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.BuildVerifier;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser;
import uk.co.oblero.onelan.player.UserInterface.ViewLogActivity;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class MenuLogsActivity extends Activity {

    private static final PlayerLogger logger = PlayerLogger.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
    }

    @Override
    protected void onStart() {

        String logMsg = "Started Log Files Activity";
        logger.logInfo(LogCategories.LogCategory.UI.toString(), logMsg);

        super.onStart();

        // This is checked on every start rather than once in onCreate, so the tag follows the
        // verification result each time the screen becomes visible.
        TextView prereleaseTag = (TextView) findViewById(R.id.prerelease_tag);
        if (BuildVerifier.isVerifiedBuild(getApplicationContext())) {
            prereleaseTag.setVisibility(View.GONE);
        } else {
            prereleaseTag.setVisibility(View.VISIBLE);
        }

        updateSubscribeVisibility();

    }
    
    /**
     * Hides the subscribe-log button when the licence lacks ChannelSubscriber, the same test the
     * management menu uses for its subscription panel. Because it runs from onStart, a licence
     * gained while the screen was hidden shows the button on return.
     */
    private void updateSubscribeVisibility() {
        Button button = (Button) findViewById(R.id.subscribe);

        if (!LicenseManager.getInstance().hasBooleanFeature(LicenseParser.FeatureToken.ChannelSubscriber)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {

        String logMsg = "Stopped Log Files Activity";
        logger.logInfo(LogCategories.LogCategory.UI.toString(), logMsg);

        super.onStop();

    }

    /**
     * Close the current Activity.
     *
     * @param view the button pressed.
     */
    public void done(View view) {
        finish();
    }

    /**
     * Open a screen to view the Channel Subscribe log.
     *
     * @param view the button pressed.
     */
    public void viewSubscribe(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        // Every view method here passes the same two extra keys. The title is resolved from
        // resources at this point, so the viewer receives the text itself, not a resource id.
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewSubscribeLog));
        intent.putExtra("logType", LogCategories.LogCategory.CHANNEL.toString());
        startActivity(intent);
    }

    /**
     * Open a screen to view the Layout log.
     *
     * @param view the button pressed.
     */
    public void viewLayout(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewLayoutLog));
        intent.putExtra("logType", LogCategories.LogCategory.LAYOUT_MANAGER.toString());
        startActivity(intent);
    }

    /**
     * Open a screen to view the Player log.
     *
     * @param view the button pressed.
     */
    public void viewPlayer(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewPlayerLog));
        intent.putExtra("logType", LogCategories.LogCategory.PLAYER.toString());
        startActivity(intent);
    }

    /**
     * Open a screen to view the JS log.
     *
     * @param view the button pressed.
     */
    public void viewJavascript(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewJavascriptLog));
        // The JavaScript log is filed under the chromium category, so that category name is what
        // gets passed.
        intent.putExtra("logType", LogCategories.LogCategory.chromium.toString());
        startActivity(intent);
    }

    /**
     * Open a screen to view the Report log.
     *
     * @param view the button pressed.
     */
    public void viewReport(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewReportLog));
        intent.putExtra("logType", LogCategories.LogCategory.REPORT.toString());
        startActivity(intent);
    }

    /**
     * Open a screen to view the Software Update logs.
     *
     * @param view the button pressed.
     */
    public void viewSoftwareUpdate(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewSoftwareUpdateLog));
        intent.putExtra("logType", LogCategories.LogCategory.UPDATE.toString());
        startActivity(intent);
    }

    /**
     * Opens the log viewer for UI-category entries, which include the start and stop messages this
     * menu writes in onStart and onStop.
     */
    public void viewUI(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewUILog));
        intent.putExtra("logType", LogCategories.LogCategory.UI.toString());
        startActivity(intent);
    }

    /**
     * Opens the log viewer for the JSAPI category, which is separate from the chromium category
     * used by viewJavascript.
     */
    public void viewJsApi(View view) {
        Intent intent = new Intent(this, ViewLogActivity.class);
        intent.putExtra("ActivityTitle", getResources().getString(R.string.viewJsApiLog));
        intent.putExtra("logType", LogCategories.LogCategory.JSAPI.toString());
        startActivity(intent);
    }
}
