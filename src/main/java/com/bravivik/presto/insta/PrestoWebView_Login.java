package com.bravivik.presto.insta;

import android.content.Context;
import android.util.Log;

import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.PrestoWebView;
import com.bravivik.presto.pcl.WebApp_Login;
import com.bravivik.presto.pcl.WebApp_Status;

import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web view for the shopper login page. It exposes the PrestoLogin and PrestoStatus bridges to page
 * JavaScript.
 */
public class PrestoWebView_Login extends PrestoWebView {
    private WebApp_Login webApp_login;
    private WebApp_Status webApp_status;

    public PrestoWebView_Login(Context context, String landingURL) {
        super(context);

        configureSettings();

        String url;
        // A url containing the login path after its first character is loaded unchanged.
        if(landingURL != null && landingURL.indexOf(PrestoConstants.PrestoShopperLoginPath) > 0) {
            url = landingURL;
        } else if(landingURL != null) {
            // this is an overall page to always work with; don't land on anything else if we can help it
            Pattern re = Pattern.compile("latlng=[0-9\\.\\-,]+");
            // Only the latlng parameter survives. For example, "/x?latlng=45.5,-73.6&y=1" becomes
            // the login path plus "?latlng=45.5,-73.6".
            Matcher m = re.matcher(landingURL);
            if(m.find()) {
                url = PrestoConstants.PrestoShopperLoginPath + "?" + m.group(0); // full group, ie group 0; with "latlng=..."
            } else {
                url = PrestoConstants.PrestoShopperLoginPath;
            }
        } else {
            url = PrestoConstants.PrestoShopperLoginPath;
        }
        // only a path gets the web host; an absolute url is kept as it is
        if(url.startsWith("/")) {
            url = "https://" + PrestoConstants.getWebHost() + url;
        }
        Log.d("PrestoTag.Insta", "loading shopper login url: " + url);

        loadUrl(url);
    }

    private void configureSettings() {
        getSettings().setJavaScriptEnabled(true);

        webApp_login = new WebApp_Login(getContext());
        webApp_login.addObserver(this);
        addJavascriptInterface(webApp_login, "PrestoLogin");

        webApp_status = new WebApp_Status(getContext());
        webApp_status.addObserver(this);
        addJavascriptInterface(webApp_status, "PrestoStatus");
    }

    /**
     * Adds o to the login bridge only; status events are not forwarded to it.
     */
    public void addLoginObserver(Observer o) {
        webApp_login.addObserver(o);
    }
}
