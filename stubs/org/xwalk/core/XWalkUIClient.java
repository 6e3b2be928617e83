// Stand-in for the Crosswalk web runtime's UI client (org.xwalk.core.XWalkUIClient): the console-message callback
// of an XWalkView, called from the WebChromeClient that XWalkView sets on its WebView.
package org.xwalk.core;

import android.util.Log;
import android.webkit.ConsoleMessage;

public class XWalkUIClient {

    public enum ConsoleMessageType {
        DEBUG, ERROR, LOG, INFO, WARNING;

        static ConsoleMessageType of(ConsoleMessage.MessageLevel level) {
            switch (level) {
                case TIP: return INFO;
                case DEBUG: return DEBUG;
                case ERROR: return ERROR;
                case WARNING: return WARNING;
                default: return LOG;
            }
        }
    }

    private final XWalkView boundView;

    public XWalkUIClient(XWalkView view) {
        boundView = view;
    }

    /** Writes the message to the Android log; true = handled. */
    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
        int priority = messageType == ConsoleMessageType.ERROR ? Log.ERROR : messageType == ConsoleMessageType.WARNING ? Log.WARN
                : messageType == ConsoleMessageType.DEBUG ? Log.DEBUG : Log.INFO;
        Log.println(priority, "XWalkConsole", message + " [" + sourceId + ":" + lineNumber + " on " + boundView.getUrl() + "]");
        return true;
    }
}
