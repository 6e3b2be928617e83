/*
 * Shows an HTML playlist item full screen in a Crosswalk web view and drives it through the
 * playback lifecycle of AbstractPlaybackActivity. startPlayback checks that the current playlist
 * entry is a DurationItem, configures the view and its JavaScript bridges, turns on NFC reader
 * mode where supported, and loads the item's local URL; onPlaybackPaused undoes this and blanks
 * the page. A single Handler carries a self-repeating cache clear and a one-second reload check,
 * and both are cancelled on pause. skipToNext can load following HTML items into the same view, up
 * to REUSE_LIMIT times. dispatchJsEvent builds a script that raises a DOM event in the page.
 */
package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import rx.Observable;
import rx.schedulers.Schedulers;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.jsapi.ApplicationApi;
import uk.co.oblero.onelan.player.jsapi.MediaSourceRegistrar;
import uk.co.oblero.onelan.player.jsapi.PlayerLocalInformationApi;
import uk.co.oblero.onelan.player.jsapi.SignagePlayerApi;
import uk.co.oblero.onelan.player.model.playlist.DurationItem;
import uk.co.oblero.onelan.player.model.playlist.PlaylistEntry;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.Service.files.AgeFileFilter;
import uk.co.oblero.onelan.playercommons.Service.files.FileUtils;
import uk.co.oblero.onelan.playercommons.common.LogCategories;

/**
 * Used to show HTML Content to the user
 */
public class HtmlPlaybackActivity extends AbstractPlaybackActivity {

    /**
     * Set in onCreate and used by nearly every method; the null checks elsewhere guard calls that
     * may arrive before onCreate has run.
     */
    private XWalkView webView;

    /**
     * Created in onCreate on the UI thread; it runs the repeating cache clear and the delayed
     * reload check, and onPlaybackPaused removes everything posted to it.
     */
    private Handler handler;

    private NfcAdapter nfcAdapter;

    /**
     * True while both the NFC state receiver and reader mode are active, so pausing tears them
     * down exactly once.
     */
    private boolean nfcReceiverRegistered = false;

    /**
     * Gives each URL loaded through loadMedia a single retry; onReceivedLoadError sets it before
     * reloading, so a second failure is only logged.
     */
    private boolean loadRetried = false;

    /**
     * Limits how many consecutive items skipToNext loads into this same view before handing over
     * to the base class; after 1440 reuses the next skip goes through super.skipToNext.
     */
    private static final int REUSE_LIMIT = 1440;

    /**
     * Counts reuses of the view by skipToNext; reset to zero whenever playback pauses.
     */
    private int reloadCount = 0;

    private void resetReloadCount() {
        reloadCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_html);

        webView = (XWalkView) findViewById(R.id.webView);
        setupWebViewListeners();
        setupClients();
        handler = new Handler();

        // The adapter is only used on paths guarded by CertifiedDevice.isNfcSupported(), since the
        // receiver that reads it is registered only there.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onPlaybackPaused() {
        logger.debug(LogCategories.LogCategory.UI.toString(), "HTML Playback activity paused");

        // The flag is set only when startPlayback registers the receiver. unregisterReceiver
        // throws if the receiver was never registered.
        if (nfcReceiverRegistered) {
            nfcReceiverRegistered = false;
            nfcAdapter.disableReaderMode(this);
            unregisterReceiver(nfcStateReceiver);
        }

        // Passing null removes every pending runnable, which stops both the five-minute cache
        // clear chain and the one-second reload check posted by startPlayback.
        handler.removeCallbacksAndMessages(null);

