/*
 * Shows the entries of one log type in a list, loading them off the UI thread with LogLoadTask.
 * The title and log type arrive as intent extras. While a load runs, a progress dialog is shown;
 * cancelling it closes the activity. A Timer rewrites the title every second with the current
 * time; it is started in onCreate and onStart and cancelled in onStop. After each load, the
 * refresh button text is stamped with the load time. onResume recreates the activity when the
 * "timeChanged" preference is set.
 */
package uk.co.oblero.onelan.player.UserInterface;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.oblero.onelan.player.model.settings.PlayerSettings;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;

/**
 * An activity to display a players text based logs.
 * 
 */
public class ViewLogActivity extends Activity {

	/**
	 * Intent extra keys. onCreate reads both from getExtras directly, so the launching intent must
	 * carry extras.
	 */
	public static final String ACTIVITY_TITLE = "ActivityTitle";
	public static final String LOG_TYPE = "logType";
	private String logType;
	private String activityTitle;
    private ProgressDialog loadingDialog;
    private Timer titleTimer;

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_log);

        // Created once per activity instance and shown by each LogLoadTask in onPreExecute.
        loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle("Loading logs from disk");
		loadingDialog.setMessage("Please wait while the log file is read from disc...");
		loadingDialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog, for example with back, finishes the activity rather than leaving
		// an empty list.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		activityTitle = getIntent().getExtras().getString(ViewLogActivity.ACTIVITY_TITLE);
		logType = getIntent().getExtras().getString(ViewLogActivity.LOG_TYPE);
		final TextView title = (TextView) findViewById(R.id.viewLogTitle);
		title.setText(activityTitle);
		// Both onCreate and onStart start the timer; startTitleTimer cancels any existing one
		// first, so only one runs.
		refresh();
        startTitleTimer();
	}

    private void cancelTitleTimer() {
        if (titleTimer != null) {
            titleTimer.cancel();
            titleTimer = null;
        }
    }

    private void startTitleTimer() {
        // Cancelling first keeps a single Timer alive across the repeated start calls.
        cancelTitleTimer();
        titleTimer = new Timer();
        // Fires at once and then every 1000 ms on the Timer thread. The view update is posted to
        // the UI thread because views may only be changed there.
        titleTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Calendar now = Calendar.getInstance();
                        final SimpleDateFormat format =
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The title format receives activityTitle and the current time formatted
                        // as yyyy-MM-dd HH:mm:ss.
                        final String title = String.format(getResources().getString(R.string.title_log_view_button_fmt), activityTitle, format.format(now.getTime()));
                        final TextView textView = (TextView) findViewById(R.id.viewLogTitle);
                        textView.setText(title);
                    }
                });
            }

        }, 0, 1000);
    }

    @Override
	protected void onStart() {
		PlayerLogger.getInstance().logInfo(LogCategories.LogCategory.UI.toString(),
                "Started " + activityTitle + " Activity");
		super.onStart();
        startTitleTimer();
	}

	@Override
	protected void onStop() {
		PlayerLogger.getInstance().logInfo(LogCategories.LogCategory.UI.toString(),
                "Stopped " + activityTitle + " Activity");
        // Stops the timer posting title updates while the activity is not visible.
        cancelTitleTimer();
		super.onStop();
	}

	/**
	 * Refresh the log.
	 * 
	 * @param view The view initiating this event
	 */
	public void refresh(final View view) {
		refresh();

	}

	/**
	 * Refresh the log
	 * 
	 */
	private void refresh() {
		final ListView listView = (ListView) findViewById(R.id.logFile);
        // A new task is created for every refresh because an AsyncTask instance can only be
        // executed once.
        final LogLoadTask task = new LogLoadTask(listView);
        task.execute();
	}

	/**
	 * Close this activity.
	 * 
	 * @param view The view initiating this event
	 */
	public void back(final View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before recreate, so the recreated activity does not recreate itself
		// again on its own resume.
		if(SettingsService.getPreferenceBoolean(this, "timeChanged", false)){
			PlayerSettings.clearTimeChanged(this);
			recreate();
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on pause so the dialog does not outlive the visible window; showLogLines
        // checks isShowing before dismissing it again.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private class LogLoadTask extends AsyncTask<Void, Void, List<String>> {

        /**
         * Checked before each UI change, so a cleared or finishing activity skips showing the
         * dialog and the results.
         */
        private final WeakReference<ViewLogActivity> activityRef;
        private final ListView listView;

        @Override
        protected List<String> doInBackground(Void... voids) {
            return loadLogLines(voids);
        }

        @Override
        protected void onPostExecute(List<String> sliceStrings) {
            showLogLines(sliceStrings);
        }

        private LogLoadTask(final ListView listView) {
            this.listView = listView;
            activityRef = new WeakReference<ViewLogActivity>(ViewLogActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final Activity activity = activityRef.get();
            if (activity != null) {
                if (!activity.isFinishing()) {
                    loadingDialog.show();
                }
            }
        }

        /**
         * Load the log lines
         */
        protected List<String> loadLogLines(Void... voids) {
            // Runs on the background thread, reading the entries for the log type taken from the
            // intent extras.
            return PlayerLogger.getInstance().readEntries(logType);
        }

        /**
         * Show the loaded lines
         */
        protected void showLogLines(List<String> lines) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                if (!activity.isFinishing()) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Each loaded line becomes one row, rendered into the row layout's textView.
                    listView.setAdapter(new ArrayAdapter<String>(activity,
                            R.layout.row, R.id.textView,
                            lines));
                    // Set selection to end of the list
                    listView.setSelection(listView.getAdapter().getCount() - 1);

                    final Calendar now = Calendar.getInstance();
                    final SimpleDateFormat format =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Labels the refresh button with the time the load finished, in the same
                    // yyyy-MM-dd HH:mm:ss format as the title.
                    final String title = String.format(getResources()
                                    .getString(R.string.title_log_refresh_button_fmt),
                            format.format(now.getTime()));
                    final TextView textView = (TextView) findViewById(R.id.refreshBtn);
                    textView.setText(title);
                }
            }
        }
    }
}
