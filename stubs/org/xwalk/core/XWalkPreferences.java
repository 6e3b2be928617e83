// Stand-in for the Crosswalk web runtime's process-wide preferences (org.xwalk.core.XWalkPreferences). Each value
// is applied to the settings of every live XWalkView (see XWalkView) and of those made later.
package org.xwalk.core;

import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps each set value in a static map and copies the three known setting keys onto the
 * WebSettings of every weakly held attached view, on attach and after each setValue.
 */
public class XWalkPreferences {

    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";
    public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String SUPPORT_MULTIPLE_WINDOWS = "support-multiple-windows";

    private static final Map<String, Boolean> values = new HashMap<>();
    private static final Set<XWalkView> views = Collections.newSetFromMap(new WeakHashMap<XWalkView, Boolean>());

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
        for (XWalkView view : views) {
            apply(view.settings());
        }
    }

    static synchronized void attach(XWalkView view) {
        views.add(view);
        apply(view.settings());
    }

    static synchronized void detach(XWalkView view) {
        views.remove(view);
    }

    private static void apply(WebSettings settings) {
        Boolean value;
        if ((value = values.get(ALLOW_UNIVERSAL_ACCESS_FROM_FILE)) != null) {
            settings.setAllowUniversalAccessFromFileURLs(value);
        }
        if ((value = values.get(JAVASCRIPT_CAN_OPEN_WINDOW)) != null) {
            settings.setJavaScriptCanOpenWindowsAutomatically(value);
        }
        if ((value = values.get(SUPPORT_MULTIPLE_WINDOWS)) != null) {
            settings.setSupportMultipleWindows(value);
        }
    }
}
