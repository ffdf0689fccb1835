/*
 * Builds a web view with JavaScript on, a client that logs each link it follows and lets the view
 * load it, and two bridges, geo and status, that the page reaches as PrestoGeo and PrestoStatus.
 * The view observes both bridges, and addObserver passes any other observer on to the same two.
 */
package com.bravivik.presto.insta;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravivik.presto.pcl.PrestoWebView;
import com.bravivik.presto.pcl.WebApp_Geo;
import com.bravivik.presto.pcl.WebApp_Status;

import java.util.Observer;

/**
 * Web view for the general pages of the site; links followed in it stay in it.
 */
public class PrestoWebView_Various extends PrestoWebView {
    private WebApp_Geo webApp_geo;
    private WebApp_Status webApp_status;

    public PrestoWebView_Various(Context context) {
        super(context);

        setupWebViewClient();
        configureSettings();
    }

    private void setupWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("PrestoTag.Insta", "various view following " + url);
                // false: the web view loads it itself
                return false;
            }
        });
    }

    private void configureSettings() {
        getSettings().setJavaScriptEnabled(true);

        webApp_geo = new WebApp_Geo(getContext());
        webApp_geo.addObserver(this);
        addJavascriptInterface(webApp_geo, "PrestoGeo");

        webApp_status = new WebApp_Status(getContext());
        webApp_status.addObserver(this);
        addJavascriptInterface(webApp_status, "PrestoStatus");
    }

    /**
     * Works only once configureSettings has made the bridges, since both fields are null before;
     * the constructor does that, so calls after construction reach both bridges.
     */
    @Override
    public void addObserver(Observer o) {
        webApp_geo.addObserver(o);
        webApp_status.addObserver(o);
    }
}
