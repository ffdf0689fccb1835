/*
 * Exposes the current evaluation record to the survey web page as JavaScript methods. Methods
 * without the Direct suffix answer by sending an event named by the constants below, while Direct
 * methods return the value synchronously. setEvaluationStatus has to be called before the page
 * calls any getter, since they all read that field. updateStatus writes the server's view of a
 * record back to local storage, and setLatestCacheID/getLatestCacheID pass one cache ID to the
 * page once.
 */
package com.bravivik.presto.insta;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.bravivik.presto.pcl.FileUtils;
import com.bravivik.presto.pcl.RecordNotFoundException;
import com.bravivik.presto.pcl.WebApp;

public class WebApp_Eval extends WebApp {

	public final static String CONFIG_JSON = "PrestoConfigJSON";
	public final static String TRANSLATED_TEMPLATE = "PrestoTranslatedTemplate";
    public final static String RESTART_LAST = "restart_last_eval";

	public final static String IDSET_JSON = "PrestoIDSetJSON";
	public final static String IDSET_PROGRESS = "PrestoIDSetProgress";
	public final static String IDSET_FETCHED = "PrestoIDSetFetched";
	public final static String IDSET_STATUS = "PrestoIDSetStatus";

	private EvaluationStatus evaluationStatus;

	public WebApp_Eval(Context context) {
		super(context);
	}

	public void setEvaluationStatus(EvaluationStatus evaluationStatus) {
		this.evaluationStatus = evaluationStatus;
	}

	@JavascriptInterface
	public void getConfigJSON() {
		Log.d("PrestoTag.Insta", "async config fetch");
		try {
			// The config JSON is sent as a raw event payload; any failure, including a missing
			// record, is only logged and no event is sent.
			sendEvent(WebApp_Eval.CONFIG_JSON, evaluationStatus.getEvaluationConfigJSON(true).toString());
		} catch (Exception e) {
			Log.e("PrestoTag.CL", "could not send config json", e);
		}
	}

	// for synchronicity
	@JavascriptInterface
	public String getConfigJSONDirect() {
		Log.d("PrestoTag.Insta", "direct config fetch");
		try {
			return evaluationStatus.getEvaluationConfigJSON(true).toString();
		} catch (Exception e) {
			Log.e("PrestoTag.CL", "could not send config json", e);
			return null;
		}
	}

	@JavascriptInterface
	public void getTranslatedTemplate(String stringHash) {
		Log.d("PrestoTag.Insta", "async tpl fetch (" + stringHash + ")");
		try {
			String tpl = FileUtils.getTextFileContents(evaluationStatus.getEvaluationTemplateFile());
			// Double quotes are backslash-escaped so the template can be wrapped in quotes as one
			// string payload: a"b becomes a\"b and is sent as "a\"b". stringHash is only logged.
			String goodTpl = tpl.replaceAll("\"", "\\\\\"");
			sendEvent(WebApp_Eval.TRANSLATED_TEMPLATE, "\"" + goodTpl + "\"");
		} catch (Exception e) {
			Log.e("PrestoTag.CL", "could not send template", e);
		}
	}

	// for synchronicity
	@JavascriptInterface
	public String getTranslatedTemplateDirect(String stringHash) {
		Log.d("PrestoTag.Insta", "direct tpl fetch (" + stringHash + ")");
		try {
			// Unlike the event version, the template is returned unescaped because it is not
			// embedded in another string.
			return FileUtils.getTextFileContents(evaluationStatus.getEvaluationTemplateFile());
		} catch (Exception e) {
			Log.e("PrestoTag.CL", "could not send template", e);
			return null;
		}
	}

	// fetches an ID set and sends its JSON to the web app
	@JavascriptInterface
	public void fetchIDSetForLater(String idExpression) {
		// Unlike WebApp_Utils, which only signals completion, this sends the fetched JSON itself
		// as the IDSET_JSON payload.
		IDSetPath.fetchForLater(context, idExpression, new IDSetPath.IDSetLoadedCallback() {
			@Override
			public void exec(final String jsonBlob) {
				sendEvent(WebApp_Eval.IDSET_JSON, jsonBlob);
			}
		});
	}

