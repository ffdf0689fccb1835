package com.bravivik.presto.insta;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.bravivik.presto.pcl.CacheMarker;
import com.bravivik.presto.pcl.FileUtils;
import com.bravivik.presto.pcl.Model;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.RecordNotFoundException;

import java.io.File;

import org.json.JSONObject;

public class EvaluationStatus extends Model {
	
	private String loadedByField;
	private String loadedById;
	private String parentLinkId;
	private boolean forceSync = false;
	private Double routeOrder;
	private boolean routeOrderLoaded = false;
	private String prepopQuestions;
	
	public EvaluationStatus(Context context) {
        super(context);
        this.tableName = DBHelper.EVALUATIONS_TABLE;
        this.idField = "cache_id";
    }

	public EvaluationStatus(Context context, String loadedByField, String loadedById) {
		this(context);
		this.loadedByField = loadedByField;
		this.loadedById = loadedById;
	}

	public EvaluationStatus(Context context, String loadedByField) {
		this(context);
		this.loadedByField = loadedByField;
	}

	/**
	 * Return true if a evaluation_id is being retrieved, but we have no local record of evaluation with that id.
	 *
	 * Otherwise, false.
	 */
	public boolean isEvalWithoutLocalRecord() {
		if (!loadedByField.equals("evaluation_id")) {
			return false;
		} else if (loadedById == null || loadedById.equals("") || get("evaluation_id") != null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * If we are loading a eval by id, and there isn't already a local record for it, create one.
	 *
	 * This will be an incomplete record.
	 */
	public void createLocalRecordIfNeeded() {
		if (!isEvalWithoutLocalRecord()) {
			return;
		}
		try {
			JSONObject idset = getEvaluationConfigJSON(false);
			if (!idset.getString("existing_evaluation_id").equals(loadedById)) {
				return;
			}
			Log.d(BuildConfig.TAG, "creating local eval record for " + loadedById);
			set("evaluation_id", loadedById);
			set("status", "incomplete");
			set("idset_id", idset.getString("idset_id"));
			JSONObject evalJson = new JSONObject(idset.getString("eval_json"));
			set("is_child", evalJson.getString("is_child"));
			set("expires", evalJson.getString("expires"));
			String cacheID = EvaluationStatusFactory.getNewCacheID();
			set("cache_id", cacheID);
			store();

		} catch (Exception e) {
			Log.e(BuildConfig.TAG, "could not get what we needed from config json", e);
		}
	}

	/**
	 * fetch the evaluation config (template locale etc) and evaluation
	 * template (html) from the web server, if it hasn't been fetched recently.
	 * 
	 * @throws Exception
	 */
	public void fetchConfigAndTemplateIfNeeded() throws Exception {
		if (loadedById == null || loadedById.equals("")) {
			throw new Exception("Not going to try to fetch config without an id.");
		}
		
		String cacheUniqueID = this.loadedByField + "/" + this.loadedById;
		
		Log.d(BuildConfig.TAG, "Cache checking " + cacheUniqueID);
		
		if (CacheMarker.happenedRecently(context, cacheUniqueID,
				600000L)) {
			if (!getForceSync()) {
				Log.d(BuildConfig.TAG, "Cache says config loaded recently; skipping.");
				return;
			} else {
				Log.d(BuildConfig.TAG, "would have skipped based on cache, but force sync requested.");
			}
		}
		
		String idPart = this.loadedById;
		String forceSlash = "";
		String fieldPart = "";
		if (!idPart.substring(0,1).equals("/")) forceSlash = "/";
		if (this.loadedByField.equals("evaluation_id")) fieldPart = "/evaluation_id";
		// if loaded by cache id, we need to find idset_id 
		if (this.loadedByField.equals("")) {
			idPart = get("idset_id");
			fieldPart = "";
			forceSlash = "/";
		}
		String fetchURLPath = fieldPart + forceSlash + idPart;
		Log.d(BuildConfig.TAG, "attempting to fetch idset \"" + fetchURLPath + "\" from server...");
		// download the evaluation configuration file to a temp file
		File tmpFile = fetchConfigFromServer(fetchURLPath);
		// process the config JSON, move the config file into place,
		// then load and store template file.
		processConfigAndFetchTemplateIfNeeded(tmpFile, idPart, cacheUniqueID);
	}

	/**
	 * Fetches the evaluation config json file from the server. It will be a
	 * temporary file, so after parsing and storing data from its contents, the
	 * calling scope should move it to a more permanent location.
	 * 
	 * @return the tmp file.
	 * @throws Exception
	 */
	public File fetchConfigFromServer(String pathFragment) throws Exception {
		
		File tmpFile = File.createTempFile("evalconfig", ".json",
				PrestoConstants.getCacheDir(context));

        String url = PrestoConstants.PrestoSurveyInfoPath + pathFragment + "/flatten/1";

        NetUtils.getFromServerIntoFile(url, context, tmpFile);

		return tmpFile;
	}

	/**
	 * Parses an evaluation configuration file for information pertinent to
	 * fetching, and stores this information in the local database model
	 * object(s).
	 */
	public void processConfigAndFetchTemplateIfNeeded(File tmpCfgFile, String urlPath, String cacheUniqueID)
			throws Exception {

		try {

            JSONObject idset = new JSONObject(FileUtils.getTextFileContents(tmpCfgFile));
            idset = idset.getJSONObject("idset");

			String idSetID = idset.getString("idset_id");
			Log.d(BuildConfig.TAG, "...and it contains idset_id " + idSetID);

            // existing evaluation associated with this idset, should it exist
            if (idset.has("existing_evaluation_id")) {
                IDSetPath.processAndRemoveExistingEval(context, tmpCfgFile);

            }
            IDSetPath.processAndRemoveChildEvals(context, tmpCfgFile);
            IDSetPath.processTargets(context, tmpCfgFile);
            IDSetPath.processSurveyCSS(context, tmpCfgFile);

			// store the new config file for future reference
			Log.d(BuildConfig.TAG, "going to store idset \"" + urlPath + "\"");
			_storeEvaluationConfigFile(idSetID, tmpCfgFile, urlPath);
			
			if (cacheUniqueID != null) {
				Log.d(BuildConfig.TAG, "Cache marking " + cacheUniqueID);
				CacheMarker.justHappened(context, cacheUniqueID);
			}

            String locale = idset.getString("") ;
			
			String cacheKey = "" + locale;
			if (CacheMarker.happenedRecently(context, cacheKey, 600000L) &&
					getEvaluationTemplateFile(locale).exists() ) {
				Log.d(BuildConfig.TAG, "tpl loaded recently; skipping.");
				return;
			} else if (CacheMarker.happenedRecently(context, cacheKey, 
					10000L) ) {
				Log.d(BuildConfig.TAG, "tpl loaded recently; skipping.");
				return;
			}

			CacheMarker.justHappened(context, cacheKey);
			
			File tmpTplFile = File.createTempFile("evaltemplate", ".html",
					PrestoConstants.getCacheDir(context));
			
			String url = PrestoConstants.PrestoEvalTemplatePath + "?locale="
				+ locale;
			
			Log.d(BuildConfig.TAG, "attempting to fetch " + locale + " eval template...");
			NetUtils.getFromServerIntoFile(url, context, tmpTplFile);
			storeEvaluationTemplateFile(locale, tmpTplFile);

		} catch (Exception e) {
			// if something goes awry during an attempt to fetch, we want
			// the cache id to be null.
			EvaluationStatusFactory.setCurrentCacheID(context, null);
			
			throw new RecordNotFoundException("could not fetch survey/target info", e);
		}

	}
	
	/**
	 * Attempts to open and parse a Presto evaluation configuration file.
	 * 
	 * @return JSONObject
	 * @throws Exception
	 */
    private JSONObject loadConfigJSONFromFile(File idsetJson) throws Exception {
        String jsonIn = FileUtils.getTextFileContents(idsetJson);
        JSONObject fullMessage = new JSONObject(jsonIn);
        JSONObject idset = fullMessage.getJSONObject("idset");

        return idset;
    }

	
	private void _storeEvaluationConfigFile(String idset, File tmpFile, String urlPath) throws Exception {
		Log.d(BuildConfig.TAG, "idset is " + idset);
		
		if (!currentData.containsKey("idset_id") || currentData.get("idset_id") == null) {
			currentData.put("idset_id", idset);
		}
		storeEvaluationConfigFile(context, idset, tmpFile, getEvaluationConfigFile(), urlPath);
	}

	public static void storeEvaluationConfigFile(Context context, String idset, File tmpFile,
                                                 File cfgFile, String urlPath) throws Exception {
		IDSetPath idSetRec;
		try {
			idSetRec = IDSetPath.loadByPath(context, urlPath);
		} catch (Exception e) {
			idSetRec = new IDSetPath(context);
			idSetRec.set("url_path", urlPath);
		}
		idSetRec.set("idset_id", idset);
		idSetRec.store();

		if (!cfgFile.exists()) {
			cfgFile.getParentFile().mkdirs();
		}
		if (!tmpFile.renameTo(cfgFile)) {
			throw new Exception("could not move config tmp file to " + cfgFile.getAbsolutePath());
		}
		Log.d(BuildConfig.TAG, "config tmp file moved to " + cfgFile.getAbsolutePath());
	}
	
	private void storeEvaluationTemplateFile(String locale, File tmpFile) throws Exception {
		Log.d(BuildConfig.TAG, "" + locale);
		currentData.put("" , locale);
		File tmpTplFile = getEvaluationTemplateFile();
		if (!tmpTplFile.exists()) {
			tmpTplFile.getParentFile().mkdirs();
		}
		if (!tmpFile.renameTo(tmpTplFile)) {
			throw new Exception("could not move tpl tmp file to " + tmpTplFile.getAbsolutePath());
		}
		Log.d(BuildConfig.TAG, "tpl tmp file moved to " + tmpTplFile.getAbsolutePath());
	}

	/**
	 * The locale is kept in memory under its own key, which is no column of the table.
	 */
	@Override
	protected ContentValues getDataForStore() {
		ContentValues cv = super.getDataForStore();
		cv.remove("");
		return cv;
	}
	

	/**
	 * Get path to local copy of Presto evaluation template for currently loaded
	 * survey/target run.
	 * 
	 * @return File The HTML file that we should use as a template.
     */
	public File getEvaluationTemplateFile() throws Exception {

		if (!currentData.containsKey("") || currentData.get("") == null) {
			JSONObject idset = loadConfigJSONFromFile(getEvaluationConfigFile());
			String locale = idset.getString("");
			currentData.put("", locale);
		}

		return getEvaluationTemplateFile(currentData.get(""));
	}

	public File getEvaluationTemplateFile(String locale) {
		return new File(PrestoConstants.getWebFileBasePath(context)
		  + "" + locale);
	}

    public static File getEvaluationDataFile(Context context, String evalID) {
        return new File(PrestoConstants.getWebFileBasePath(context) + "/evaluationdata/" + evalID);
    }
	
	public File getEvaluationConfigFile() throws IllegalStateException {
		if (!currentData.containsKey("idset_id") || currentData.get("idset_id") == null) {
			try {
				Log.d(BuildConfig.TAG,
						"dont have idset; attempting to lookup by urlpath " + loadedById);
				IDSetPath path = IDSetPath.loadByPath(context, loadedById);
				Log.d(BuildConfig.TAG, "idset found! " + path.get("idset_id"));
				set("idset_id", path.get("idset_id"));
			} catch (RecordNotFoundException e) {
				throw new IllegalStateException("no idset_id in record, and no stored link");
			}
		}
		return IDSetPath.getIDSetFile(context, currentData.get("idset_id"));
	}

    public JSONObject getEvaluationConfigJSON(boolean withIDSetBasename) throws Exception {
        JSONObject idset = loadConfigJSONFromFile(getEvaluationConfigFile());

        String cachedEvalID = null;

        if (get("evaluation_id") != null && !get("evaluation_id").equals("")) {
            cachedEvalID = get("evaluation_id");
        } else if ("evaluation_id".equals(loadedByField) && loadedById != null && !loadedById.equals("")) {
            cachedEvalID = loadedById;
        }

        if (loadedByField != null && cachedEvalID != null) {
            // include the stored eval-specific data for the known evaluation id
            File evalData = getEvaluationDataFile(context, cachedEvalID);
            if (evalData.exists()) {
                idset.put("existing_evaluation_id", cachedEvalID);
                idset.put("eval_json", FileUtils.getTextFileContents(evalData));
            }
        } else if (loadedByField != null && idset.has("existing_evaluation_id")) {
            // unless the ids match, the eval-specific data is stripped from the config json
            if (loadedByField.equals("evaluation_id") &&
                    idset.getString("existing_evaluation_id").equals(loadedById)) {
                Log.d(BuildConfig.TAG, "stored idset config contains eval-specific data, but evaluation id matches.");
            } else if (loadedByField.equals("") &&
                    idset.getString("existing_evaluation_id").equals(get("evaluation_id"))) {
                Log.d(BuildConfig.TAG, "stored idset config contains eval-specific data, but loading by cache id, and config eval id matches loaded eval id");
            } else {
                Log.d(BuildConfig.TAG, "stored idset config contains eval-specific data, and id doesnt match" +
                        " (" + loadedByField + "," + loadedById + "," + idset.getString("existing_evaluation_id") +
						"), or we are new, so stripping.");
                idset.remove("eval_json");
                idset.remove("existing_evaluation_id");

                // replace eval_json with new_eval_json, if present
                if (idset.has("new_eval_json")) {
                    idset.put("eval_json", idset.get("new_eval_json"));
                    idset.remove("new_eval_json");
                }
            }
        }

        if (withIDSetBasename) {
            JSONObject wrapped = new JSONObject();
            wrapped.put("idset", idset);
            return wrapped;
        } else {
            return idset;
        }
    }
	
	public void setParentLinkId(String parent) {
		parentLinkId = parent;
		set("is_child", "1");
	}
	
	public String getParentLinkId() {
		return parentLinkId;
	}
	
	public void setPrepopQuestions(String s) {
		this.prepopQuestions = s;
	}
	
	public String getPrepopQuestions() {
		return prepopQuestions;
	}
	
	public void setForceSync(boolean newValue) {
		this.forceSync = newValue;
	}
	
	public boolean getForceSync() {
		return this.forceSync;
	}

	public Double getRouteOrder() {
		if (! this.routeOrderLoaded ) {
			loadRouteOrder();
		}
		return this.routeOrder;
	}

	private void loadRouteOrder() {
		this.routeOrder = null;
		try {
			JSONObject jo = getEvaluationConfigJSON(false);
			JSONObject evalInfo = new JSONObject(jo.getString("eval_json"));
			if (evalInfo.has("route_order") && ! evalInfo.getString("route_order").equals("")) {
				this.routeOrder = Double.parseDouble(evalInfo.getString("route_order"));
			}
		} catch (Exception e) {
			Log.e(BuildConfig.TAG, "could not parse route order", e);
		}
		this.routeOrderLoaded = true;
	}

}
