// Part of the Crosswalk stand-in (see XWalkView). android.webkit.WebView lets page scripts call only methods marked
// @android.webkit.JavascriptInterface, while the app marks its methods @org.xwalk.core.JavascriptInterface. So the
// WebView is given this one adapter, whose methods carry the WebView's mark, and script() gives each exposed name a
// script object whose methods call the marked Java methods through it (chosen by name and argument count, as the
// WebView does). Objects such a method returns come back the same way, until the next page starts.
package org.xwalk.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsBridge {

    static final String NAME = "__xwalkBridge";

    private final Map<String, Integer> names = new LinkedHashMap<>();
    private final Map<Integer, Object> objects = new HashMap<>();
    private int next;

    synchronized void expose(String name, Object object) {
        Integer handle = names.get(name);
        if (handle == null) {
            names.put(name, handle = next++);
        }
        objects.put(handle, object);
    }

    /** Forgets the objects that methods returned to the last page. */
    synchronized void reset() {
        objects.keySet().retainAll(names.values());
    }

    /** Defines window[name] for each exposed name not yet defined in the current page. */
    static String script() {
        return "(function(){var b=window." + NAME + ";if(!b)return;"
                + "function w(h){var o={__xwalk:h};JSON.parse(b.methods(h)).forEach(function(n){o[n]=function(){"
                + "var r=JSON.parse(b.call(h,n,JSON.stringify(Array.prototype.slice.call(arguments))));"
                + "if('e' in r)throw new Error(r.e);return 'h' in r?w(r.h):r.v;};});return o;}"
                + "var n=JSON.parse(b.names());for(var k in n)if(!(window[k]&&window[k].__xwalk===n[k]))window[k]=w(n[k]);})();";
    }

    @android.webkit.JavascriptInterface
    public synchronized String names() {
        return new JSONObject(names).toString();
    }

    @android.webkit.JavascriptInterface
    public synchronized String methods(int handle) {
        JSONArray methods = new JSONArray();
        Object target = objects.get(handle);
        if (target != null) {
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    methods.put(method.getName());
                }
            }
        }
        return methods.toString();
    }

    /** Returns {"v": value}, {"h": handle of a returned object} or {"e": exception}. */
    @android.webkit.JavascriptInterface
    public String call(int handle, String name, String argsJson) {
        JSONObject result = new JSONObject();
        try {
            Object target;
            synchronized (this) {
                target = objects.get(handle);
            }
            JSONArray args = new JSONArray(argsJson);
            Method method = find(target, name, args.length());
            Class<?>[] types = method.getParameterTypes();
            Object[] params = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                params[i] = convert(args.get(i), types[i]);
            }
            Object value = method.invoke(target, params);
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                result.put("v", value == null ? JSONObject.NULL : value);
            } else {
                synchronized (this) {
                    objects.put(next, value);
                    result.put("h", next++);
                }
            }
        } catch (InvocationTargetException e) {
            putError(result, e.getCause());
        } catch (Exception e) {
            putError(result, e);
        }
        return result.toString();
    }

    private static Method find(Object target, String name, int argCount) throws NoSuchMethodException {
        if (target != null) {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == argCount
                        && method.isAnnotationPresent(JavascriptInterface.class)) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(name + " with " + argCount + " arguments");
    }

    /** As the WebView converts: JS null/undefined gives null, 0 or false; numbers are narrowed to the parameter. */
    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return value == JSONObject.NULL ? null : String.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.TRUE.equals(value);
        }
        Number number = value instanceof Number ? (Number) value : 0;
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static void putError(JSONObject result, Throwable error) {
        try {
            result.put("e", String.valueOf(error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