	// for synchronicity
	@JavascriptInterface
	public String getParentLinkIDDirect() {
		Log.d("PrestoTag.Insta", "parent link requested; " + evaluationStatus.getParentLinkId());
		return evaluationStatus.getParentLinkId();
	}

	// for synchronicity
	@JavascriptInterface
	public String getPrepopQuestionsDirect() {
		Log.d("PrestoTag.Insta", "prepop questions requested; " + evaluationStatus.getPrepopQuestions());
		return evaluationStatus.getPrepopQuestions();
	}

	@JavascriptInterface
	public void restartLast() {
		Log.d("PrestoTag.CL", "restartLast requested");
		sendLocalEvent(WebApp_Eval.RESTART_LAST);
	}

	@JavascriptInterface
	public void serverSyncComplete() {
		Log.d("PrestoTag.CL", "Web app says it's done syncing");
	}

	@JavascriptInterface
	public void updateStatus(String statusFromServer) {
		try {
            // The server JSON is applied to the matching record or a new one, which is then either
            // removed or stored depending on its status.
            EvaluationStatus evalStatus = EvaluationStatusFactory.loadThenApplyJSON(context, statusFromServer);

            // A synced or deleted record is removed locally and the current cache ID forgotten,
            // since there is nothing left to resume.
            if (evalStatus.get("status").equals("synced") || evalStatus.get("status").equals("deleted")) {
                Log.d("PrestoTag.Insta", "deleting local eval status record " + evalStatus.get("cache_id"));
                evalStatus.delete();
                EvaluationStatusFactory.setCurrentCacheID(context, null);

                // also delete any other record with the same evaluation id
                if (!"".equals(evalStatus.get("evaluation_id"))) {
                    try {
                        EvaluationStatus evalStatusByID = EvaluationStatusFactory.loadByEvaluationID(context, evalStatus.get("evaluation_id"));
                        Log.d("PrestoTag.Insta", "found another record by eval id too!");
                        evalStatusByID.delete();
                    } catch (RecordNotFoundException e) {}
                }
            } else {
                Log.d("PrestoTag.Insta", "storing eval status; cache id: " + evalStatus.get("cache_id") + ", eval id? " + evalStatus.get("evaluation_id"));
                // A newly created record becomes the current one before it is stored.
                if (evalStatus.isNew())
                    EvaluationStatusFactory.setCurrentCacheID(context, evalStatus.get("cache_id"));
                evalStatus.store();
            }
		} catch (Exception e) {
			Log.e("PrestoTag.Insta", "could not load/create evalstatus record", e);
		}
	}

    private String latestCacheID;

    /**
     * Also makes the ID the current cache ID in the factory, independent of the one-shot value
     * kept here.
     */
    public void setLatestCacheID(String evaluationStatusID) {
        latestCacheID = evaluationStatusID;
        EvaluationStatusFactory.setCurrentCacheID(context, latestCacheID);
    }

    @JavascriptInterface
    public String getLatestCacheID() {
        Log.d("PrestoTag.Insta", "getLatestCacheID: '" + latestCacheID + "'");
        // Read-once handoff: the first call after setLatestCacheID gets the ID and later calls get
        // null.
        String cacheID = latestCacheID;
        latestCacheID = null;
        return cacheID;
    }

    private void dumpTable() {
        DBHelper dbh = new DBHelper(context);
        SQLiteDatabase db = dbh.getReadableDatabase();
        Log.d("PrestoTag.Insta", "Dumping cache id, eval id, survey/target/run id, idset id, expires");
        Cursor c = db.rawQuery("select _id, evaluation_id, survey_target_run_id, idset_id, expires from evaluations order by created", new String[]{});
        while (c.moveToNext()) {
            Log.d("PrestoTag.Insta", c.getString(0) + ", " + c.getString(1) + ", " + c.getString(2) + ", " + c.getString(3) + ", " + c.getString(4));
        }
        db.close();
    }

}
