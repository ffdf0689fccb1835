package com.bravivik.presto.insta;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bravivik.presto.pcl.FileUtils;
import com.bravivik.presto.pcl.Model;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.RecordNotFoundException;
import com.bravivik.presto.pcl.ScaffoldManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a single IDSet fetched for the purposes of bulk offline/embedded functionality.
 * 
 * Really, all this class needs to do is store the URL path versus IDSet ID mappings,
 * since the data for each IDSet is in files that are accessed via other classes.
 */
public class IDSetPath extends Model {
	public static String TABLE = "idset_paths";

	public IDSetPath(Context context) {
		super(context);
		tableName = TABLE;
		idField = "_id";
	}

	public static File getIDSetFile(Context context, String idsetID) {
		return new File(PrestoConstants.getWebFileBasePath(context) + "/idsets/" + idsetID); 
	}
	
	/**
	 * Load the local IDSetPath record for a specific URL path.
	 * 
	 * @param context App or activity context.
	 * @param incomingEvaluationID URL path of the evaluation.
	 * @return The matching IDSetPath.
	 * @throws RecordNotFoundException If there is no record for the specified path.
	 */
	public static IDSetPath loadByPath(Context context, String incomingEvaluationID) throws RecordNotFoundException {
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		if (incomingEvaluationID == null || incomingEvaluationID.length() == 0) {
			Log.d("PrestoTag.Insta", "Emtpy id passed to loadByPath!");
			throw new RecordNotFoundException();
		}
		
		// also match the path stored without its preceding slash
		String checkAltURL = "";
		String[] queryArgs = new String[] { incomingEvaluationID };
		// A path with a leading slash also matches a row stored without it; a path stored with a
		// slash is not found from a slashless query.
		if (incomingEvaluationID.substring(0, 1).equals("/")) {
			checkAltURL = " or url_path = ?";
			queryArgs = new String[] { incomingEvaluationID, incomingEvaluationID.substring(1) };
		}
		
		Cursor cursor = db.rawQuery("select * from " + TABLE + " where url_path = ? " + checkAltURL, 
				queryArgs);
		
		// No match throws, so callers that want create-or-update catch it and build a new record.
		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();
			throw new RecordNotFoundException();
		}
		
		// With several matching rows only the first returned is used.
		cursor.moveToNext();
		
		IDSetPath idSetPath = new IDSetPath(context);
		idSetPath.reloadFromCursor(cursor);
		
		cursor.close();
		db.close();
		
