// Stand-in for the Crosswalk web runtime's view (org.xwalk.core.XWalkView): a FrameLayout, made from a layout,
// holding an android.webkit.WebView to which it hands each call on. Its WebViewClient / WebChromeClient call the
// XWalk clients' callbacks; the objects given to addJavascriptInterface are exposed through JsBridge (see there).
// Key and long-click listeners go to the WebView, which holds the focus and receives the presses.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    private static final int FILE_CHOOSER_REQUEST = 0x7a1c;

    private final WebView webView;
    private final JsBridge bridge = new JsBridge();
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private XWalkUIClient uiClient = new XWalkUIClient(this);
    private ValueCallback<Uri[]> fileChooserCallback;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Crosswalk's defaults: scripts, DOM storage, file access and media playback without a gesture.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(bridge, JsBridge.NAME);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        XWalkPreferences.attach(this);
    }

    WebSettings settings() {
        return webView.getSettings();
    }

    /** Loads content with url as its base when content is given, else url. */
    public void load(String url, String content) {
        if (content == null || content.isEmpty()) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void addJavascriptInterface(Object object, String name) {
        // The object itself holds the name from the start of each page; the bridge's script object replaces it.
        webView.addJavascriptInterface(object, name);
        bridge.expose(name, object);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onHide() {
        webView.onPause();
    }

    public void onShow() {
        webView.onResume();
    }

    public void onDestroy() {
        XWalkPreferences.detach(this);
        removeView(webView);
        webView.destroy();
    }

    /** Hands a file chooser's result to the page that opened it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    /** Crosswalk takes its web notifications' intents here; the WebView shows none, so no intent is taken. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        webView.setOnKeyListener(listener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        webView.setOnLongClickListener(listener);
    }

    private class Client extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            bridge.reset();
            view.evaluateJavascript(JsBridge.script(), null);
            resourceClient.onLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.evaluateJavascript(JsBridge.script(), null);
            resourceClient.onLoadFinished(XWalkView.this, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            resourceClient.onReceivedSslError(XWalkView.this, proceed -> {
                if (Boolean.TRUE.equals(proceed)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }, error);
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            resourceClient.onProgressChanged(XWalkView.this, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            return uiClient.onConsoleMessage(XWalkView.this, message.message(), message.lineNumber(), message.sourceId(),
                    XWalkUIClient.ConsoleMessageType.of(message.messageLevel()));
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (!(getContext() instanceof Activity)) {
                return false;
            }
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }
            fileChooserCallback = callback;
            ((Activity) getContext()).startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
            return true;
        }
    }
}
