/*
 * Shadows WebView so that pages run their inline JavaScript in Rhino. Every load, and every
 * evaluateJavascript call, posts a job to the main looper, so they run in call order. A load job
 * drops the old scope, collects the page's element ids and runs each inline script. The scope is
 * built lazily by the first script that runs and holds window, a document over those ids, console,
 * and one object per registered interface exposing its annotated methods. Results go back as JSON
 * text.
 */
package com.belmetor.carteradigital.host;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView with JavaScript, which Robolectric's ShadowWebView lacks: the inline scripts of the page
 * that loadUrl (file:///android_asset/...), loadData or loadDataWithBaseURL got run in one Rhino
 * scope, with the objects of addJavascriptInterface under their names (their @JavascriptInterface
 * methods) and a document whose getElementById gives the page's elements as {id, value}.
 * evaluateJavascript runs in that scope and hands the callback the result as JSON, "null" for
 * undefined or an error. As on a phone, a load ends in onPageStarted/onPageFinished, and the
 * page's scripts (when JavaScript is enabled by then), evaluations and callbacks run in order on
 * the main looper.
 */
@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
    /**
     * Group 1 is the tag's attributes and group 2 its body; DOTALL lets a body span lines, and the
     * lazy match keeps "<script>a()</script><script>b()</script>" as two scripts.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The required whitespace before id keeps attributes such as data-id="x" from matching; either
     * quote style is accepted.
     */
    private static final Pattern ID = Pattern.compile("\\sid\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final String ASSETS = "file:///android_asset/";

    /**
     * Read only when a scope is built, so an interface added after a page's first script appears
     * to scripts only after the next load.
     */
    private final Map<String, Object> bridges = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids of the page loaded last, used to build document.getElementById.
     */
    private final List<String> pageIds = new ArrayList<>();
    /**
     * Null until the first script of a page runs; each load clears it.
     */
    private Scriptable scope;

    public ScriptWebView() {
        // Robolectric's shadow sends onPageStarted/onPageFinished only when told that pages load.
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        // The parent keeps its own record; this copy is what scripts see.
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    @Implementation
    protected void loadUrl(String url) {
        // Any URL outside the assets yields an empty page, which still gets a fresh scope.
        String page = "";
        if (url.startsWith(ASSETS)) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSETS.length()))) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // An unreadable asset is logged and the page stays empty, so the load still
                // completes.
                System.err.println("WebView: " + url + ": " + e);
            }
        }
        // Called before the parent's load, so its job is queued ahead of anything that load posts.
        open(page, url);
        super.loadUrl(url);
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        // Only the scripts see decoded base64; the parent still receives the raw data.
        open("base64".equals(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : data, "data:");
        super.loadData(data, mimeType, encoding);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        open(data, baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        // The run is posted, not done here, so after loadUrl then evaluateJavascript the page's
        // scripts run first and the evaluation sees their globals.
        super.evaluateJavascript(script, callback);
        main.post(() -> {
            String result = run(script, "evaluateJavascript");
            // A null callback still lets the script run, for its side effects.
            if (callback != null) callback.onReceiveValue(result);
        });
    }

    /** A new page: a new scope, then its scripts, on the main looper before onPageFinished. */
    private void open(final String page, final String url) {
        main.post(() -> {
            // Clearing the scope makes the next script build a new one with this page's ids and
            // the current interfaces.
            scope = null;
            pageIds.clear();
            Matcher id = ID.matcher(page == null ? "" : page);
            while (id.find()) pageIds.add(id.group(1));
            // Checked when the job runs rather than when loading was requested, so JavaScript
            // enabled in between still counts; ids are collected either way.
            if (!getSettings().getJavaScriptEnabled()) return;
            Matcher m = SCRIPT.matcher(page == null ? "" : page);
            while (m.find()) {
                // A tag with a src attribute is skipped entirely, including any inline body.
                if (m.group(1).matches("(?s).*\\bsrc\\s*=.*")) {
                    System.err.println("WebView: external script not loaded: <script" + m.group(1) + ">");
                } else {
                    run(m.group(2), url);
                }
            }
        });
    }

    /** Runs a script in the page's scope; its value as JSON, "null" for undefined or an error. */
    private String run(String script, String source) {
        Context cx = Context.enter();
        try {
            // Level -1 runs scripts in Rhino's interpreter, without generating bytecode.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // scope(cx) assigns the scope field, which stringify uses on the next lines.
            Object value = cx.evaluateString(scope(cx), script, source, 1, null);
            // Undefined, null and functions all report "null", as JSON.stringify gives no text for
            // them.
            if (value == null || value instanceof Undefined || value instanceof Function) return "null";
            Object json = NativeJSON.stringify(cx, scope, value, null, null);
            // stringify returns a non-string for values it cannot serialize; those also report
            // "null".
            return json instanceof CharSequence ? json.toString() : "null";
        } catch (RhinoException e) {
            System.err.println("WebView: " + source + ": " + e.getMessage());
            return "null";
        } finally {
            // Pairs Context.enter on this thread even when the script throws.
            Context.exit();
        }
    }

    private Scriptable scope(Context cx) {
        if (scope != null) return scope;
        // Standard JavaScript objects without the Packages and java globals.
        scope = cx.initSafeStandardObjects();
        // Page ids are embedded as a JSON array, for example ["total"] makes
        // getElementById("total") return {id: "total", value: "", style: {}}; hasOwnProperty keeps
        // names like "toString" from matching inherited members.
        cx.evaluateString(scope, "var window = this, self = this;"
                + "var document = (function (ids) { var els = {};"
                + "  for (var i = 0; i < ids.length; i++) els[ids[i]] = { id: ids[i], value: '', style: {} };"
                + "  return { getElementById: function (id) { return els.hasOwnProperty(id) ? els[id] : null; } };"
                + "})(" + NativeJSON.stringify(cx, scope, cx.newArray(scope, pageIds.toArray()), null, null) + ");",
                "page", 1, null);
        Scriptable console = cx.newObject(scope);
        // One function serves all four console levels, printing its arguments space-separated to
        // standard output.
        BaseFunction log = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                StringBuilder line = new StringBuilder("WebView console:");
                for (Object a : args) line.append(' ').append(Context.toString(a));
                System.out.println(line);
                return Undefined.instance;
            }
        };
        for (String level : new String[] { "log", "info", "warn", "error" }) ScriptableObject.putProperty(console, level, log);
        ScriptableObject.putProperty(scope, "console", console);
        // Interfaces are installed last, so one named like a global replaces it.
        for (Map.Entry<String, Object> e : bridges.entrySet()) {
            ScriptableObject.putProperty(scope, e.getKey(), bridge(cx, e.getValue()));
        }
        return scope;
    }

    /** The object's @JavascriptInterface methods as functions, called with the script's arguments. */
    private Scriptable bridge(Context cx, final Object target) {
        Scriptable object = cx.newObject(scope);
        // getMethods covers public methods, inherited ones included; only those annotated become
        // functions.
        for (final Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            // Needed so public methods declared on a non-public class, such as an anonymous one,
            // can be invoked.
            method.setAccessible(true);
            ScriptableObject.putProperty(object, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Missing or undefined arguments become null; others are converted to the
                        // parameter's Java type, for example a JS number to int.
                        values[i] = i < args.length && !(args[i] instanceof Undefined) ? Context.jsToJava(args[i], types[i]) : null;
                    }
                    try {
                        return Context.javaToJS(method.invoke(target, values), scope);
                    } catch (ReflectiveOperationException e) {
                        // Rethrown as a script error, which run catches as a RhinoException and
                        // reports as "null".
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
        }
        return object;
    }
}
