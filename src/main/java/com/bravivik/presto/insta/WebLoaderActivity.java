package com.bravivik.presto.insta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravivik.presto.pcl.Event;
import com.bravivik.presto.pcl.PrestoWebView;

/**
 * Base screen for the activities that host a web view. It shows the layout named by
 * contentViewID, lets the subclass build its web view in setupWebUI, and keeps a loader panel
 * (message, spinner and progress bar) up until the web view is shown.
 *
 * Layouts used with it may hold a "loader" panel with a "current_process" text, a
 * "progress_spinner" and a horizontal "loader_progress" bar; any of them may be missing.
 */
public class WebLoaderActivity extends Activity {

    /** Layout shown by onCreate; subclasses set it before calling super.onCreate. */
    protected int contentViewID;

    /** Share of the loader bar that the page's own loading fills: its 100 % counts as this. */
    protected int webViewProgressMaxPct = 100;

    /** Bar position at which the web view is shown. */
    protected int webViewShowPct = 100;

    /**
     * Set by the subclass in setupWebUI. While it is null, startLoaderProgressBar,
     * sendEventToWebView and reloadWebView only log or do nothing.
     */
    protected PrestoWebView webView;

    /** Holds the web view; hidden until showWebView. */
    protected RelativeLayout webViewContainer;

    /** String resource id of the message last given to setCurrentProcess; 0 before any. */
    protected int currentProcessMessageID = 0;

    private View loaderPanel;
    private TextView currentProcessText;
    private ProgressBar progressSpinner;
    private ProgressBar loaderProgressBar;

    /**
     * These three flags are read and written only on the UI thread.
     */
    private boolean loaderStarted = false;
    private boolean working = true;
    private boolean webViewShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // contentViewID must be set before this call, because the loader views are looked up in
        // this layout.
        setContentView(contentViewID);

        // findViewById gives null for an id the layout lacks, so each of these is null-checked at
        // every use.
        loaderPanel = findViewById(R.id.loader);
        currentProcessText = (TextView) findViewById(R.id.current_process);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        loaderProgressBar = (ProgressBar) findViewById(R.id.loader_progress);

        // This runs after the loader views are found, so setupWebUI may call setCurrentProcess.
        setupWebUI();
    }

    /**
     * Builds the web view and puts it in webViewContainer; filled in by subclasses.
     */
    protected void setupWebUI() {
    }

    protected void setCurrentProcess(int messageID) {
        setCurrentProcess(messageID, true, null);
    }

    protected void setCurrentProcess(int messageID, boolean stillWorking) {
        setCurrentProcess(messageID, stillWorking, null);
    }

    /**
     * Shows a message on the loader panel and remembers its id.
     *
     * @param messageID      string resource to show
     * @param stillWorking   whether work is still going on (spinner or bar shown) or has stopped
     * @param settingsAction a Settings action opened when the message is tapped, or null
     */
    protected void setCurrentProcess(final int messageID, final boolean stillWorking, final String settingsAction) {
        // set right away: callers read it back before the UI thread gets to the update below.
        currentProcessMessageID = messageID;
        Log.d(BuildConfig.TAG, "current process message " + messageID + (stillWorking ? "" : ", stopped"));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored on the UI thread together with the new message, so updateIndicators sees
                // both at once.
                working = stillWorking;
                if (currentProcessText != null) {
                    currentProcessText.setText(getText(messageID));
                    if (settingsAction != null) {
                        // A settings action takes priority over tap-to-hide.
                        currentProcessText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openSettings(settingsAction);
                            }
                        });
                    } else if (webViewShown) {
                        // over a shown web view the message can be tapped away
                        currentProcessText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideLoaderPanel();
                            }
                        });
                    } else {
                        // Clearing the listener leaves the view clickable, so it is switched off
                        // explicitly.
                        currentProcessText.setOnClickListener(null);
                        currentProcessText.setClickable(false);
                    }
                }
                updateIndicators();

                // a problem reported after the web view is up is shown over it
                if (webViewShown && !stillWorking && loaderPanel != null) {
                    loaderPanel.setVisibility(View.VISIBLE);
                    loaderPanel.bringToFront();
                }
            }
        });
    }

    private void openSettings(String settingsAction) {
        try {
            // When no activity handles the action, startActivity throws; the tap then only logs.
            startActivity(new Intent(settingsAction));
        } catch (Exception e) {
            Log.e(BuildConfig.TAG, "could not open settings " + settingsAction, e);
        }
        // Coming back from settings, the message over a shown web view is out of the way.
        if (webViewShown) {
            hideLoaderPanel();
        }
    }

    private void hideLoaderPanel() {
        if (loaderPanel != null) {
            loaderPanel.setVisibility(View.GONE);
        }
    }

    /** Spinner while working before the bar starts, the bar once it has, nothing when stopped. */
    private void updateIndicators() {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(working && !loaderStarted ? View.VISIBLE : View.GONE);
        }
        if (loaderProgressBar != null) {
            loaderProgressBar.setVisibility(working && loaderStarted ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the loader bar, which follows the loading of webView's page. The page's 100 %
     * counts as webViewProgressMaxPct of the bar; showWebView is called once the bar reaches
     * webViewShowPct.
     */
    protected void startLoaderProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderStarted = true;
                if (loaderProgressBar != null) {
                    // The bar always runs 0 to 100, whatever the layout sets, to match the percent
                    // fields.
                    loaderProgressBar.setMax(100);
                    loaderProgressBar.setProgress(0);
                }
                updateIndicators();

                if (webView == null) {
                    Log.d(BuildConfig.TAG, "loader bar started without a web view");
                    return;
                }
                // This replaces any chrome client already set on webView.
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        updateLoaderProgress(newProgress);
                    }
                });
            }
        });
    }

    private void updateLoaderProgress(int pageProgress) {
        // With integer arithmetic, page progress 50 and webViewProgressMaxPct 80 give 40. If
        // webViewShowPct is above webViewProgressMaxPct, page loading alone never shows the view.
        int barProgress = pageProgress * webViewProgressMaxPct / 100;
        if (loaderProgressBar != null) {
            loaderProgressBar.setProgress(barProgress);
        }
        // webViewShown is set only inside showWebView's runnable, so several progress steps may
        // each queue a show; repeating one only hides the panel again.
        if (barProgress >= webViewShowPct && !webViewShown) {
            showWebView();
        }
    }

    /**
     * Hides the loader panel and shows the web view container.
     */
    protected void showWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a container, webViewShown stays false, so later progress steps try
                // again.
                if (webViewContainer == null) {
                    Log.d(BuildConfig.TAG, "no web view container to show");
                    return;
                }
                webViewShown = true;
                hideLoaderPanel();
                webViewContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void sendEventToWebView(String type) {
        sendEventToWebView(type, "");
    }

    protected void sendEventToWebView(String type, String message) {
        if (webView == null) {
            Log.d(BuildConfig.TAG, "no web view yet for event " + type);
            return;
        }
        // Event turns a null message into "".
        webView.sendEventToWebView(new Event(type, message));
    }

    /**
     * The toast is posted to the UI thread, so alerts can be sent from any thread.
     */
    protected void sendAlert(final int messageID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WebLoaderActivity.this, getText(messageID), Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void sendAlert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WebLoaderActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void reloadWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }
}
