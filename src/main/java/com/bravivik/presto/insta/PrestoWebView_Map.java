/*
 * Web view that loads the map page and routes every link the page navigates to. TakeEval links on
 * presto hosts open TakeEvalActivity, while login links and resolved gosurvey redirects go through
 * handleDestinationURL, which checks the login state. Map links become address or location events
 * sent back into the page, other in-app links open PrestoVariousActivity, and anything else goes
 * to the system viewer. Three JavaScript bridges feed page events to this view, and addObserver
 * forwards outside observers to all three.
 */
package com.bravivik.presto.insta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravivik.presto.pcl.Event;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.PrestoWebView;
import com.bravivik.presto.pcl.WebApp_Geo;
import com.bravivik.presto.pcl.WebApp_Status;

import java.net.HttpURLConnection;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrestoWebView_Map extends PrestoWebView {
    private WebApp_Geo webApp_geo;
    private WebApp_Status webApp_status;
    private WebApp_Utils webApp_utils;

    public PrestoWebView_Map(Context context, String latlng) {
        super(context);

        // The client is installed before loadUrl, so even the first page's links are routed by
        // shouldOverrideUrlLoading.
        setupWebViewClient();
        configureSettings();

        String url = "https://" + PrestoConstants.getWebHost() + PrestoConstants.PrestoMapPath;
        if(latlng != null) {
            // For example, latlng "45.5,-73.6" appends "&latlng=45.5,-73.6" to the map path.
            url += "&latlng=" + latlng;
        }
        Log.d("PrestoTag.Insta", "loading map url: " + url);

        loadUrl(url);
    }

    private void setupWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("PrestoTag.Insta", "checking url: " + url);
                // indexOf > 0 means a relative URL that begins with "/site/TakeEval" does not
                // match here.
                if((url.indexOf("/site/TakeEval") > 0) && PrestoConstants.isAPrestoHost(Uri.parse(url).getHost())) {
                    Intent intent = new Intent(getContext(), TakeEvalActivity.class);
                    intent.putExtra(PrestoConstants.RAW_URL, url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getContext().startActivity(intent);
                    return true;
                } else if (url.indexOf(PrestoConstants.PrestoShopperLoginPath) > 0) {
                    handleDestinationURL(url);
                    return true;
                } else if (url.indexOf("gosurvey.php") < 0) {
                    // Map links that contain "redir=/site/Map" are not caught here and fall
                    // through to the general link handling.
                    if (url.indexOf("/site/Map") > 0) {
                        // links back to the map update the current map instead of navigating
                        if(url.indexOf("redir=/site/Map") < 0) {
                            // The l value is taken raw, without URL decoding; for example,
                            // "?l=Main%20St" sends the address "Main%20St".
                            Pattern regex = Pattern.compile("(?:\\?|&)l=([^\\?&]+)");
                            Matcher m = regex.matcher(url);
                            if (m.find()) {
                                Log.d("PrestoTag.Insta", "got an address from clicked link; " + m.group(1));
                                sendEventToWebView(new Event(MapActivity.ADDRESS_UPDATED, "{ address: \"" + m.group(1) + "\" }"));
                                return true;
                            } else {
                                regex = Pattern.compile("(?:\\?|&)latlng=([^\\?&]+)");
                                m = regex.matcher(url);
                                if (m.find()) {
                                    Log.d("PrestoTag.Insta", "got a lat/lng from clicked link; " + m.group(1));
                                    sendEventToWebView(new Event(MapActivity.LOCATION_UPDATED, "{ latlng: \"" + m.group(1) + "\" }"));
                                }
                            }
                            // The map link is consumed even when it has neither parameter, so the
                            // page never navigates away for it.
                            return true;
                        }
                    }

                    Uri uri = Uri.parse(url);

                    // internal link; open in presto various and continue on
                    if (url.indexOf("/") == 0 || url.indexOf("uservoice.com") > 0 || PrestoConstants.isAPrestoHost(uri.getHost())) {
                        Log.d("PrestoTag.Insta", "...heading to prestovarious");
                        Intent intent = new Intent(getContext(), PrestoVariousActivity.class);
                        intent.putExtra(PrestoConstants.RAW_URL, url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getContext().startActivity(intent);

                        return true;
                    }

                    Log.d("PrestoTag.Insta", "...external link!");

                    // external link; open it normally
                    try {
                        ((Activity) getContext()).startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch(Exception e) {
                        Log.e("PrestoTag.Insta", "could not follow link", e);
                        // Returning false lets the web view try to load the link itself.
                        return false;
                    }
                    return true;
                } else {
                    Log.d("PrestoTag.Insta", "looks like a gosurvey url");

                    // resolve the redirect target and open it in the matching screen
                    fetchGoSurveyURL(url, new GoSurveyCallback() {
                        @Override
                        public void handleURL(String gourl) {
                            handleDestinationURL(gourl);
                        }
                    });
                    return true;
                }
            }
        });
    }

    /**
     * Routes a resolved URL. A non-presto host goes to the system viewer. A logged-in user goes to
     * PrestoVariousActivity for picker or login pages and to TakeEvalActivity otherwise. A user
     * who is not logged in is sent to LoginActivity for a LOGIN_CHECK result. The context must be
     * an Activity, or the casts throw.
     */
    private void handleDestinationURL(String destURL) {
        if(destURL == null) {
            // A null URL arrives when the gosurvey lookup failed while the network was still
            // available.
            Log.d("PrestoTag.Insta", "got a null desitination url!");
            return;
        }

        Uri uri = Uri.parse(destURL);
        if(!PrestoConstants.isAPrestoHost(uri.getHost())) {
            try {
                ((Activity) getContext()).startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch(Exception e) {
                Log.e("PrestoTag.Insta", "could not follow link", e);
            }

            return;
        }

        // looks good! if we are logged in, we are going straight to take eval
        if (NetUtils.isUserLoggedIn_Local(getContext())) {
            // except for the picker and signup pages, which open in the general view
            Intent intent;
            if(destURL.indexOf("AnywherePicker") > 0 || destURL.indexOf(PrestoConstants.PrestoShopperLoginPath) > 0) {
                Log.d("PrestoTag.Insta", "Head to anywhere picker or login/signup");
                intent = new Intent(getContext(), PrestoVariousActivity.class);
            } else {
                Log.d("PrestoTag.Insta", "Go directly to TakeEval, do not stop at LoginActivity.");
                intent = new Intent(getContext(), TakeEvalActivity.class);
            }
            intent.putExtra(PrestoConstants.RAW_URL, destURL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ((Activity) getContext()).startActivity(intent);

        } else {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra(PrestoConstants.RAW_URL, destURL);
            ((Activity) getContext()).startActivityForResult(intent, MapActivity.LOGIN_CHECK);
        }
    }

    /**
     * Makes a GET request on a new thread and reads the Location header as the redirect target;
     * any failure leaves it null. With null and no network, MainActivity is started and the
     * callback is skipped; with null and a network, the callback still runs and
     * handleDestinationURL returns early.
     */
    private void fetchGoSurveyURL(final String url, final GoSurveyCallback callback) {
        final Context context = getContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                String destinationURL = null;
                try {
                    urlConnection = NetUtils.makeRequest(context, "GET", url);
                    urlConnection.setInstanceFollowRedirects(false);
                    destinationURL = urlConnection.getHeaderField("Location");
                    Log.d("PrestoTag.Insta", "redirect url: '" + destinationURL + "'");
                } catch (Exception e) {
                    Log.e("PrestoTag.Insta", "gosurvey lookup failed", e);
                }
                // The connection is closed whether or not the lookup succeeded.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                if ((destinationURL == null) && (!NetUtils.isNetworkAvailable(context))) {
                    Log.d("PrestoTag.Insta", "got null for gosurvey redirec, and have no tubes, so bailing.");
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    ((Activity) getContext()).startActivity(intent);
                    return;
                }

                callback.handleURL(destinationURL);
            }
        }).start();
    }

    private void configureSettings() {
        // JavaScript must be enabled for the page to call the PrestoGeo, PrestoStatus and
        // PrestoUtils bridges added below.
        getSettings().setJavaScriptEnabled(true);

        webApp_geo = new WebApp_Geo(getContext());
        webApp_geo.addObserver(this);
        addJavascriptInterface(webApp_geo, "PrestoGeo");

        webApp_status = new WebApp_Status(getContext());
        webApp_status.addObserver(this);
        addJavascriptInterface(webApp_status, "PrestoStatus");

        webApp_utils = new WebApp_Utils(getContext());
        webApp_utils.addObserver(this);
        addJavascriptInterface(webApp_utils, "PrestoUtils");
    }

    @Override
    public void addObserver(Observer o) {
        webApp_geo.addObserver(o);
        webApp_status.addObserver(o);
        webApp_utils.addObserver(o);
    }

    /**
     * Receives the redirect target from fetchGoSurveyURL, which may be null.
     */
    public interface GoSurveyCallback {
        public void handleURL(String url);
    }
}
