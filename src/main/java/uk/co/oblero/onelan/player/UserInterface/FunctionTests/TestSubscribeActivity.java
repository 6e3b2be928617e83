/*
 * Runs an on-demand subscription check: it reads the saved channel URL, username and password,
 * validates them, pings the host, downloads a checksum file and then the control file it names,
 * parses that XML and compares it with the channel already stored on the device. The activity owns
 * the list, adapter and button, and starts the check from onStart or a button tap.
 * SubscribeTestTask does the network and parsing work off the UI thread and reports each step
 * through publishProgress, which the UI thread turns into one list row per message. When the task
 * ends, onTestFinished shows the final ChannelStatus in the status fragment and re-enables the
 * button.
 */
package uk.co.oblero.onelan.player.UserInterface.FunctionTests;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelLoader;
import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.StatusIconMapper;
import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.UserInterface.PreferencesAndDialogs.LiveStatusFragment;
import uk.co.oblero.onelan.player.UserInterface.logging.LogAdapter;
import uk.co.oblero.onelan.player.UserInterface.logging.LogEntry;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.Timeslot;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import org.joda.time.Instant;

public class TestSubscribeActivity extends Activity {

    //region Properties and Fields
    private final static PlayerLogger logger = PlayerLogger.getInstance();
    /**
     * Receives one row per progress message; it is handed to the task as its execute parameter and
     * scrolled to the last row when the test ends.
     */
    private ListView listView;
    /**
     * Backed by a list of Timeslot objects, which serve here as log rows: name holds the level
     * letter, period the time and label the message.
     */
    private LogAdapter adapter;

    /**
     * Disabled while a test runs and re-enabled in onTestFinished, so a tap cannot start a second
     * run from the button until the current one reports back.
     */
    private Button testButton;
    //endregion

    //region Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Started Test Subscribe Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_subscribe);
        showStatus("Test Result");

