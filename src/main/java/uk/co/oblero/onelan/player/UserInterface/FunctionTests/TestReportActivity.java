/*
 * Tests sending a status report and shows the test's progress and outcome. When the activity
 * starts, a background AsyncTask checks the DSM report settings, checks the network, builds the
 * status XML and hands it to ReportService. Log lines from the task and from ReportService
 * callbacks go through publishProgress to the UI thread and are appended to the status list. A
 * ReportTestListener records the final connection state and message. When the task ends, the
 * LiveStatusFragment shows that result and the run button is enabled again.
 */
package uk.co.oblero.onelan.player.UserInterface.FunctionTests;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ReportService;
import uk.co.oblero.onelan.player.Service.StatusHelper;
import uk.co.oblero.onelan.player.Service.StatusIconMapper;
import uk.co.oblero.onelan.player.Service.StatusListener;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.LiveStatusFragment;
import uk.co.oblero.onelan.player.UserInterface.logging.LogAdapter;
import uk.co.oblero.onelan.player.UserInterface.logging.LogEntry;
import uk.co.oblero.onelan.player.UserInterface.logging.LogEntry.LogLevel;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.ChannelStatus.ChannelState;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.player.model.Timeslot;
import uk.co.oblero.onelan.player.model.settings.ReportSettings;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.Service.SettingsService.ValidationResult;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.Instant;

public class TestReportActivity extends Activity
{
	/**
	 * Shows log lines; appendLog adds rows only when this view is non-null.
	 */
	private ListView statusList;
	/**
	 * Holds Timeslot rows built from log entries: the name holds the level letter, the period
	 * holds the time and the label holds the message.
	 */
	private LogAdapter adapter;
	/**
	 * Disabled while a test runs and enabled again in finishTest.
	 */
	private Button runButton;
	private static final PlayerLogger logger = PlayerLogger.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		logger.logInfo(LogCategory.UI.toString(), "Started Test Report Activity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_report);

		showStatus("Test Result");

		List<Timeslot> valuesList = new ArrayList<Timeslot>();
		adapter = new LogAdapter(this, R.layout.log_row, valuesList);
		statusList = (ListView)findViewById(R.id.status);
		statusList.setAdapter(adapter);

		runButton = (Button)findViewById(R.id.testButton);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A new test starts each time the activity becomes visible, including when the user
		// returns to it from another screen.
		startTest(null);
	}

	@Override
	protected void onStop()
	{
		logger.logInfo(LogCategory.UI.toString(), "Stopped Test Report Activity");
		super.onStop();
	}

	public void back(View view)
	{
		finish();
	}

