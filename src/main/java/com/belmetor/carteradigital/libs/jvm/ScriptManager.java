/*
 * Runs JavaScript functions inside a WebView and hands their results back to Java through a
 * Listener, and also formats a sample currency amount for a locale. The WebView is the activity's
 * htmlView unless setWebView replaces it. open loads script text from a raw resource, and
 * executeOnload chains open with a call that runs once the page has loaded. execute turns a
 * function name plus arguments into a javascript: call, evaluates it, and passes the cleaned
 * result to the most recently set Listener.
 */
package com.belmetor.carteradigital.libs.jvm;

import android.app.Activity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class ScriptManager {
    public interface Listener {
        void onLoad(String s);
    }
    private Listener listener;
    private Activity activity;
    private WebView wScript;
    private String[] functions;

    public ScriptManager(Activity activity) {
        this.activity = activity;
        wScript = activity.findViewById(R.id.htmlView);
    }

    /**
     * Wraps the raw resource text in a script tag and loads it as HTML. Read failures are only
     * printed, and this is returned either way so that calls can be chained.
     */
    public ScriptManager open(int resource) {
        try (InputStream in = activity.getResources().openRawResource(resource)) {
            String data = IOUtils.toString(in);
            wScript.loadData("<script>" + data + "</script>", "text/html","UTF-8");
            wScript.getSettings().setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * The functions and listener are kept in fields because the call happens later, from
     * onPageFinished, after the resource has loaded.
     */
    public void executeOnload(String[] functions, int resource, Listener listener) {
        this.listener = listener;
        this.functions = functions;
        open(resource);
        wScript.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view , String url) {
                execute(ScriptManager.this.functions, ScriptManager.this.listener);
            }
        });
    }

    public void execute(String[] args) {
        execute(args, null);
    }
    public void execute(String[] args, Listener listener) {
        this.listener = listener;

        String execute = "javascript:";

        // args[0] is the function name and the rest are arguments. Values starting with { or [ are
        // inserted unquoted, with line breaks removed. Other values are single-quoted, with
        // backslashes doubled and line breaks turned into \n. Null or empty values become ''. Example: {"start","{a:1}","x'y"}
        // gives javascript:start({a:1},'x\'y').
        int i = 0;
        for(String s : args) {
            String arg;
            boolean isEmpty, isObj;

            isEmpty = s == null || s.equals("");
            if(s == null) { s = ""; }
            arg = isEmpty ? "" : s.substring(0,1);
            isObj = arg.equals("{") || arg.equals("[");
            arg = isObj ? s.replaceAll("\n|\r","").replace("'","\\'") : isEmpty ? "" : s.replace("\\","\\\\").replaceAll("\n|\r","\\\\n").replace("'","\\'");
            execute += i == 0 ? arg + "(" : isObj ? ((i > 1 ? "," : "") + arg) : (i > 1 ? (",'") : ("'")) + arg + "'";
            i++;
        }
        execute += ")";

        wScript.evaluateJavascript(execute, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // evaluateJavascript returns the result JSON-encoded. So escaped line breaks
                // become CRLF, escaped quotes are unescaped, and a surrounding pair of quotes is
                // dropped: "\"a\\nb\"" becomes a, CRLF, b. A null or undefined result arrives as
                // null and is not passed on.
                s = s.replaceAll("\\\\n|\\\\r","\r\n").replace("\\\"","\"");
                s = (s.substring(0,1).equals("\"") && s.length() > 2) ? s.substring(1, s.length() - 1) : s;
                // The field is read rather than the parameter, so a later execute call replaces
                // the listener that a still-pending result is delivered to.
                if (ScriptManager.this.listener != null && !s.equals("null")) {
                    ScriptManager.this.listener.onLoad(s);
                }
            }
        });
    }

    /**
     * Returns the decimal text of i.
     */
    public String getString(int i) {return i + ""; }
    /**
     * Formats 1000.01 as currency using the current user's language and country.
     */
    public String getDefaultCurrency() {
        Usuario user = Home.getInstance.u;
        return getDefaultCurrency(1000.01, user.language + "-" + user.country);
    }
    public String getDefaultCurrency(String locale) {
        if(locale == null || locale.equals("")) {
            return getDefaultCurrency();
        } else {
            return getDefaultCurrency(1000.01, locale);
        }
    }
    /**
     * The locale text must be a language and a country joined by a hyphen, such as es-CO; the
     * amount is shown with at least two decimals.
     */
    public String getDefaultCurrency(Double m, String locale) {
        String[] loc = locale.split("-");
        NumberFormat formatCurrency = NumberFormat.getCurrencyInstance(new Locale(loc[0], loc[1], ""));
        formatCurrency.setMinimumFractionDigits(2);
        return formatCurrency.format(m);
    }
    public void setWebView(WebView wScript) {
        this.wScript = wScript;
    }
    public void showWebView() {
        if(wScript != null) {
            wScript.setVisibility(View.VISIBLE);
        }
    }
}
