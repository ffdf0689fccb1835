/*
 * Exposes ID set loading, offline status checks, the list of unfinished local evaluations and the
 * notification preference to the web page as JavaScript methods. Each method answers by sending an
 * event, either to the page via sendEvent or to native listeners via sendLocalEvent.
 */
package com.bravivik.presto.insta;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.bravivik.presto.pcl.PermUtils;
import com.bravivik.presto.pcl.WebApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebApp_Utils extends WebApp {

	public final static String NOTIF_STATUS = "PrestoNotificationsEnabled";
	public final static String NOTIF_STATUS_UPD = "notification_pref_changed";
	public final static String RELOAD = "reload";

	public final static String INCOMPLETES = "PrestoLocalIncompletes";

	public WebApp_Utils(Context context) {
		super(context);
	}

	// sends an event as soon as the IDSet is loaded locally
	@JavascriptInterface
	public void fetchIDSetForLater(String idExpression) {
		IDSetPath.fetchForLater(context, idExpression, new IDSetPath.IDSetLoadedCallback() {
			@Override
			public void exec(final String jsonBlob) {
				// Only completion is signalled, with an empty payload; the set's JSON is not
				// forwarded.
				sendEvent(WebApp_Eval.IDSET_FETCHED, "");
			}
		});
	}

	// loads a bunch of idsetpaths, reporting progress along the way
	@JavascriptInterface
	public void bulkIDSetFetch(String idExpressions) {
		// Progress strings go out as IDSET_PROGRESS as they arrive, followed by one empty
		// IDSET_FETCHED when loading finishes.
		IDSetPath.bulkFetch(context, idExpressions, new IDSetPath.IDSetProgressCallback() {
			@Override
			public void exec(final String progress) {
				sendEvent(WebApp_Eval.IDSET_PROGRESS, progress);
			}
		},
		new IDSetPath.IDSetLoadedCallback() {
			@Override
			public void exec(final String presto_ids) {
				sendEvent(WebApp_Eval.IDSET_FETCHED, "");
			}
		});
	}

	// This is for getting the offline eval status for an idSet
	@JavascriptInterface
	public void getEvalOfflineStatus(String idExpression) {
		sendEvent(WebApp_Eval.IDSET_STATUS, IDSetPath.updateOfflineEvalStatus(context, idExpression));
	}

	@JavascriptInterface
	public void reload() {
		sendLocalEvent(WebApp_Utils.RELOAD);
	}

	@JavascriptInterface
	public void fetchLocalIncompletes() {
		// Each incomplete record becomes an object with its cache ID and the company, survey and
		// target names from its config; a record whose config or names fail is logged and left
		// out, so the array can be shorter than the record list.
		EvaluationStatus[] incompleteEvals = EvaluationStatusFactory.getIncompleteEvals(context);
		JSONArray ja = new JSONArray();
		for (int i = 0; i < incompleteEvals.length; i++) {
			try {
				JSONObject jo = incompleteEvals[i].getEvaluationConfigJSON(false);
				JSONObject erec = new JSONObject();
				erec.put("cache_id", incompleteEvals[i].get("cache_id"));
				erec.put("company_name", jo.getString("company_name"));
				erec.put("survey_name", jo.getString("survey_name"));
				erec.put("target_name", jo.getString("target_name"));
				ja.put(erec);
			} catch (Exception e) {
				Log.e("PrestoTag.Insta", "could not create json record for local eval", e);
			}

		}
		sendEvent(WebApp_Utils.INCOMPLETES, ja.toString());
	}

	@JavascriptInterface
	public void notificationsEnabled() {
		String jsonBlob = NearbyShopsWorker.userWantsNotificationsJSON(context);
		sendEvent(NOTIF_STATUS, jsonBlob);
	}

	@JavascriptInterface
	public void setNotificationsEnabled(boolean turnOn) {
		Log.d("PrestoTag.Insta", "user reqest notifications enabled? " + turnOn);

        // On Android 10 and later, turning notifications on first needs background location;
        // context must be an Activity for the cast to succeed.
        if (turnOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PermUtils.needsPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // only the permission request happens here; the web app is not told about the grant
            PermUtils.loadPermission((Activity)context, Manifest.permission.ACCESS_BACKGROUND_LOCATION, GeoRequesterActivity.REQUEST_BACKGROUND_PERMISSION, R.string.enable_background_location);
            return;
        }

		// After saving the choice, native listeners are told and the stored status is sent back to
		// the page so it reflects the saved value.
		NearbyShopsWorker.setUserWantsNotifications(context, turnOn);
		sendLocalEvent(NOTIF_STATUS_UPD);
		notificationsEnabled();
	}
}
