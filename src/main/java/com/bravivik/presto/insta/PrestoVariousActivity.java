/*
 * Shows a single in-app web page in a full-screen web view. The URL comes from a RAW_URL extra or
 * from the launching intent's data, and hosts containing "presto" are rewritten to the configured
 * web host. Links that fail isInAppURL are handed to the system viewer instead of being loaded.
 * The activity observes its web view and starts a location request when the page asks for one, and
 * on resume without a network it starts MainActivity.
 */
package com.bravivik.presto.insta;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravivik.presto.pcl.Event;
import com.bravivik.presto.pcl.Event_Local;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.WebApp_Geo;

import java.util.Observable;
import java.util.Observer;

public class PrestoVariousActivity extends GeoRequesterActivity implements Observer {
    /**
     * URL to load in the web view; null when the intent carried none or the link was handed off
     * externally.
     */
    private String rawURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentViewID = R.layout.activity_presto_various;
        webViewProgressMaxPct = 40;
        webViewShowPct = 40;

        // The web host must be set before parseIntentExtras, because the host rewrite compares
        // against getWebHost.
        PrestoConstants.setWebHost(this);
        parseIntentExtras();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MainActivity is started on top, but this activity is not finished here.
        if(!NetUtils.isNetworkAvailable(this)) {
            Log.d("PrestoTag.Insta", "we've landed on prestovarious, but have no tubes, so bailing.");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // reuse the existing view for the url carried by the new intent
        Log.d("PrestoTag.Insta", "onNewIntent called!");

        // setIntent is not called, so getIntent keeps returning the original intent; an external
        // or missing URL leaves the current page as it is.
        parseIntentExtras(intent);
        if(rawURL != null) {
            webView.loadUrl(rawURL);
        }
    }

    @Override
    protected void setupWebUI() {
        webViewContainer =  (RelativeLayout) findViewById(R.id.login_container);
        setCurrentProcess(R.string.loading_login);

        // The activity registers itself as an observer so that update receives the page's events.
        webView = new PrestoWebView_Various(this);
        webView.addObserver(this);

        // assign width to full screen
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        // add to full screen canvas
        webViewContainer = (RelativeLayout) findViewById(R.id.presto_various_container);
        webViewContainer.addView(webView);

        startLoaderProgressBar();

        if(rawURL != null) {
            webView.loadUrl(rawURL);
        }
    }

    private void parseIntentExtras() {
        parseIntentExtras(getIntent());
    }

    private void parseIntentExtras(Intent intent) {
        Log.d("PrestoTag.Insta", "prestovarious looking for intent...");

        // An explicit RAW_URL extra takes priority over the intent's data URI.
        rawURL = intent.getStringExtra(PrestoConstants.RAW_URL);
        if(rawURL == null) {
            // rely on the intent that launched us
            Log.d("PrestoTag.Insta", "action: " + intent.getAction());
            Log.d("PrestoTag.Insta", "data: " + intent.getDataString());

            rawURL = intent.getDataString();

            if(rawURL != null) {
                // point presto links at the configured web host
                Uri targetURI = Uri.parse(rawURL);
                // indexOf > 0 requires "presto" after the first character of the host.
                // String.replace swaps every occurrence of the old host text in the URL, not only
                // the host part.
                if ((targetURI.getHost() != null) && (targetURI.getHost().indexOf("presto") > 0) && (!targetURI.getHost().equals(PrestoConstants.getWebHost()))) {
                    rawURL = rawURL.replace(targetURI.getHost(), PrestoConstants.getWebHost());
                }
            }
        }
        Log.d("PrestoTag.CL", "prestovarious received intent with url: " + rawURL);

        // A URL that is not in-app goes to ACTION_VIEW and is cleared, so setupWebUI and
        // onNewIntent load nothing.
        if(rawURL != null && !isInAppURL(rawURL)) {
            // external link; open it normally
            Log.d("PrestoTag.Insta", "prestovarious opening external link");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rawURL)));
            } catch(Exception e) {
                Log.e("PrestoTag.Insta", "could not follow link", e);
            }
            rawURL = null;
        }
    }

    /**
     * A URL with no host is in-app only if it has no scheme and starts with "/", as "/site/Map"
     * does. Otherwise only http or https on a presto host, uservoice.com or a subdomain of it
     * qualifies; for example, "mailto:x" has no host but does have a scheme, so it is false.
     */
    private boolean isInAppURL(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if(host == null) {
            return uri.getScheme() == null && url.startsWith("/");
        }
        String scheme = uri.getScheme();
        if(scheme == null || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
            return false;
        }
        host = host.toLowerCase();
        return PrestoConstants.isAPrestoHost(host) || host.equals("uservoice.com") || host.endsWith(".uservoice.com");
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only Event_Local events are handled; anything else is ignored.
        if (!(arg instanceof Event_Local)) {
            return;
        }
        Event event = (Event) arg;

        Log.d("PrestoTag.Insta", "got local event: " + event.getType());

        // A geo request from the page triggers makeLocationRequest.
        if(event.getType().equals(WebApp_Geo.GEO_REQUESTED)) {
            makeLocationRequest();
        }
    }
}
