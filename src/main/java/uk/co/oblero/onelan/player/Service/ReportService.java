/*
 * Sends periodic operational state reports to a DSM server over HTTP, using the NetworkTaskService
 * scheduler. start and reload load ReportSettings and then start, restart or retune the schedule.
 * Each scheduled run builds the report from the status store and posts it as XML with the DSM
 * credentials and serial number. It maps the outcome to a ChannelStatus that chooses retry or
 * poll. A successful response can raise the configured interval, which is saved and pushed back
 * into the scheduler, and the in-flight post is kept under the shared lock so cancellation can
 * abort it.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.player.model.PlayerException;
import uk.co.oblero.onelan.player.model.XmlConfigParser;
import uk.co.oblero.onelan.player.model.settings.ReportSettings;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.Service.SettingsService.ValidationResult;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class ReportService extends NetworkTaskService {

    private static final PlayerLogger logger = PlayerLogger.getInstance();

    /**
     * Passed to every restart and updateIntervals call, so a failed send is retried after one
     * minute, up to three times.
     */
    private static final int RETRY_INTERVAL_SECONDS = 60;
    /**
     * Set once by initialize; getInstance returns null before that.
     */
    private static ReportService instance;
    private final Context context;
    /**
     * Set and cleared under lock so cancelRequest, called from another thread, can abort it.
     */
    private HttpPost pendingPost;

    public static final String TAG = LogCategories.LogCategory.REPORT.toString();

    /**
     * Null until start or reload loads it; isEnabled and validateSettings dereference it.
     */
    private ReportSettings settings;

    public ReportService(Context context) {
        super(TAG, context);
        this.context = context;
    }


    public static void initialize(Context context) {
        if (ReportService.instance == null) {
            ReportService.instance = new ReportService(context);
        }
    }


    public static ReportService getInstance() {
        return instance;
    }

    public void start() {
        logger.logInfo(TAG, "Attempting to start Report Service...");
        // Loaded before restart so the first scheduled run sees these settings.
        settings = ReportSettings.load(context);
        restart(settings.getIntervalSeconds(), RETRY_INTERVAL_SECONDS);
        logger.logInfo(TAG, "Successfully started Report Service...");
    }

    public void stop() {
        logger.logInfo(TAG, "Terminating reporting...");
        super.stopTasks();
    }

    protected StatusHelper getNotifier() {
        return StatusHelper.getInstance();
    }
   /*
       Assembles the operational state report and posts it to the DSM.
       A missing report falls back to the poll interval; a failed send
       asks for a retry.
    */
    @Override
    protected RetryMode performTask(CancelToken cancelToken) throws InterruptedException {
        LogStatusListener logListener = new LogStatusListener(LogCategories.LogCategory.REPORT);
        logListener
                .onChannelStatus(ConnectionState.UNKNOWN, null, "Assembling operational state report...");

        String report = getNotifier().getStatusStore().generateReport(context);
        if (report == null) {
            logListener.onChannelStatus(ConnectionState.ERROR, null,
                    "Unable to create operational state report.  Please review the Report log.");
            return RetryMode.POLL;
        } else {
            // Checked before sending, so a run cancelled while the report was assembled does not
            // post it.
            cancelToken.throwIfCancelled();

            logger.logDebug(TAG, "Send operational report attempt #" + this.getRetryCount());
            ChannelStatus status = sendReport(settings, report, logListener);
            logListener.onChannelStatus(status.getConnection(), null, status.getName());
            // Any ERROR result, including an unreadable body on a 200 response, enters the retry
            // sequence.
            return status.getConnection().equals(ConnectionState.ERROR) ?  RetryMode.RETRY : RetryMode.POLL;
        }
    }

    /*
        Checks that reporting is enabled
    */
    @Override
    protected boolean isEnabled() {
        return settings.getEnabled();
    }


    /*
        Validates the DSM URL, username and password in turn, then
        requires a non-zero report interval.
    */
    @Override
    public ValidationResult validateSettings() {
        ReportSettings settings = this.settings;

        String dsmUrl = settings.getDsmUrl();
        String dsmUsername = settings.getUsername();
        String dsmPassword = settings.getPassword();

        // Each check runs only if the one before passed, so the first failure's message is the one
        // returned.
        ValidationResult result = SettingsService.validateDsmUrl(dsmUrl);
        if (result.isValid()) {
            result = SettingsService.validateDsmUsername(dsmUsername);

            if (result.isValid()) {
                result = SettingsService.validateDsmPassword(dsmPassword);

                if (result.isValid()) {
                    // Only zero is rejected here; the scheduler reschedules only on a positive
                    // poll interval.
                    if (settings.getIntervalSeconds() == 0) {
                        result = new ValidationResult("Report interval must be greater than zero.");
                    } else {
                        result = new ValidationResult();
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void cancelRequest() {
        // Called from cancelTask with lock held, so it sees the post that sendReport stored under
        // that lock; abort makes the blocked execute fail with an IOException, which sendReport
        // turns into an ERROR status.
        if (pendingPost != null) {
            pendingPost.abort();
        }

    }


    /*
        Posts the XML report to the DSM's NTB_710_Report_Receiver using the
        DSM username and password, and maps the HTTP outcome to a status.
    */
    public ChannelStatus sendReport(ReportSettings settings,
                                    String xmlData, StatusListener listener) {

        String serial = LicenseManager.getInstance().getSerialNumber();
        listener.onUpdateMessage("Preparing to send an operational report for Serial Number " + serial + "...");

        String dsmUrl = settings.getDsmUrl();
        String dsmUsername = settings.getUsername();
        String dsmPassword = settings.getPassword();

        // Example: a base ending in "/dsm" becomes ".../dsm/NTB_710_Report_Receiver/", and a base
        // already ending in "/" gets no second slash; spaces become %20 so toURI does not reject
        // them.
        if (!dsmUrl.endsWith("/")) {
            dsmUrl += "/";
        }
        dsmUrl += "NTB_710_Report_Receiver/";

        dsmUrl = dsmUrl.replaceAll(" ", "%20");

        URI dsmUrlUri;
        try {
            dsmUrlUri = new URL(dsmUrl).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            String msg = "Unable to send operational report as DSM Server URL was malformed :  "
                    + e.getMessage();
            listener.onError(msg);
            return new ChannelStatus(ConnectionState.ERROR, msg);
        }

        DefaultHttpClient httpClient = PlayerConfig.createHttpClient(context);
        // A URL without an explicit port gives -1, which AuthScope treats as any port on that
        // host.
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(dsmUrlUri.getHost(), dsmUrlUri.getPort()), new UsernamePasswordCredentials(
                dsmUsername, dsmPassword));

        ChannelStatus result;

        try {
            HttpPost httpPost = new HttpPost(dsmUrl);
            httpPost.setHeader("Content-Type", "text/xml");
            httpPost.setHeader("X-DSM-NTB-Serial", serial);

            StringEntity entity = new StringEntity(xmlData, "UTF-8");
            entity.setContentType("text/xml");

            httpPost.setEntity(entity);

            listener.onReportMessage("Attempting to POST XML report data to " + dsmUrl + " ...");

            // Stored before the blocking call so a cancellation during the call can find and abort
            // it.
            synchronized (lock) {
                this.pendingPost = httpPost;
            }

            HttpResponse response = httpClient.execute(httpPost);
            // The body is read before the status is checked, so the response entity is consumed on
            // every status.
            String reponseText = EntityUtils.toString(response.getEntity());

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) { // HTTP OK

               // A 200 still counts as a failure when the body cannot be parsed.
               if (!parseResponse(reponseText, listener)) {
                   String msg = "There was a failure in understanding the report sent back from the DSM. See logs for more detail.";
                   result = new ChannelStatus(ConnectionState.ERROR, msg);
               } else {
                   String msg = "Successfully sent an operational report for Serial Number " + serial;
                   result = new ChannelStatus(ConnectionState.CONNECTED, msg);
               }
            } else {
                if (statusCode == 401) { // HTTP Unauthorized
                    String msg = "Unable to send operational report as the Report username and / or password was incorrect.";
                    result = new ChannelStatus(ConnectionState.ERROR, msg);
                } else if (statusCode == 404) { // HTTP Not Found
                    String msg = "Unable to send operational report.  Please confirm the Report Server URL is correct.";
                    result = new ChannelStatus(ConnectionState.ERROR, msg);
                } else {
                    String msg = "Unable to send operational report.  Response code : "
                            + statusCode
                            + " - "
                            + response.getStatusLine().getReasonPhrase();
                    result = new ChannelStatus(ConnectionState.ERROR, msg);
                }
            }
        } catch (IOException e) {
            String msg = "Unable to send operational report - " + e.getMessage();

            // A case-insensitive match on the exception text adds a hint about the self-signed
            // certificate setting.
            if (e.getMessage() != null && e.getMessage().toUpperCase().contains("No peer certificate".toUpperCase())) {
                msg += " Please enable 'Accept all self signed certificates' in player application Configuration screen.";
            }

            result = new ChannelStatus(ConnectionState.ERROR, msg);
        } finally {
            synchronized (lock) {
                // Cleared on every path so a later cancelRequest does not abort a finished post.
                pendingPost = null;
            }
        }
        return result;

    }
    /*
        Reads the DSM's minimum reporting interval (in minutes) and, if the
        configured interval is below it, stores the minimum in seconds as the
        new interval
    */
    private boolean parseResponse(String xmlResponse, StatusListener listener) {
        XmlPullParser parser;
        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlResponse));

            int minimumNewIntervalMinutes;

            // Every reporting_interval start tag is handled; a response without one still returns
            // true and leaves the interval unchanged.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("reporting_interval")) {
                        minimumNewIntervalMinutes = XmlConfigParser.getIntAttribute(parser, "minimum");
                        listener.onReportMessage("New report back-off interval: " + minimumNewIntervalMinutes + " minutes");

                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        // Example: a configured 300 s with a minimum of 10 minutes gives 600 >
                        // 300, so 600 is saved; a minimum of 5 gives 300, which is not greater, so
                        // nothing changes. The interval is only ever raised here.
                        if (settings.getIntervalSeconds() < minimumNewIntervalMinutes * 60) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("report.interval.seconds", minimumNewIntervalMinutes * 60);
                            editor.apply();
                            settings.setIntervalSeconds(minimumNewIntervalMinutes * 60);
                            // Runs on the worker during its own run: the new poll interval cancels
                            // this run's token and schedules an immediate run, so this run stops
                            // at its cancellation check instead of scheduling its own successor.
                            updateIntervals(settings.getIntervalSeconds(), RETRY_INTERVAL_SECONDS);
                        }
                    }
                }
            }

            return true;
        } catch (XmlPullParserException xpe) {
            // Any parse, read or attribute failure returns false, which sendReport reports as an
            // ERROR.
            listener.onError("Unable to parse DSM response : " + xmlResponse + " - " + xpe.getMessage());
            return false;
        } catch (IOException ioe) {
            listener.onError("Unable to read DSM response : " + xmlResponse + " - " + ioe.getMessage());
            return false;
        } catch (PlayerException pe) {
            listener.onError("Unable to process DSM response : " + xmlResponse + " - " + pe.getMessage());
            return false;
        }
    }

    /**
     * Reloads settings and brings the running schedule in line with them.
     */
    public void reload() {
        ReportSettings oldSettings = settings;
        settings = ReportSettings.load(context);

        // When disabled, the disabled status is published and the chain stopped.
        if (this.isEnabled() == false) {
            ChannelStatus disabledStatus = this.getDisabledStatus();
            logger.logInfo(TAG, disabledStatus.getName());
            StatusHelper.getInstance()
                    .setReportStatus(disabledStatus.getConnection(),
                            disabledStatus.getName());
            this.stopTasks();
        } else {

            ValidationResult newSettingsValidationResult = validateSettings();
            if (newSettingsValidationResult.isValid()) {
                StatusHelper.getInstance()
                        .setReportStatus(ConnectionState.CONNECTED,
                                "Report settings accepted. See logs for next scheduled check.");
            } else {
                StatusHelper.getInstance().setReportStatus(ConnectionState.ERROR,
                        "Report settings are invalid. " + newSettingsValidationResult.getMessage());
            }

            // Any change in values restarts immediately with a fresh retry count; equal values
            // with different intervals only update the intervals, which restarts checks when the
            // poll interval differs from the scheduler's.
            if (settings.sameValues(oldSettings) == false) {
                this.restart(settings.getIntervalSeconds(), RETRY_INTERVAL_SECONDS);
            } else if (settings.compareIntervals(oldSettings) != 0) {
                this.updateIntervals(settings.getIntervalSeconds(), RETRY_INTERVAL_SECONDS);
            }
        }

    }

    @Override
    protected ChannelStatus getDisabledStatus() {
        // CONNECTED, so the disabled notice is logged at info level and not as an error.
        return new ChannelStatus(
                ConnectionState.CONNECTED,
                "Reporting is disabled");
    }
}
