/*
 * Shows a popup with a local web page where the user picks a geocoded position, and prepares the
 * shared geocode configuration that page is started with. ConfGeocodeGeneral resolves the
 * configuration and stores it in user preferences. The constructor reads it back into config once,
 * so ConfGeocodeGeneral must have run earlier for the page to get a value. start() builds the
 * popup and lets the page call back through a JavaScript bridge. Once the page loads, it calls the
 * page's start function with config and the location; the button then asks the page for its
 * position, reports a valid result to the Listener and removes the popup.
 */
package com.belmetor.carteradigital.libs.jvm;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.ViewManager;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfApp;
import com.belmetor.carteradigital.libs.dataDB.model.Respuesta;
import com.belmetor.carteradigital.libs.dataDB.processModel.Geocode;

public class GeocodeManager {
    /**
     * Callbacks for the caller: onSuccess receives the chosen position, and onFinish marks that
     * the popup flow has ended.
     */
    public interface Listener {
        void onSuccess(Geocode g);
        void onFinish();
    }
    Home home = Home.getInstance;
    Activity activity;
    ViewManager viewManager;
    public Listener event;
    View popup;
    TextView lblGuardar;
    TextView lblGeoLoading;

    public String message;
    public String location;
    private String config;
    ScriptManager scriptManager;

    /**
     * Static state shared by every instance; resetVars puts it back so that ConfGeocodeGeneral
     * runs its lookup again.
     */
    public static boolean noGeocode = true;
    public static String confGeocode;
    public static boolean useSwipeGeocode;

    public GeocodeManager(Activity activity) {
        this.activity = activity;
        config = home.data.userPref.getUserPref("confGeocode");
        scriptManager = new ScriptManager(activity);
    }

    public void start() {
        start(null);
    }
    public void start(String location) {
        // A null or empty argument falls back to the current GPS location string, so the page
        // always receives some location text.
        this.location = (location == null || location.equals("")) ? home.gps.getLocationString() : location;

        viewManager = new ViewManager(this.activity, android.R.id.content);
        popup = viewManager.addView(R.layout.geocode);
        viewManager.removeEvents();

        WebView wGeocode = popup.findViewById(R.id.geocode);
        lblGuardar = (TextView) viewManager.find(R.id.lblGuardar);
        lblGeoLoading = (TextView) viewManager.find(R.id.lblGeoLoading);

        lblGuardar.setText(R.string.cancelar);
        wGeocode.setVisibility(View.INVISIBLE);
        // These methods are exposed to page script as the Android object. WebView calls them off
        // the UI thread, so both hop through runOnUiThread before touching views or closing the
        // popup.
        wGeocode.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void message(String cad) {
                message = cad;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblGuardar.setText(message);
                    }
                });
            }
            @JavascriptInterface
            public void cancel() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
            }
        }, "Android");

        wGeocode.loadUrl("file:///android_asset/geocode.html");
        wGeocode.getSettings().setJavaScriptEnabled(true);

        scriptManager.setWebView(wGeocode);

        home.eventBack = new Home.ListenerBack() {
            @Override
            public void onBackPressed() {
                close();
            }
        };

        // The WebView stays invisible until the page has loaded. Then the page's start function
        // receives config and the location, and showWebView reveals it, because setWebView above
        // pointed the ScriptManager at this WebView.
        wGeocode.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view , String url) {
                scriptManager.execute(new String[] { "start", config, GeocodeManager.this.location });
                scriptManager.showWebView();
                lblGeoLoading.setVisibility(View.GONE);
            }
        });

        viewManager.find(R.id.btnGeocode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page's answer arrives asynchronously, so partialClose below runs before
                // onLoad. The Listener is called only for a valid Geocode; an invalid one ends the
                // flow without onFinish.
                scriptManager.execute(new String[] { "getPosition" }, new ScriptManager.Listener() {
                    @Override
                    public void onLoad(String load) {
                        Geocode g = new Geocode().newInstance(load);
                        if(g.isValid() && event != null) {
                            event.onSuccess(g);
                            event.onFinish();
                        }
                    }
                });
                partialClose();
            }
        });
    }

    /**
     * Removes the popup and drops the back handler without notifying the Listener; close() adds
     * the onFinish call.
     */
    private void partialClose() {
        viewManager.removeView(popup);
        home.eventBack = null;
    }
    private void close() {
        partialClose();
        if(event != null) {
            event.onFinish();
        }
    }


    public static void resetVars() {
        noGeocode = true;
        confGeocode = null;
        useSwipeGeocode = false;
    }
    /**
     * The lookup runs only while nothing has been stored and confGeocode is null. The default
     * response's d1 value is tried first, and the map configuration is used as a fallback only
     * when the swipe flag equals 1.
     */
    public static void ConfGeocodeGeneral(){
        if(noGeocode && confGeocode == null) {
            ConfApp conf = new ConfApp().getConf();

            useSwipeGeocode = conf.useSwipeGeocode == 1;
            Respuesta r = new Respuesta().getDefaultGeocodeD1();
            if(r != null) {
                confGeocode = new Geocode().getConfig(r.d1);
            }
            if(confGeocode == null && useSwipeGeocode) {
                confGeocode = conf.getConfGoogleMap();
            }
            if(confGeocode != null) {
                Home.getInstance.data.userPref.setUserPref("confGeocode",confGeocode);
                noGeocode = false;
            }
            // Leaving an empty string rather than null makes later calls skip the lookup until
            // resetVars sets it back to null, whether or not a configuration was found.
            confGeocode = "";
        }
    }
}
