/*
 * Exposes one instance of this class to pages in the given XWalkView under the JavaScript names
 * MediaSource and WebKitMediaSource.
 */
package uk.co.oblero.onelan.player.jsapi;

import org.xwalk.core.XWalkView;

public class MediaSourceRegistrar {
    public static void register(XWalkView webview) {
        // Both names are bound to this one object, so they share any state it holds.
        MediaSourceRegistrar inst = new MediaSourceRegistrar();
        webview.addJavascriptInterface(inst, "MediaSource");
        webview.addJavascriptInterface(inst, "WebKitMediaSource");
    }
}
