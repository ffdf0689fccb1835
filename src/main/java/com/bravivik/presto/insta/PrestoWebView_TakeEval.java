package com.bravivik.presto.insta;

import android.content.Context;
import android.util.Log;

import com.bravivik.presto.pcl.PrestoWebView;
import com.bravivik.presto.pcl.ScaffoldManager;
import com.bravivik.presto.pcl.WebApp_File;
import com.bravivik.presto.pcl.WebApp_Geo;
import com.bravivik.presto.pcl.WebApp_Proxy;
import com.bravivik.presto.pcl.WebApp_Status;

import java.util.Observer;

/**
 * Web view that runs an evaluation in the local scaffold page, with the bridges it needs:
 * evaluation data, files and photos, location, page status and a proxy for server requests.
 */
public class PrestoWebView_TakeEval extends PrestoWebView {
    /**
     * The view observes every bridge it makes, and addObserver below registers outside observers
     * on the bridges themselves, so they get bridge events directly.
     */
    private WebApp_Eval webApp_eval;
    private WebApp_File webApp_file;
    private WebApp_Geo webApp_geo;
    private WebApp_Status webApp_status;
    private WebApp_Proxy webApp_proxy;

    public PrestoWebView_TakeEval(Context context) {
        super(context);

        configureSettings();
    }

    private void configureSettings() {
        getSettings().setJavaScriptEnabled(true);
        // the scaffold and its scripts are local files
        getSettings().setAllowFileAccess(true);

        // Each bridge is observed by this view before it is exposed to the page. The name given to
        // addJavascriptInterface is the global the page scripts call, so renaming one breaks those
        // scripts.
        webApp_eval = new WebApp_Eval(getContext());
        webApp_eval.addObserver(this);
        addJavascriptInterface(webApp_eval, "PrestoEval");

        webApp_file = new WebApp_File(getContext());
        webApp_file.addObserver(this);
        addJavascriptInterface(webApp_file, "PrestoFile");

        webApp_geo = new WebApp_Geo(getContext());
        webApp_geo.addObserver(this);
        addJavascriptInterface(webApp_geo, "PrestoGeo");

        webApp_status = new WebApp_Status(getContext());
        webApp_status.addObserver(this);
        addJavascriptInterface(webApp_status, "PrestoStatus");

        webApp_proxy = new WebApp_Proxy(getContext());
        webApp_proxy.addObserver(this);
        addJavascriptInterface(webApp_proxy, "PrestoProxy");
    }

    /**
     * Observers go to the bridges, not to this view. The bridges exist only after
     * configureSettings, which the constructor runs.
     */
    @Override
    public void addObserver(Observer o) {
        webApp_eval.addObserver(o);
        webApp_file.addObserver(o);
        webApp_geo.addObserver(o);
        webApp_status.addObserver(o);
        webApp_proxy.addObserver(o);
    }

    /**
     * Hands the evaluation to the eval bridge, making it the current one, and loads the local
     * scaffold index, which then asks the bridge for the evaluation's config and template.
     */
    public void loadFromEvaluationStatus(EvaluationStatus evaluationStatus) {
        // The evaluation and cache id are set before the page loads because the scaffold asks the
        // bridge for them as soon as it starts.
        webApp_eval.setEvaluationStatus(evaluationStatus);
        webApp_eval.setLatestCacheID(evaluationStatus.get("cache_id"));

        String url = ScaffoldManager.getLocalWebPath(ScaffoldManager.getIndexFile(getContext()));
        Log.d("PrestoTag.Insta", "loading eval " + evaluationStatus.get("cache_id") + " in scaffold " + url);

        loadUrl(url);
    }
}
