// Stand-in for the Crosswalk web runtime's resource client (org.xwalk.core.XWalkResourceClient): the page-load
// callbacks of an XWalkView, called from the WebViewClient / WebChromeClient that XWalkView sets on its WebView.
package org.xwalk.core;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.ValueCallback;

public class XWalkResourceClient {

    private final XWalkView boundView;

    public XWalkResourceClient(XWalkView view) {
        boundView = view;
    }

    public void onLoadStarted(XWalkView view, String url) {
        Log.d("XWalkResourceClient", "Load started: " + url);
    }

    public void onLoadFinished(XWalkView view, String url) {
        Log.d("XWalkResourceClient", "Load finished: " + url);
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
        Log.v("XWalkResourceClient", "Load progress: " + progressInPercent + "% of " + boundView.getUrl());
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
        Log.e("XWalkResourceClient", "Load error " + errorCode + " (" + description + "): " + failingUrl);
    }

    /** Crosswalk asks the user here; with no one to ask, the load is refused. */
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }
}