        if (webView != null) {
            webView.stopLoading();
            // Loading a blank page stops scripts and media of the old content; reloadContent later
            // detects this blank page and reloads the item.
            webView.load("about:blank", null);
            clearCaches();
            webView.pauseTimers();
            webView.onHide();
        }
        resetReloadCount();
    }

    @Override
    protected void onBeginActivation() {
    }

    @Override
    protected void onEndActivation() {
        webView.load("about:blank", null);
    }

    @Override
    protected boolean startPlayback() {
        // Stays false unless the current entry is a DurationItem; the other branches hand the
        // choice of activity back to PlaybackDecider after clearing the ready flag.
        boolean result = false;

        if(ChannelManager.getInstance().isPlaylistEmpty()) {
            App.clearReady();
            PlaybackDecider.decideAndPlay();
        } else {
            PlaylistEntry currentItem = ChannelManager.getInstance().getPlaylist().getCurrent();
            if (!(currentItem instanceof DurationItem)) {
                App.clearReady();
                PlaybackDecider.decideAndPlay();
            } else {
                logger.debug(LogCategories.LogCategory.UI.toString(), "HTML Playback activity resumed");

                // Reader mode needs API level 19 (KitKat); the receiver reports adapter state
                // changes to the page as events through notifyNfcReaderState.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && CertifiedDevice.isNfcSupported()) {
                    registerReceiver(nfcStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
                    nfcReceiverRegistered = true;
                    NfcTagReader nfcReader = new NfcTagReader(this);
                    nfcAdapter.enableReaderMode(this,
                            nfcReader,
                            NfcAdapter.FLAG_READER_NFC_A |
                                    NfcAdapter.FLAG_READER_NFC_B |
                                    NfcAdapter.FLAG_READER_NFC_F |
                                    NfcAdapter.FLAG_READER_NFC_V |
                                    NfcAdapter.FLAG_READER_NFC_BARCODE,
                            null);
                }

                configureWebView();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            logger.debug(TAG, "Clearing cache");
                            webView.clearCache(true);
                        } finally {
                            // Rescheduling sits in finally so the five-minute chain continues even
                            // if clearCache throws; it ends only when onPlaybackPaused removes the
                            // handler's callbacks.
                            handler.postDelayed(this, TimeUnit.MINUTES.toMillis(5));
                        }
                    }
                });

                clearCaches();
                loadMedia((DurationItem) currentItem);
                webView.requestFocus();
                webView.resumeTimers();
                webView.onShow();

                // Reload the content if the page has been blanked meanwhile
                handler.postDelayed(() -> reloadContent(currentItem), TimeUnit.SECONDS.toMillis(1));
                result = true;
            }
        }

        return result;
    }

    void reloadContent(PlaylistEntry item) {
        // Reloads only when the view shows about:blank but the item itself does not point there,
        // so a deliberately blank item is left alone.
        if (webView != null && webView.getUrl().equals("about:blank") && !(item.getUrl().equals("about:blank"))) {
            logger.info(TAG, "Reloading content");
            loadMedia((DurationItem) item);
        }
    }

    private void loadMedia(DurationItem item) {
        String url = item.getLocalUrl();
        logger.info(TAG, String.format("Loading media content [HTML5]: '%s'", url));
        // Resetting here means every new load, including reuse from skipToNext, gets its own
        // single retry on error.
        loadRetried = false;
        webView.load(url, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (webView != null) {
            webView.onNewIntent(intent);
        }
    }

    @Override
    protected void skipToNext() {
        if(ChannelManager.getInstance().isPlaylistEmpty()) {
            super.skipToNext();
        } else {
            PlaylistEntry currentItem = ChannelManager.getInstance().getPlaylist().getCurrent();
            if (!(currentItem instanceof DurationItem)) {
                super.skipToNext();
            } else {
                // Looks at the following entry without moving the playlist, so the base class
                // still sees an unchanged position if it takes over.
                PlaylistEntry nextItem = ChannelManager.getInstance().getPlaylist().peekNext();
                if (nextItem == null) {
                    super.skipToNext();
                } else if (nextItem instanceof DurationItem && reloadCount < REUSE_LIMIT) {
                    DurationItem durationItem = (DurationItem) nextItem;
                    // Steps the playlist forward until the peeked entry is current, so the
                    // playlist position matches the content about to be loaded.
                    while (!ChannelManager.getInstance().getPlaylist().getCurrent().equals(nextItem)) {
                        ChannelManager.getInstance().getPlaylist().next();
                    }
                    reloadCount++;
                    recordPlaybackTime();
                    webView.clearCache(true);
                    loadMedia(durationItem);
                    updateMediaDuration();
                } else {
                    super.skipToNext();
                }
            }
        }
    }

    private void setupWebViewListeners() {
        // Both listeners forward to the base class's handleKey and handleTouch, which decide
        // whether the event is consumed.
        webView.setOnKeyListener((v, keyCode, event) -> handleKey(v, keyCode, event));
        webView.setKeepScreenOn(true);
        webView.setOnTouchListener((v, event) -> handleTouch(v, event));
        // Consume long clicks
        webView.setOnLongClickListener(v -> true);
    }

    // Called from the web view's key listener
    boolean handleKey(View v, int keyCode, KeyEvent event) {
        return handleKey(keyCode);
    }

    // Called from the web view's touch listener
    boolean handleTouch(View v, MotionEvent event) {
        return handleTouch(event);
    }

    private BroadcastReceiver nfcStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyNfcReaderState();
        }
    };

    private void configureWebView() {
        // Defaults apply when a setting is absent: the JavaScript API and universal file access
        // are on, remote debugging is off.
        final boolean jsApiEnabled = SettingsService.getPreferenceBoolean(this, "enableJavaScriptAPI", true);
        final boolean fileAccessEnabled = SettingsService.getPreferenceBoolean(this, "allowUniversalAccessFromFileURLs", true);
        final boolean remoteWebViewDebuggingEnabled = SettingsService.getPreferenceBoolean(this, "enableRemoteDebugging", false);

        logger.info(TAG, "Remote web page debugging is " + (remoteWebViewDebuggingEnabled ? "enabled." : "disabled."));
        logger.info(TAG, "Allow Universal Access from File URLs is " + (fileAccessEnabled ? "enabled." : "disabled."));

        configureXWalkPreferences(fileAccessEnabled, remoteWebViewDebuggingEnabled);

        logger.info(TAG, "JavaScript API is " + (jsApiEnabled ? "enabled." : "disabled."));
        if (jsApiEnabled) {
            // Each bridge is exposed to page scripts as a global under the given name, such as
            // window.SignagePlayer.
            webView.addJavascriptInterface(new SignagePlayerApi(this), "SignagePlayer");
            webView.addJavascriptInterface(new ApplicationApi(), "ApplicationAPI");
            webView.addJavascriptInterface(new PlayerLocalInformationApi(this), "PlayerLocalInformationAPI");
        }

        configureMediaSourceExtensions();
    }

    @SuppressLint("CommitPrefEdits")
    private void configureMediaSourceExtensions(){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean safeToUseMse = CertifiedDevice.isMseSafe();

        // Only the presence of the key is checked here; its stored value is read below.
        boolean mseAllowedInPreferences = sharedPreferences.contains("enableMediaSourceExtensions");
        if (!mseAllowedInPreferences) {
            // On first run the device's MSE safety check becomes the stored setting, so later runs
            // keep whatever value is saved, including one changed by the user.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            logger.info(TAG, "Media Source Extension settings weren't found, setting to " + safeToUseMse);
            editor.putBoolean("enableMediaSourceExtensions", safeToUseMse);
            // commit writes synchronously, so the value read just below is already stored.
            editor.commit();
        }

        logger.info(TAG, "Checking if Media Source Extensions should be enabled or disabled...");

        // When the setting is false, MediaSourceRegistrar is registered on the view; when true
        // nothing is done and the view keeps its default behaviour.
        if (!(sharedPreferences.getBoolean("enableMediaSourceExtensions", safeToUseMse))) {
            logger.info(TAG, "Disabling Media Source Extensions in Webkit");
            MediaSourceRegistrar.register(webView);
        }
        else {
            logger.info(TAG, "Media Source Extensions remains enabled in Webkit");
        }

    }


    private void configureXWalkPreferences(final boolean fileAccessEnabled, final boolean remoteWebViewDebuggingEnabled) {
        // These are process-wide Crosswalk preferences, not per-view settings; page scripts may
        // not open windows, and only one window is supported.
        XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, fileAccessEnabled);
        XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, false);
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, remoteWebViewDebuggingEnabled);
        XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS, false);

        logger.info(TAG, "Successfully enabled web view features");
    }

    // Sets the resource client and the UI client of the web view
    private void setupClients() {
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // The progress bar is shown only while onProgressChanged reports progress and is hidden
        // and reset at both the start and end of a load; each callback returns focus to the view
        // so key events keep reaching the page.
        webView.setResourceClient(new XWalkResourceClient(webView) {

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
                logger.debug(TAG, "Started loading url " + url);
                // Hide the progress bar
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
                view.requestFocus();
            }

            @Override
            public void onProgressChanged(XWalkView xWalkView, int newProgress) {
                // Show the progress bar, update the progress
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                xWalkView.requestFocus();
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                logger.debug(TAG, "Finished loading url " + url);
                // Hide the progress bar
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
                view.requestFocus();
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                logWebError(String.format(
                        Locale.UK,
                        "Error loading url: '%s'. Error code: %d, Description: %s ",
                        failingUrl, errorCode, description));

                Toast.makeText(HtmlPlaybackActivity.this, "Failed showing content: " + description, Toast.LENGTH_LONG).show();
                // Retry loading the failing URL once
                if (!loadRetried) {
                    loadRetried = true;
                    // Reloads the failing URL rather than the item's URL, so a failed redirect
                    // target is the one retried.
                    view.load(failingUrl, null);
                }
            }

            @Override
            public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                // Do not proceed on certificate errors
                callback.onReceiveValue(false);
                logWebError(String.format(
                       Locale.UK,
                        "SSL Error on URL: '%s'. Error code: %d, Certificate Description: %s ",
                        error.getUrl(), error.getPrimaryError(), error.getCertificate().toString()));
            }
        });

        webView.setUIClient(new XWalkUIClient(webView) {

            @Override
            public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
                // Console output from pages goes to both the chromium log category and this
                // activity's tag.
                logWebMessage(messageType + ": " + message +
                        " [from source " + sourceId + "@line " + lineNumber + "]");
                // Indicate the message was handled
                return true;
            }

        });
    }

    private void notifyNfcReaderState() {
        // Fired on each adapter state change; the page gets a ready event when NFC is on and a
        // not-present event otherwise, both without parameters.
        if (nfcAdapter.isEnabled()) {
            dispatchJsEvent("onelan.nfcreaderready", ImmutableMap.of());
        }
        else {
            dispatchJsEvent("onelan.nfcreadernotpresent", ImmutableMap.of());
        }
    }

    private void logWebMessage(String message) {
        logger.info(LogCategories.LogCategory.chromium.toString(), message);
        logger.info(TAG, message);
    }

    private void logWebError(String message) {
        logger.error(LogCategories.LogCategory.chromium.toString(), message);
        logger.error(TAG, message);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are first offered to handleTouch; if it declines, they go on to the normal view
        // hierarchy, but the value returned is still handleTouch's result.
        boolean consumed = handleTouch(ev);
        // Note: If a touch event isn't consumed, it should continue to be propagated up
        if(!consumed){
            super.dispatchTouchEvent(ev);
        }
        return consumed;
    }

    /**
     * Used to dispatch a custom event from Java to Javascript through the dispatchEvent method.
     * @param eventName The name of the event
     * @param optionalEventParameters The optional params to add to the event
     */
    public void dispatchJsEvent(final String eventName, final Map<String, Object> optionalEventParameters) {
        if (webView != null) {
            // The script runs as an immediately invoked function so its event variable does not
            // leak into the page's globals. Example: name "tag" with parameter id="a1" yields an
            // event with initEvent("tag") and event["id"] = "a1", then dispatches it on document.
            String jsScript = "(function(){var event = document.createEvent('Event');" +
                    "event.initEvent(" + toJsString(eventName) + ");";
            // A null or empty map gives an event with no extra properties.
            if (optionalEventParameters != null && !(optionalEventParameters.isEmpty())) {
                Iterator iterator = optionalEventParameters.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry eventParameter = (Map.Entry)iterator.next();
                    jsScript += "event[" + toJsString(String.valueOf(eventParameter.getKey())) + "] = ";
                    // Strings are quoted by toJsString; lists become JavaScript arrays with their
                    // string items quoted; any other value is inserted through its toString, so
                    // numbers and booleans appear as literals.
                    if (eventParameter.getValue() instanceof String) {
                        jsScript += toJsString((String) eventParameter.getValue()) + ";";
                    } else if (eventParameter.getValue() instanceof List) {
                        jsScript += "[";
                        List list = (List)eventParameter.getValue();
                        for (Object listItem: list) {
                            if (listItem instanceof String) {
                                jsScript += toJsString((String) listItem);
                            } else {
                                jsScript += listItem;
                            }
                            if(list.indexOf(listItem) !=  list.size() - 1) {
                                jsScript += ",";
                            }
                        }
                        jsScript += "];";
                    } else {
                        jsScript += eventParameter.getValue() + ";";
                    }
                }
            }
            final String script = jsScript + "document.dispatchEvent(event);" +
                    "})();";

            // Evaluate the script on the main thread
            new Handler(Looper.getMainLooper()).post(() -> evaluateJs(script));

        }
    }

    // Returns the given text as a double-quoted JavaScript string literal
    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\'' || c == '<' || c == '>' || c == 0x2028 || c == 0x2029 || c == 0x7f) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    // Evaluates the given script in the web view
    void evaluateJs(String script) {
        webView.evaluateJavascript(script, null);
    }

    private void clearCaches(){
        // Clears the web view's cache, including files on disk; called both when playback starts
        // and when it pauses.
        webView.clearCache(true);
        // Clean up the Crosswalk cache directory
        Observable.defer(() -> Observable.fromCallable(() -> {
            FileUtils.deleteFiltered(
                    new File("/data/data/uk.co.oblero.onelan.player/app_xwalkcore/Default/Cache"),
                    new AgeFileFilter(1, AgeFileFilter.AgeUnit.DAYS), true);
            return null;
        })).subscribeOn(Schedulers.io());
    }
}