        // The list starts empty on each creation; rows pile up across runs within the same
        // activity instance, because nothing here clears the adapter.
        ArrayList<Timeslot> entries = new ArrayList<>();
        this.adapter = new LogAdapter(this, R.layout.log_row, entries);
        this.listView = (ListView) findViewById(R.id.status);
        this.listView.setAdapter(this.adapter);
        this.testButton = (Button) findViewById(R.id.testButton);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts a test each time the activity becomes visible, for example when it returns from
        // the background, passing null because no view triggered it.
        this.startTest(null);
    }

    @Override
    protected void onStop() {
        logger.logInfo(LogCategories.LogCategory.UI.toString(), "Stopped Test Subscribe Activity");
        super.onStop();
    }
    //endregion

    //region UI callbacks
    public void back(View view) {
        this.finish();
    }

    @SuppressWarnings("unchecked")
    public void startTest(View view) {
        // The button stays disabled until onTestFinished runs on the UI thread after the
        // background work completes.
        this.testButton.setEnabled(false);
        logger.logDebug(LogCategories.LogCategory.UI.toString(), "Starting a Subscribe Test...");
        ChannelStatus testResult = new ChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, "Running test...");
        showResult(testResult);

        // The thread pool executor lets this run alongside other AsyncTasks instead of queueing
        // behind them on the serial default executor. The ListView array becomes the params that
        // doInBackground casts back and that runSubscribeTest checks for emptiness.
        new SubscribeTestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ListView[]{this.listView});
    }
    //endregion

    //region Private Helper Methods
    private void addLogEntry(LogEntry entry) {
        if (this.listView != null) {
            // Levels other than DEBUG, INFO and ERROR leave the name null, so such rows carry no
            // level letter.
            String resourceName = null;

            switch (entry.getLevel()) {
                case DEBUG:
                    resourceName = "D";
                    break;
                case INFO:
                    resourceName = "I";
                    break;
                case ERROR:
                    resourceName = "E";
                    break;
                default:
                    break;
            }

            // Each row is stamped with the moment it reaches the UI thread, not the moment the
            // background step produced it.
            Timeslot status = new Timeslot();
            status.setName(resourceName);
            status.setPeriod(new Instant().toDateTime());
            status.setLabel(entry.getMessage());

            this.adapter.add(status);
            // Called on the UI thread via onProgressUpdate, so the adapter is only changed from
            // that thread.
            this.adapter.notifyDataSetChanged();
        }
    }

    private void showStatus(String status) {
        // If the layout has no fragment with this id, the title is silently left unchanged.
        LiveStatusFragment liveStatusFragment =
                (LiveStatusFragment) getFragmentManager()
                        .findFragmentById(R.id.listStatusFragment);
        if (liveStatusFragment != null) {
            liveStatusFragment.setTitle(status);
        }
    }

    private void showResult(ChannelStatus status) {
        // The connection state picks the icon and the status name is shown beside it; both are
        // applied only when the fragment is present.
        int icon = StatusIconMapper.iconFor(status.getConnection());
        String statusName = status.getName();

        LiveStatusFragment liveStatusFragment =
                (LiveStatusFragment) getFragmentManager()
                        .findFragmentById(R.id.listStatusFragment);
        if (liveStatusFragment != null) {
            liveStatusFragment.setStatus(icon, statusName);
        }
    }

    /**
     * Raw AsyncTask: params arrive as Object[] holding the ListView array, progress values are
     * LogEntry arrays and the result is a ChannelStatus, each recovered by a cast in the
     * overridden callbacks.
     */
    private class SubscribeTestTask extends AsyncTask {

        //region Fields
         private final WeakReference<TestSubscribeActivity> activityRef;

        public SubscribeTestTask() {
            super();
            // A weak reference lets the activity be collected while the task is still running;
            // callers check for null before using it for UI work.
            this.activityRef = new WeakReference<>(TestSubscribeActivity.this);
        }
        //endregion

        //region Private Helper Methods
        private boolean pingServer(URL seedUrl) {

            boolean serverWorking = false;
            Runtime runtime = Runtime.getRuntime();
            try {
                // Sends one echo request (-c 1) to the URL's host using the system ping binary
                // with a 2000 wait value; only the host name is used, not the port or path.
                Process p = runtime.exec("/system/bin/ping -W 2000 -c 1 " + seedUrl.getHost());
                int exitValue;

                // Blocks this background thread until ping exits; exit code 0 means a reply
                // arrived, any other code leaves the result false.
                exitValue = p.waitFor();
                if (exitValue == 0) {
                    serverWorking = true;
                }

            } catch (IOException e) {
            } catch (InterruptedException e) {
            }

            // An IOException from starting the process or an interruption while waiting also ends
            // here with false.
            return serverWorking;
        }

        private boolean processControlFile(String xml) {
            boolean success = false;

            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // external entities are never resolved
                dBuilder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });

                InputSource inStream = new InputSource(new StringReader(xml));
                Document doc = dBuilder.parse(inStream);
                // Every channel_control element in the document is validated in order. If there
                // are none, the loop does nothing and the method still returns true.
                NodeList channelNode = doc.getElementsByTagName("channel_control");
                for (int temp = 0; temp < channelNode.getLength(); temp++) {
                    Node node = channelNode.item(temp);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        String channelName = element.getAttribute("channel_name");
                        String uniqueId = element.getAttribute("channel_unique_id");
                        String publisherIdentity = element.getAttribute("publisher_identity");
                        String label = element.getAttribute("level");
                        // The level attribute must parse as an integer; a missing or non-numeric
                        // value, such as "abc", throws NumberFormatException and becomes null,
                        // which fails the check. A value of 925 or more passes parsing but is
                        // rejected by the next branch.
                        Integer level;
                        try {
                            level = Integer.valueOf(label);
                        } catch (NumberFormatException e) {
                            level = null;
                        }
                        if (level == null) {
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Expecting Channel Version to be specified!")});
                            return false;
                        }
                        else if (level > 924) {
                            // this is the max allowed for the current version!
                            publishProgress(new LogEntry[]{new LogEntry(
                                    LogEntry.LogLevel.ERROR,
                                    "The maximum Channel compatibility supported by this application is 9.4.0, " +
                                            "but received compatibility '" + level + "'.  Ensure " +
                                            "the Channel compatible version is 9.4.0 or earlier.")});

                            return false;
                        }
                        // After the level checks, the name and then the unique id must contain
                        // more than whitespace; the first failing check logs one error and returns
                        // false for the whole file, so later elements are never examined.
                        if (channelName == null || channelName.trim().isEmpty()) {
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Expecting Channel Name to be specified!")});
                            return false;
                        }
                        if (uniqueId == null || uniqueId.trim().isEmpty()) {
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Expecting Channel ID to be specified!")});
                            return false;
                        }

                        publishProgress(new LogEntry[]{
                                new LogEntry(LogEntry.LogLevel.INFO, "Successfully found Channel name '" + channelName + "'")});
                        publishProgress(new LogEntry[]{
                                new LogEntry(LogEntry.LogLevel.DEBUG, "Channel ID: " + uniqueId + " from publisher identity: " +
                                        publisherIdentity + " at compatibility level: " + level)});

                        // The comparison with the stored channel only logs what it finds; it never
                        // changes the value this method returns.
                        checkActiveChannel(channelName, uniqueId);
                    }
                }
                // Reached only when every element passed its checks, so one bad element fails the
                // file even if earlier elements succeeded.
                success = true;
            } catch (ParserConfigurationException | SAXException | IOException e) {
                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to process Channel Control file: " + e.getMessage())});
            }

            return success;
        }

        private void checkActiveChannel(String channelName, String channelId) {

            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Checking currently Active Channel")});

            // The stored control file is the reference point; if no file exists yet, every
            // downloaded channel is reported as new.
            File activeControlFile = ChannelService.getInstance().getActiveControlFile();
            if (!activeControlFile.exists()) {
                // no Channel has been downloaded yet...
                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "No Channel has been downloaded yet!")});
            }
            else {
                // there is a Channel downloaded already so check if this version is different
                Result loadResult = ChannelLoader.loadChannelControl(activeControlFile);
                if (!loadResult.isSuccess()) {
                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to load Active Channel file - " + loadResult.getMessage())});
                }
                else {
                    // The loaded object is cast to Channel; this relies on a successful Result
                    // from loadChannelControl carrying a Channel.
                    Channel activeChannel = (Channel) loadResult.getObject();

                    String activeChannelName = activeChannel.getName();
                    String activeChannelID = activeChannel.getChannelId();
                    // A stored channel without an id is treated as no active channel at all, so no
                    // name comparison is made.
                    if (activeChannelID == null || activeChannelID.isEmpty()) {
                        publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "No currently Active Channel")});
                    }
                    else {
                        // Ids are matched exactly, names case-insensitively. Example: stored id
                        // "A1" named "Lobby" against downloaded "A2" named "LOBBY" reports an
                        // update; downloaded "A2" named "Foyer" reports a replacement; downloaded
                        // "A1" reports no update.
                        if (activeChannelID.equals(channelId)) {
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Currently Active Channel is the latest - no update was found")});
                        }
                        else if (activeChannelName.equalsIgnoreCase(channelName)) {
                            // Channel has been updated...
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Currently Active Channel has been updated")});
                        }
                        else {
                            // different Channel...
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Currently Active Channel has been replaced")});
                        }
                    }
                }
            }
        }

        private boolean testConnection(String channelUrl, String channelUsername, String channelPassword) {
            // Validation happens before any network access; on failure the validator's message
            // becomes an error row and the caller stops the test.
            SettingsService.ValidationResult result =
                    SettingsService.validateChannelSettings(
                            channelUrl, channelUsername, channelPassword, 100, 100);

            if (!result.isValid()) {
                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, result.getMessage())});
            }

            return result.isValid();
        }

        private DownloadResponse downloadFile(String fileURL, String channelUsername, String channelPassword) {

            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Attempt to download URL " + fileURL + "...")});

            DownloadResponse response = new DownloadResponse();
            // A new client per download, sending the system http.agent value as the user agent,
            // closed in the finally block whatever the outcome.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(System.getProperty("http.agent"));
            ByteArrayOutputStream byteOutStream = null;


            try {
                URL urlToDownload = new URL(fileURL);
                // URL.getPort returns -1 when the URL has no explicit port, so the host and auth
                // scope are built with that value rather than the scheme's default number.
                HttpHost host = new HttpHost(urlToDownload.getHost(), urlToDownload.getPort(), urlToDownload.getProtocol());

                AuthScope authScope = new AuthScope(urlToDownload.getHost(), urlToDownload.getPort());
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(channelUsername, channelPassword);
                CredentialsProvider credentials_provider = new BasicCredentialsProvider();
                credentials_provider.setCredentials(authScope, credentials);

                HttpContext httpContext = new BasicHttpContext();
                httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credentials_provider);

                HttpResponse httpResponse = httpClient.execute(host, new HttpGet(fileURL), httpContext);
                // statusCode keeps its initial -1 if an exception is thrown before a response
                // arrives, which callers treat like any other non-200 result.
                response.statusCode = httpResponse.getStatusLine().getStatusCode();

                // Only a 200 response has its body read; 401 and 404 get specific messages and any
                // other code is logged with its number.
                if (response.statusCode == HttpStatus.SC_OK) {
                    byteOutStream = new ByteArrayOutputStream();
                    HttpEntity httpEntity = httpResponse.getEntity();
                    httpEntity.writeTo(byteOutStream);
                } else if (response.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to download file as the Channel username and / or password was incorrect.")});
                }
                else if (response.statusCode == HttpStatus.SC_NOT_FOUND) {
                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to find Channel file.  Please confirm the Channel Subscription URL is correct.")});
                }
                else {
                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to download file.  Response code : " + response.statusCode)});
                }

            }
            catch (MalformedURLException | IllegalArgumentException ex) {
                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to download due to malformed URL : " + fileURL + " - " + ex.getMessage())});
            }
            catch (IOException ex) {
                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to receive a response from URL : " + fileURL + " - " + ex.getMessage())});
            }
            finally {
                // Closing a ByteArrayOutputStream does not discard its bytes, so the body can
                // still be read after this block.
                httpClient.close();
                if (byteOutStream != null)
                    try {
                        byteOutStream.close();
                    } catch (IOException e) {
                        publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to close byte stream of download URL : " + fileURL + " - " + e.getMessage())});
                    }
            }

            // The body is decoded with the platform default charset and stays null for every
            // non-200 outcome.
            if (byteOutStream != null) {
                response.body = new String(byteOutStream.toByteArray());
            }

            return response;
        }
        //endregion

        //region AsyncTask Event Methods

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on the background thread; the cast succeeds because startTest passes a ListView
            // array as the single params value.
            return runSubscribeTest((ListView[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTestFinished((ChannelStatus) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Runs on the UI thread; every publishProgress call passes a LogEntry array as the
            // varargs array itself, so this cast holds.
            logProgress((LogEntry[]) values);
        }
        //endregion

        //region onPreExecute, onPostExecute and progress manager
        protected void logProgress(LogEntry... status){

            // Only the first entry is shown; each publishProgress call in this class sends exactly
            // one.
            if (status.length != 0) {
                LogEntry logUpdate = status[0];
                addLogEntry(logUpdate);
            }
        }

        protected ChannelStatus runSubscribeTest(ListView... lists) {

            // connect to the URL here and output the status to the list
            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Started Subscribe Test...")});
            ChannelStatus testResult;
            // An empty params array ends the test at once with an error status and no network
            // activity.
            if (lists.length == 0) {
                logger.logError(LogCategories.LogCategory.UI.toString(), "Error trying to get a ListView from inside AsyncTask!");
                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Completed Subscribe Test")});
                testResult = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Internal error. Check logs for detailed description of problem.");
            }
            else {
                // Settings are read on the background thread through the weak activity reference.
                String channelUrl = SettingsService.getSetting(activityRef.get(), "subscribe.channelURL");
                String username = SettingsService.getSetting(activityRef.get(), "subscribe.username");
                String password = SettingsService.getSetting(activityRef.get(), "subscribe.password");

                // Invalid settings stop the test before the network check, ping or any download.
                if (!testConnection(channelUrl, username, password)) {
                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Completed Subscribe Test")});
                    testResult = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Unable to run Channel test as invalid configuration.  Please correct errors.");
                }
                else {
                    // need to confirm that we can get onto the network, even if it is just a LAN...
                    Activity activity = activityRef.get();
                    // The activity is checked again before network work so a closed or closing
                    // screen ends the test with an error status instead of continuing.
                    if (activity == null) {
                        testResult = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Activity is finished.");
                    }
                    else if (activity.isFinishing()) {
                        testResult = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Activity is finishing.");
                    }
                    else if (PlayerConfig.isOffline(activity)) {
                        publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to continue channel subscription test as network is down.")});
                        testResult = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Network is down.");
                    }
                    else {

                        // The ping step is informational only: a failed ping, an empty host or a
                        // malformed URL is logged, but the test still goes on to the downloads.
                        try {
                            // do a ping test to the Server
                            URL channelURL = new URL(channelUrl);

                            if (channelURL.getHost().trim().isEmpty()) {
                                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to perform Ping test as not Server specified")});
                            }
                            else {
                                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Attempting to ping Server : " + channelURL.getHost())});
                                // This blocks for as long as the ping process runs before the
                                // downloads begin.
                                boolean pinged = pingServer(channelURL);
                                if (pinged) {
                                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Successfully pinged Server : " + channelURL.getHost())});
                                }
                                else {
                                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Failed to ping Server : " + channelURL.getHost())});
                                }
                            }
                        } catch (MalformedURLException e) {
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to perform Ping test as malformed Server URL : " + e.getMessage())});
                        }

                        publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Running Channel test against Server URL: " + channelUrl)});

                        // The checksum file sits at a fixed path under the channel URL; its
                        // contents name the control file to fetch next.
                        String fileURL = channelUrl + "/control/channel_control.xml.md5sum";
                        publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Attempting to download Channel MD5Sum file...")});
                        DownloadResponse md5Response = downloadFile(fileURL, username, password);
                        // Any result except 200, including -1 when no response arrived, ends the
                        // test here.
                        if (md5Response.statusCode != HttpStatus.SC_OK) {
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to download Channel MD5Sum file.  Please check log files.")});
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Completed Subscribe Test")});

                            testResult = new ChannelStatus(ChannelStatus.ConnectionState.ERROR,  "Unable to download Channel MD5Sum file.");
                        }
                        else {
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Successfully downloaded Channel MD5Sum file")});

                            // Line feeds are removed from the checksum text and it replaces the
                            // "md5sum" suffix. Example: a body of "abc123\n" gives
                            // "channel_control.xml.abc123", and the next line builds channelUrl +
                            // "/control/channel_control.xml.abc123.channel".
                            CharSequence target = "channel_control.xml.md5sum".replace("md5sum", md5Response.body.replaceAll("\n", ""));
                            String controlFileUrl = channelUrl + "/control/" + target + ".channel";
                            publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Attempting to download Channel control file...")});

                            DownloadResponse controlResponse = downloadFile(controlFileUrl, username, password);
                            if (controlResponse.statusCode != HttpStatus.SC_OK) {
                                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to download Channel Control file.  Please check log files.")});
                                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Completed Subscribe Test")});

                                testResult =  new ChannelStatus(ChannelStatus.ConnectionState.ERROR,  "Unable to download Channel Control file.");
                            }
                            else {
                                // the Channel was successfully downloaded
                                publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Successfully downloaded Channel control file")});
                                // The body is non-null here because downloadFile sets it whenever
                                // the status is 200.
                                boolean success = processControlFile(controlResponse.body);

                                if (!success) {
                                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.ERROR, "Unable to process Channel Control file")});
                                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Completed Subscribe Test")});

                                    testResult = new ChannelStatus(ChannelStatus.ConnectionState.ERROR, "Unable to download Channel Control file.");
                                }
                                else {
                                    publishProgress(new LogEntry[]{new LogEntry(LogEntry.LogLevel.INFO, "Completed Subscribe Test")});
                                    // Only this path, with both downloads at 200 and every control
                                    // element valid, reports CONNECTED; every other exit returns
                                    // ERROR.
                                    testResult = new ChannelStatus(ChannelStatus.ConnectionState.CONNECTED, "Test passed!");
                                }
                            }
                        }
                    }
                }
            }

            // Exactly one status is produced on every path, and onTestFinished receives it on the
            // UI thread.
            return testResult;
        }

        protected void onTestFinished(ChannelStatus status) {
            super.onPostExecute(status);

            // If the activity has been collected, the status, button and list are left untouched.
            if (this.activityRef.get() != null) {
                showResult(status);
                testButton.setEnabled(true);
                // always scroll the listview to the bottom to ensure the latest messages are always
                // visible
                listView.setSelection(listView.getAdapter().getCount()-1);
            }
        }
        //endregion

        private class DownloadResponse {
            /**
             * -1 marks that no HTTP response was received, so it can never equal a real status
             * code.
             */
            int statusCode =-1;
            String body;
        }
    }

}
