/*
 * Idle screen that shows the network status and keeps it current through connectivity broadcasts
 * while resumed. After three minutes in the foreground it asks for playback to be decided again.
 * The resume button starts a playback decision at once, and the management entry opens an
 * access-code dialog.
 */
package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.AccessCodeDialog;
import uk.co.oblero.onelan.player.UserInterface.logging.NavigationBarController;

public class LandingActivity extends Activity {
    private AccessCodeDialog preferencesDialog;
    private TextView networkStateView;
    private Handler refreshHandler;

    /**
     * Registered in onResume and unregistered in onPause, so updates arrive only while the screen
     * is in the foreground.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (networkStateView != null) {
                networkStateView.setText(PlayerConfig.getNetworkState(context).getStatusDescription());
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        preferencesDialog = new AccessCodeDialog(this, AccessCodeDialog.DestinationMode.Management);
        refreshHandler = new Handler(Looper.getMainLooper());
        networkStateView = findViewById(R.id.networkState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (networkStateView != null) {
            networkStateView.setText(PlayerConfig.getNetworkState(this).getStatusDescription());
        }
        NavigationBarController.hideNavigationBar();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        findViewById(R.id.resumeButton).setEnabled(true);
        // Posted on every resume and cleared in onPause, so at most one retry is pending, and it
        // runs only if the screen stays resumed for the full three minutes.
        refreshHandler.postDelayed(PlaybackDecideRunnable.getInstance(), 180000); // three minutes
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
        refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Disables the view passed in so that repeated presses cannot start several decisions;
     * onResume re-enables the resume button.
     */
    public void resume(View view) {
        view.setEnabled(false);
        PlaybackDecider.decideAndPlay();
    }

    public void enterConsoleManagement(View view) {
        preferencesDialog.show();
    }
}