	public void startTest(View view)
	{
		// finishTest enables the button again only if the activity is still open when the task
		// completes.
		runButton.setEnabled(false);

		logger.logDebug(LogCategory.UI.toString(), "Starting a Report Test...");
		// Shows an UNKNOWN state with a running message until the task's result replaces it.
		showResult(new ChannelStatus(ConnectionState.UNKNOWN, "Running test..."));

		ReportTestTask task = new ReportTestTask();
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks rather than queue
		// behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Turns a log entry into a row stamped with the current time, mapping DEBUG, ERROR and INFO to
	 * "D", "E" and "I". Any other level leaves the letter null. It is reached on the UI thread
	 * through onProgressUpdate.
	 */
	private void appendLog(LogEntry log)
	{
		if (statusList != null)
		{
			String l = null;
			switch (log.getLevel())
			{
				case DEBUG:
					l = "D";
					break;
				case ERROR:
					l = "E";
					break;
				case INFO:
					l = "I";
					break;
			}
			Timeslot entry = new Timeslot();
			entry.setName(l);
			entry.setPeriod(new Instant().toDateTime());
			entry.setLabel(log.getMessage());
			adapter.add(entry);

			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the fragment's title, or does nothing when the layout has no such fragment.
	 */
	private void showStatus(String message)
	{
		LiveStatusFragment status = (LiveStatusFragment)getFragmentManager().findFragmentById(R.id.listStatusFragment);
		if (status != null)
		{
			status.setTitle(message);
		}
	}

	/**
	 * Maps the status's connection state to an icon and shows it in the fragment together with the
	 * status name.
	 */
	private void showResult(ChannelStatus status)
	{
		int iconId = StatusIconMapper.iconFor(status.getConnection());
		String message = status.getName();

		LiveStatusFragment liveStatus = (LiveStatusFragment)getFragmentManager().findFragmentById(R.id.listStatusFragment);
		if (liveStatus != null)
		{
			liveStatus.setStatus(iconId, message);
		}
	}

	/**
	 * Runs the report test off the UI thread. Its result is the listener holding the outcome, or
	 * null when the activity was gone or finishing when the task started.
	 */
	private class ReportTestTask extends AsyncTask<Void, LogEntry, ReportTestListener>
	{
		/**
		 * Weak reference to the activity that started this task.
		 */
		private final WeakReference<TestReportActivity> activityRef;

		ReportTestTask()
		{
			super();
			this.activityRef = new WeakReference<TestReportActivity>(TestReportActivity.this);
		}

		/**
		 * Makes publishProgress, which is protected, reachable from the listener so it can post
		 * log entries from the worker thread.
		 */
		public void publishLog(LogEntry log)
		{
			this.publishProgress(log);
		}

		/**
		 * Only the first entry of each batch is appended; every publish call in this file passes a
		 * single entry.
		 */
		protected void handleLog(LogEntry... progress)
		{
			if (progress.length != 0)
			{
				LogEntry log = progress[0];
				appendLog(log);
			}
		}

		/**
		 * Indicates if the report settings are valid.
		 * 
		 * @return True if the URL, user name and password are all valid.
		 */
		private boolean validateConfig(final String strUrl,
										final String userName,
										final String password)
		{
			boolean ret = false;
			// The checks run in order (URL, then user name, then password) and stop at the first
			// failure, so at most one error is logged. For example, a bad URL together with an
			// empty password reports only the URL error.
			ValidationResult validationResult = SettingsService.validateDsmUrl(strUrl);
			if (!validationResult.isValid())
			{
				publishProgress(new LogEntry(LogLevel.ERROR, validationResult.getMessage()));
			}
			else
			{
				validationResult = SettingsService.validateDsmUsername(userName);
				if (!validationResult.isValid())
				{
					publishProgress(new LogEntry(LogLevel.ERROR, validationResult.getMessage()));
				}
				else
				{
					validationResult = SettingsService.validateDsmPassword(password);
					if (!validationResult.isValid())
					{
						publishProgress(new LogEntry(LogLevel.ERROR, validationResult.getMessage()));
					}
					else
					{
						ret = true;
					}
				}
			}
			return ret;
		}

		@Override
		protected ReportTestListener doInBackground(Void... params)
		{
			logger.logDebug(LogCategory.UI.toString(), "Started Report Test...");
			// The message goes both to the player log and to the on-screen list.
			publishProgress(new LogEntry(LogLevel.INFO, "Started Report Test..."));

			ReportTestListener listener = new ReportTestListener();
			listener.setTask(this);

			// The activity is read through the weak reference, so the task does not keep a closed
			// activity alive.
			TestReportActivity owner = this.activityRef.get();
			if (owner != null && !owner.isFinishing())
			{
				// Check DSM credentials.
				ReportSettings settings = ReportSettings.load(owner);
				// Invalid settings or an offline network end the test with ERROR before the report
				// service is contacted.
				if (!this.validateConfig(settings.getDsmUrl(), settings.getUsername(), settings.getPassword()))
				{
					publishProgress(new LogEntry(LogLevel.INFO, "Completed Report Test"));
					listener.onChannelStatus(ConnectionState.ERROR, null, "Unable to run Report test as the configuration is invalid.");
				}
				else if (PlayerConfig.isOffline(owner))
				{
					publishProgress(new LogEntry(LogLevel.ERROR, "Unable to run Report test as network is not connected or available."));
					listener.onChannelStatus(ConnectionState.ERROR, null, "Network is down.");
				}
				else
				{
					// Generate the XML data to send in the report.
					final StatusHelper statusHelper = StatusHelper.getInstance();
					String xml = statusHelper.getStatusStore().generateReport(owner);
					ChannelStatus result = null;
					// An empty or blank report is recorded as an error and is not sent.
					if (xml == null || xml.trim().isEmpty())
					{
						listener.onChannelStatus(ConnectionState.ERROR, null, "Unable to generate XML for Report test");
					}
					else
					{
						// While it runs, sendReport may pass messages to the listener. The status
						// it returns then overwrites whatever the listener has recorded.
						result = ReportService.getInstance().sendReport(settings, xml, listener);
						listener.onChannelStatus(result.getConnection(), null, result.getName());
					}
					publishProgress(new LogEntry(LogLevel.INFO, "Completed Report Test"));
				}
			}
			else
			{
				// A null result means no test ran because the activity was gone or finishing.
				listener = null;
			}

			return listener;
		}

		@Override
		protected void onProgressUpdate(LogEntry... progress)
		{
			// Runs on the UI thread, so the adapter can be changed here.
			handleLog(progress);
		}

		@Override
		protected void onPostExecute(ReportTestListener result)
		{
			// finishTest checks the activity again, because it may have closed while the task ran.
			finishTest(result);
			super.onPostExecute(result);
		}

		protected void finishTest(ReportTestListener result)
		{
			TestReportActivity owner = this.activityRef.get();
			if (owner != null && !owner.isFinishing())
			{
				// Show the result of the report in the job status window.
				showResult(result.getResult());
				runButton.setEnabled(true);
				// Scrolls to the last log line so that the completion message is in view.
				statusList.setSelection(statusList.getAdapter().getCount() - 1);
			}
		}
	}

	private class ReportTestListener implements StatusListener
	{
		/**
		 * Last status given to onChannelStatus; null until the first call.
		 */
		private ChannelStatus result;

		/**
		 * A weak reference to the task that is running in the background firing asynchronous logging events for this listener.
		 */
		private WeakReference<ReportTestTask> taskRef;

		/**
		 * Sets the task that is running in the background firing asynchronous logging events for this listener.
		 * @param task The running task.
		 */
		public void setTask(ReportTestTask task)
		{
			// Held weakly, so the listener does not keep the task alive.
			this.taskRef = new WeakReference<ReportTestTask>(task);
		}

		@Override
		public void onReportMessage(String message)
		{
			// Passes DEBUG-level report messages to the task, which posts them to the UI thread.
			this.taskRef.get().publishLog(new LogEntry(LogLevel.DEBUG, message));
		}

		@Override
		public void onUpdateMessage(String message)
		{
			this.taskRef.get().publishLog(new LogEntry(LogLevel.INFO, message));
		}

		@Override
		public void onError(String message)
		{
			this.taskRef.get().publishLog(new LogEntry(LogLevel.ERROR, message));
		}

		@Override
		public void onChannelStatus(ConnectionState connection, ChannelState channel, String reason)
		{
			// Each call replaces the previous result. The channel state is set only when one is
			// given, and every call from doInBackground passes null.
			result = new ChannelStatus(connection, reason);
			if (channel != null)
			{
				result.setState(channel);
			}
		}

		public ChannelStatus getResult()
		{
			return result;
		}
	}
}