		return idSetPath;
	}
	
	/**
	 * Process an incoming JSONArray of eval ids + updated timestamps, populating in an
	 * 'offline' key to indicate evaluations that have the same updated as local copy, which
	 * can be used by client to make decisions about how to proceed.
	 * 
	 * @param context
	 * @param incomingJSON
	 * @return
	 */
	public static String updateOfflineEvalStatus(Context context, String incomingJSON) {
		JSONArray ids;
		
		// First verify it's a valid json array
		try {
			ids = new JSONArray(incomingJSON);
		} catch (Exception e) {
			Log.e("PrestoTag.Insta", "invalid eval id json array", e);
			// Input that is not a JSON array is handed back unchanged.
			return incomingJSON;
		}
		
		// Get list of eval ids that do need a server call
		ArrayList<String> idsNeedingUpdate = getUpdateRequiredList(context, ids);
		
		// Set offline bool for evals needing an update
		for (int i = 0; i < ids.length(); i++) {
			try {
				JSONObject eval = ids.getJSONObject(i);
				// An eval is marked offline only when its id is not in the update list; an entry
				// without "id" keeps no flag.
				eval.put("offline", ! idsNeedingUpdate.contains(eval.getString("id")));
			} catch (Exception e) {
				Log.e("PrestoTag.Insta", "could not check eval status", e);
			}
		}
		
		return ids.toString();
	}

	/**
	 * Get the list of evals for which we need to fetch from the Presto servers.
	 * 
	 * @param context
	 * @param ids
	 * @return
	 */
	public static ArrayList<String> getUpdateRequiredList(Context context, JSONArray ids) {
		String updated = null; 
		ArrayList<String> idsNeedingUpdate = new ArrayList<String>();

		for (int i = 0; i < ids.length(); i++) {
			updated = null;
			String evalID = null;
			
			try {
				JSONObject eval = ids.getJSONObject(i);
				
				evalID = eval.getString("id");
				String incomingUpdated = eval.getString("updated");
				File cachedEvaluationData = EvaluationStatus.getEvaluationDataFile(context, evalID);
				
				// A missing local data file or a blank incoming time always means a fetch.
				if (cachedEvaluationData.exists() == false || incomingUpdated == null || incomingUpdated.equals("")) {
					idsNeedingUpdate.add(evalID);	
				} else {
					// Check cached eval data; if the incoming updated time is newer, add this eval to idsNeedingUpdate
					JSONObject cachedEvalJSON = new JSONObject(FileUtils.getTextFileContents(cachedEvaluationData));
					updated = cachedEvalJSON.getString("updated");
					// Equal strings skip parsing; otherwise only a strictly newer incoming time
					// queues a fetch, so an older server copy keeps the local data.
					if (updated.equals(incomingUpdated) == false) {
						// The pattern expects times like "2020-01-02 03:04:05Z" with an ISO zone;
						// a time in another form throws and the catch below queues a fetch.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
						Date updatedDate = sdf.parse(updated);
						Date incomingDate = sdf.parse(incomingUpdated);
						
						if (incomingDate.getTime() > updatedDate.getTime()) {
							idsNeedingUpdate.add(evalID);
						}
					}
				}
 			} catch (Exception e) {
 				Log.d("PrestoTag.Insta", "could not check local eval data file, so will fetch it. (updated: " + updated + ")");
 				if (evalID != null) {
 					idsNeedingUpdate.add(evalID);
 				}
 			}
		}
		
		return idsNeedingUpdate;		
	}
	
	/**
	 * This holds the (json encoded) list of bulk eval ids being fetched with the current call; any
	 * future calls will be ignored if they reference the same list of ids.
	 */
	private static String currentBulkFetch = null;
	
	private static int progressTotal;
	private static double progressCounter;
	private static AtomicInteger threadCount;
	private static IDSetProgressCallback progressCallback;
	private static IDSetLoadedCallback completedCallback;
	
	/**
	 * Fetch and process a list of evaluation ids.
	 * 
	 * @param context - may be app context (embedded?) or activity.
	 * @param incomingJSON - json encoded list of evaluation ids.
	 */
	public static void bulkFetch(Context context, String incomingJSON, IDSetProgressCallback progressCallback, IDSetLoadedCallback loadedCallback) {
		JSONArray ids;
		
		// First verify it's a valid json array
		try {
			ids = new JSONArray(incomingJSON);
		} catch (Exception e) {
			Log.e("PrestoTag.Insta", "invalid eval id json array", e);
			loadedCallback.exec("");
			return;
		}

		// Only a byte-identical JSON string counts as a duplicate; the same ids in a different
		// order or spacing start a second fetch.
		if (currentBulkFetch != null && currentBulkFetch.equals(incomingJSON)) {
			Log.d("PrestoTag.Insta", "bulkFetch called while identical request already in progress");
			loadedCallback.exec("");
			return;
		}
		
		// These statics are shared by all fetch threads, so a second, different bulkFetch replaces
		// the callbacks and resets the counters of one still running.
		currentBulkFetch = incomingJSON;
		IDSetPath.progressCallback = progressCallback;
		IDSetPath.completedCallback = loadedCallback;
		
		// setup progress counters
		progressCounter = 0;
		threadCount = new AtomicInteger(0);
		
		ArrayList<String> idsNeedingUpdate = getUpdateRequiredList(context, ids);
		
		// With nothing to fetch, no thread is started, so the in-progress marker is cleared and
		// the caller is told right away.
		if (idsNeedingUpdate.isEmpty()) {
			Log.d("PrestoTag.Insta", "nothing updated to bulk fetch");
			currentBulkFetch = null;
			IDSetPath.progressCallback = null;
			progressTotal = 0;
			loadedCallback.exec("");
			return;
		}		
		
		// Each id is budgeted three units, and one extra covers the initial nudge below; 4 ids
		// give a total of 13.
		progressTotal = (idsNeedingUpdate.size() * 3) + 1;
		
		// Increment progress a little bit at start so user knows something's happening
		incrementProgress(1);
		
		// Request all ids in a single call; any remaining ids reported by the server are fetched afterwards
		fetchAndProcessEvalList(context, "evaluation_id,in," + TextUtils.join(",", idsNeedingUpdate));
	}
	
	/**
	 * Run the update process (get contents and increment)
	 * 
	 * @param amountToAdd - how much progress to increment (might be 1 for a full item)
	 */
	// synchronized: the fetch threads of a bulk fetch report progress at the same time
	private static synchronized void incrementProgress(double amountToAdd) {
		// Progress before bulkFetch has set a total, or after a total of zero, is dropped rather
		// than reported.
		if (progressTotal == 0) {
			Log.d("PrestoTag.Insta", "uhh, no total progress amount?");
			return;
		}
		if (progressCallback == null) {
			Log.d("PrestoTag.Insta", "no progressCallback available");
			return;
		}
		
		progressCounter = progressCounter + amountToAdd;
		Log.d("PrestoTag.Insta", "sending progress; " + progressCounter + " of " + progressTotal);
		// Both numbers are sent as JSON strings, not numbers, and the counter is a double, so it
		// can read like "2.5".
		progressCallback.exec("{ \"progress_value\": \"" + progressCounter + "\", \"progress_max\": \"" + progressTotal + "\" }");
	}
	
	
	/**
	 * Fetch the bulk idset file for the given filter on a background thread and process it;
	 * the completed callback fires once all running fetch threads have finished.
	 * 
	 * @param context - The context object needed by Android OS to do its thing
	 * @param evalIdList - filter listing the eval ids to fetch
	 */
	private static void fetchAndProcessEvalList(final Context context, final String evalIdList) {
		// The count goes up on the calling thread before the worker starts, so a parent thread
		// that spawns a child here cannot see zero first.
		threadCount.incrementAndGet();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				File idsetJSON = null;
				try {
					// idsetJSON contains only idsets
					idsetJSON = File.createTempFile("bulkevalconfig", ".json", PrestoConstants.getCacheDir(context));
					
					NetUtils.getFromServerIntoFile(PrestoConstants.PrestoSurveyInfoListPath + "/flatten/1/time_limit/3?filterby=" + evalIdList, context, idsetJSON);
					Log.d("PrestoTag.Insta", "new eval bulk file received; processing...");
					
					processBulkIDSetFile(context, idsetJSON, evalIdList);
					
					idsetJSON.delete();
				} catch (Exception e) {
					Log.e("PrestoTag.Insta", "could not fetchAndProcess!", e);
					if (idsetJSON != null) {
						idsetJSON.delete();
					}
				}
					
				// final callback must not execute until threadCount is back to zero (because the
				// list of evals being processed here may have been only the first step of longer
				// process, and since execution from here will lead immediately back to the
				// waiting embedding activity to finish up loading, we can't do lazy-loading
				// afterward here)
				if (threadCount.decrementAndGet() == 0) {
					Log.d("PrestoTag.Insta", "bulk fetch complete!");
					currentBulkFetch = null;
					progressCallback = null;
					progressTotal = 0;
					completedCallback.exec("");
				}
			}
		}).start();
	}
	
	/**
	 * Process list of remaining eval ids by firing a new server call; since this is 
	 * fired from inside a fetchAndProcess thread, we don't need to detect completion,
	 *  that will happen from inside that thread...but it does have to increment the
	 *   thread counter here. 
	 * 
	 * @param context - Android context object needed to fire any Android APIs
	 * @param evalIdList - string, comma-delimited list of eval ids to process
	 */
	private static void processRemainingList(Context context, String evalIdList) throws Exception {
		fetchAndProcessEvalList(context, evalIdList);
	}
	
	/**
	 * Process a single file containing a list of idsets, saving the config
	 * of each one so that it can then be accessed when requested by
	 * webviews in the embedding activity or host app.
	 * 
	 * @param context - The calling Activity or Application context object.
	 * @param idsetJSON - File containing the JSON document with the list of idsets.
	 * @param evalIdList - The filter that was requested for this file.
	 */
	private static void processBulkIDSetFile(Context context, File idsetJSON, String evalIdList) throws Exception {
		JSONObject idsetBulkJSON = new JSONObject(FileUtils.getTextFileContents(idsetJSON));

		// The filter has the form "evaluation_id,in,<id>,<id>,...", so the two leading tokens are
		// not ids; "evaluation_id,in,7,9,12" gives 3.
		final int configsRequested = evalIdList.split(",").length - 2;
		
		if (idsetBulkJSON.getJSONObject("idsets").has("remaining")) {
			String remaining = idsetBulkJSON.getJSONObject("idsets").getString("remaining");
			// The "remaining" value uses the same "evaluation_id,in,..." filter form, hence the
			// same minus two.
			final int remainingCount = remaining.split(",").length - 2;
			
			
			Log.d("PrestoTag.Insta", "remaining: (" + remainingCount + ") " + remaining);
			// Progress is credited here for ids the server dropped from this response; each id
			// returned is credited later by the per-idset increment below, and the remaining ids
			// are credited when their own fetch returns.
			incrementProgress(configsRequested - remainingCount);
			
			// This starts the follow-up fetch before this thread decrements threadCount, so the
			// count cannot reach zero and fire the completed callback while the remaining ids are
			// still pending.
			processRemainingList(context, remaining);
		} else {
			// no remaining list? "remove" all from progress bar straight away
			incrementProgress(configsRequested);
		}
		
		JSONArray idsetList = idsetBulkJSON.getJSONObject("idsets").getJSONArray("idset");
		for (int i = 0; i < idsetList.length(); i++) {
			JSONObject idsetConfigJSON = idsetList.getJSONObject(i);
			
			// Write to temp file the data for this single idset.
			File tmpIDSetConfig = File.createTempFile("evalconfig", ".json", PrestoConstants.getCacheDir(context));
			JSONObject fullIDSetJSON = new JSONObject();
			fullIDSetJSON.put("idset", idsetConfigJSON);
			FileUtils.putTextFileContents(tmpIDSetConfig, fullIDSetJSON.toString());
			
			// Now attempt to cache any assets referenced in evaluation json
			String fullEvalPath = "/evaluation_id/" + idsetConfigJSON.getString("existing_evaluation_id");
			EvaluationStatus evalStatus = EvaluationStatusFactory.loadByURL(context, fullEvalPath);
			evalStatus.processConfigAndFetchTemplateIfNeeded(tmpIDSetConfig, idsetConfigJSON.getString("existing_evaluation_id"), null);

			// Store the url path against the idset id, helps when user comes to open the eval from a link.
			if (evalStatus.get("idset_id") != null) {
				Log.d("PrestoTag.Insta", "attempting to store idset/urlpath in db...");
				loadOrCreateIDSetPath(context, fullEvalPath, evalStatus.get("idset_id"));	
				
				if (evalStatus.isEvalWithoutLocalRecord()) {
					evalStatus.createLocalRecordIfNeeded();
				}
			}
			
			incrementProgress(1);
		}
	}
	
	public interface IDSetLoadedCallback {
		void exec(String result);
	}
	public interface IDSetProgressCallback {
		void exec(String result);
	}
	/**
	 * Fetch an idset if not in place and pass its config json to the callback; when
	 * offline, the locally stored idset file is returned instead.
	 * 
	 * @param context
	 * @param evalID
	 * @param callback
	 */
	public static void fetchForLater(final Context context, final String evalID, IDSetLoadedCallback callback) {		
		Log.d("PrestoTag.Insta", "idset requested: " + evalID);
		IDSetPath cachedEvalInfo = null;
		
		try {
			cachedEvalInfo = loadByPath(context, evalID);
			
			// If presto is NOT currently available, this is offline mode and we 
			// can just return what we have here...
			if (NetUtils.isPrestoAvailable(context) == false && cachedEvalInfo != null) {
				File tmpIDSetConfig = IDSetPath.getIDSetFile(context, cachedEvalInfo.get("idset_id"));
				String evalJSON = FileUtils.getTextFileContents(tmpIDSetConfig);
				callback.exec(evalJSON);
				return;
			}
		} catch (Exception e) {}
		
		new Thread() {
			@Override
			public void run() {
				try {
					Log.d("PrestoTag.Insta", "fetching idset for later use; " + evalID);
					EvaluationStatus evalStatus = EvaluationStatusFactory.loadByURL(context, evalID);

					evalStatus.fetchConfigAndTemplateIfNeeded();

					// Store the url path against the idset id, helps when user comes to open the eval from a link.
					if (evalStatus.get("idset_id") != null) {
						Log.d("PrestoTag.Insta", "attempting to store idset/urlpath in db...");
						loadOrCreateIDSetPath(context, evalID, evalStatus.get("idset_id"));	

						if (evalStatus.isEvalWithoutLocalRecord()) {
							evalStatus.createLocalRecordIfNeeded();
						}
					}
					
					// The callback runs on the worker thread and is not called at all when the
					// fetch fails.
					callback.exec(evalStatus.getEvaluationConfigJSON(true).toString());
				} catch (Exception e) {
					Log.e("PrestoTag.Insta", "Child idset requested but failed", e);
				}
			}
		}.start();
	}

	
	/**
	 * Load an idset path, or start a new one.
	 * 
	 * @param context
	 * @param evalID
	 * @param idsetId
	 */
	public static void loadOrCreateIDSetPath(Context context, String evalID, String idsetId) throws Exception {
		IDSetPath idsetpath = null;
		
		try {
			idsetpath = loadByPath(context, evalID);
		} catch (Exception e) {}
		
		// The url_path is set only on a new record; an existing record keeps its stored path and
		// just gets the new idset id.
		if (idsetpath == null) {
			idsetpath = new IDSetPath(context);
			idsetpath.set("url_path", evalID);
		}
		
		idsetpath.set("idset_id", idsetId);
		
		Log.d("PrestoTag.Insta", "storing idsetpath for " + evalID + " + " + idsetId);
		idsetpath.store();
	}
	
	/**
	 * Takes server config data, pulls any existing eval record out and
	 * stores it directly as a data file, so when a page requests eval
	 * data via ajax, it does not need to create empty one again, and
	 * then queue an immediate push of data that doesn't need pushing.
	 * 
	 * @param file
	 */
	public static void processAndRemoveExistingEval(Context context, File file) throws Exception {
		JSONObject rootJSON = new JSONObject(FileUtils.getTextFileContents(file));
		
		processExistingEval(context, rootJSON.getJSONObject("idset"));
		
		Log.d("PrestoTag.Insta", "storing updated config w/o existing eval data");
		FileUtils.putTextFileContents(file, rootJSON.toString());
	}
	

	private static void processExistingEval(Context context, JSONObject idset) throws Exception {
		if (idset.has("existing_evaluation_id") == false) {
			return;
		}
		
		String evaluationID = idset.getString("existing_evaluation_id");
		String evalJSON = idset.getString("eval_json");
		
		File evaluationDataFile = EvaluationStatus.getEvaluationDataFile(context, evaluationID);
		if (evaluationDataFile.exists() == false) {
			evaluationDataFile.getParentFile().mkdirs();
		}
		// The existing eval data is written as the local data file so a later page request finds
		// it and does not start an empty eval.
		FileUtils.putTextFileContents(evaluationDataFile, evalJSON);
		
		idset.remove("existing_evaluation_id");
		idset.remove("eval_json");
		// A "new_eval_json" value takes the place of the removed eval_json; without one the idset
		// has no eval_json left.
		if (idset.has("new_eval_json")) {
			idset.put("eval_json", idset.get("new_eval_json"));
			idset.remove("new_eval_json");			
		}
	}
	
	/**
	 * Process the inline css and store back into the survey json.
	 * 
	 * @param context
	 * @param file
	 * @throws Exception
	 */
	public static void processSurveyCSS(Context context, File file) throws Exception {
		JSONObject rootJSON = new JSONObject(FileUtils.getTextFileContents(file));
		
		processSurveyCSS(context, rootJSON.getJSONObject("idset"));
		
		FileUtils.putTextFileContents(file, rootJSON.toString());
	}

	/**
	 * If available, processes the inline css for the survey used on this page.
	 * 
	 * @param context
	 * @param idset - represents the current root idset represented by the evaluation.
	 */
	public static void processSurveyCSS(Context context, JSONObject idset) throws Exception {
		if (idset.has("survey_json") == false) {
			return;
		}
		
		JSONObject surveyJSON = new JSONObject(idset.getString("survey_json"));
		// An empty custom_css is left as is, so no CSS file is processed for it.
		if (surveyJSON.has("custom_css") && surveyJSON.getString("custom_css").equals("") == false) {
			String inlineCSSPath = "/css.php";
			surveyJSON.put("custom_css", ScaffoldManager.processCSSFile(context, inlineCSSPath, surveyJSON.getString("custom_css")));
			idset.put("survey_json", surveyJSON.toString());
		}
	}
	
	/**
	 * Process the targets for the given idset json file; note that there is a bit of 
	 * code duplication there, since this is also used when processing a child idset
	 * directly.
	 * 
	 * @param context
	 * @param file
	 * @throws Exception
	 */
	public static void processTargets(Context context, File file) throws Exception {
		JSONObject idsetJSON = new JSONObject(FileUtils.getTextFileContents(file));
		
		processTargets(context, idsetJSON.getJSONObject("idset"));
		
		FileUtils.putTextFileContents(file, idsetJSON.toString());
	}
	
	/**
	 * Loop through idset targets and process any media file paths needed.
	 * 
	 * @param idset - The Presto idset document to search for targets.
	 */
	public static void processTargets(Context context, JSONObject idset) throws Exception {
		if (idset.has("targets_json") == false) {
			return;
		}
		
		JSONArray targets = new JSONArray(idset.getString("targets_json"));
		
		for (int i = 0; i < targets.length(); i++) {
			JSONObject target = targets.getJSONObject(i);
			
			// Targets that already have media_file_url are skipped, so running this again does not
			// fetch media again.
			if (target.has("media_file_id") && 
					target.getString("media_file_id").equals("") == false && 
					target.has("media_file_url") == false) {
				
				String targetMediaURL = "https://cdn.media-host.example/" + target.getString("media_file_id");
				File targetMedia = ScaffoldManager.fetchURLIntoLocalFile(context, targetMediaURL, true);
				Uri outboundURL;
				
				if (targetMedia != null && targetMedia.exists() && targetMedia.canRead()) {
					String authority = "com.bravivik.presto.insta.presto.provider";
					try {
						outboundURL = GenericFileProvider.getUriForFile(context, authority, targetMedia);
						Log.d("PrestoTag.Insta", "Storing target media; " + targetMediaURL + " > " + outboundURL);
						target.put("media_file_url", outboundURL);
					} catch (IllegalArgumentException e) {
						Log.e("PrestoTag.Insta", "Could not get public file uri", e);
					}
				} else {
					Log.d("PrestoTag.Insta", "local file not exist or not readable??");
				}
			}
		}
		
		idset.put("targets_json", targets.toString());
	}
	
	/**
	 * Process the list of child idsets for this idset, saving a single config file for
	 * each one, so that it can be loaded separately later on, and remove the children from
	 * the original idset.
	 * 
	 * @param context
	 * @param file
	 */
	public static void processAndRemoveChildEvals(Context context, File file) throws Exception {
		JSONObject rootJSON = new JSONObject(FileUtils.getTextFileContents(file));
		JSONObject idset = rootJSON.getJSONObject("idset");

		if (idset.has("child_idsets") == false) {
			// An idset with no children still takes one progress unit, matching the unit the
			// children would have shared.
			if (progressCallback != null) { incrementProgress(1.0); }
			return;
		}
		
		JSONArray childIdsets = idset.getJSONArray("child_idsets");
		JSONArray childIdsetSurveys = idset.getJSONArray("child_idset_surveys");
		
		// first loop through surveys to link CSS back to the surveys themselves
		for (int i = 0; i < childIdsetSurveys.length(); i++) {
			processSurveyCSS(context, childIdsetSurveys.getJSONObject(i));
		}
		
		// One progress unit is split across the children and sent in steps above 0.1, so 4
		// children send 0.25 each time; 20 children send in steps of about 0.15, and any leftover
		// below 0.1 is never sent.
		double missedProgressAmount = 1.0 / (double)childIdsets.length();
		double missedProgress = 0.0;
		
		// next go loop through child script definitions to collect the relevant info into a single
		// idset json block for a non-reliant config file, then save it to config file, so that it
		// can be served into a cached eval site
		for (int i = 0; i < childIdsets.length(); i++) {
			JSONObject childIdset = childIdsets.getJSONObject(i);
			String childIDSetSurveyID = childIdset.getString("survey_id");
			for (int j = 0; j < childIdsetSurveys.length(); j++) {
				JSONObject childIdsetSurvey = childIdsetSurveys.getJSONObject(j);
				// Each child takes the first survey whose id matches; a child without a match is
				// not saved but is still removed below.
				if (childIdsetSurvey.getString("child_idset_survey_id").equals(childIDSetSurveyID)) {
					childIdset.put("survey_json", childIdsetSurvey.getString("survey_json"));
					childIdset.put("new_eval_json", childIdsetSurvey.getString("new_eval_json"));
					
					IDSetPath.processExistingEval(context, childIdset);
					IDSetPath.processTargets(context, childIdset);
					
					String parentIDSetID = childIdset.getString("idset_id");
					String childIDSetID = childIdset.getString("child_idset_id");
					
					// Write to temp file the data for this single idset.
					File tmpIDSetConfig = File.createTempFile("evalconfig", ".json", PrestoConstants.getCacheDir(context));
					JSONObject fullIDSetJSON = new JSONObject();
					fullIDSetJSON.put("idset", childIdset);
					FileUtils.putTextFileContents(tmpIDSetConfig, fullIDSetJSON.toString());
					
					EvaluationStatus.storeEvaluationConfigFile(context, parentIDSetID, tmpIDSetConfig, getIDSetFile(context, parentIDSetID), childIDSetID);
					
					loadOrCreateIDSetPath(context, childIDSetID, parentIDSetID);
					
					EvaluationStatus evalStatus = EvaluationStatusFactory.loadByURL(context, childIDSetID);
					
					if (evalStatus.isEvalWithoutLocalRecord()) {
						// A child with no idset_id of its own takes the parent's before its local
						// record is made.
						if (evalStatus.get("idset_id") == null) {
							evalStatus.set("idset_id", parentIDSetID);
						}
						
						Log.d("PrestoTag.Insta", "creating local eval record for " + childIDSetID);
						evalStatus.createLocalRecordIfNeeded();
					}
					

					if (progressCallback != null) {
						missedProgress = missedProgress + missedProgressAmount;
						if (missedProgress > 0.1) {
							incrementProgress(missedProgress);
							missedProgress = 0.0;
						}
					}
	
					break;
				}
			}
			// continue processing the rest, gotta remove all children, since we're actually saving a new instance of this element
			// for each child, otherwise it would have this whole block of child data in here...
		}
		
		// Children are removed only after all are saved, so the parent config on disk no longer
		// has the child data.
		idset.remove("child_idsets");
		idset.remove("child_idset_surveys");
		FileUtils.putTextFileContents(file, rootJSON.toString());
	}
}
