/*
 * Finds, creates and updates EvaluationStatus records kept in the DBHelper evaluations table, and
 * keeps the id of the current evaluation in a small file. loadByURL pulls ids out of a URL with
 * regular expressions and tries the evaluation id first, then the cache id. When neither finds a
 * row, it builds a new record keyed by whatever id it found. loadThenApplyJSON merges a server
 * status JSON into the stored record or into a new one. getIncompleteEvals supplies the open
 * evaluations for the list screen. loadByFieldAndID and getIncompleteEvals each open their own
 * readable database and close it before returning.
 */
package com.bravivik.presto.insta;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravivik.presto.pcl.DateUtils;
import com.bravivik.presto.pcl.FileUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.RecordNotFoundException;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationStatusFactory {

    public final static String tableName = DBHelper.EVALUATIONS_TABLE;
    /**
     * Shared suffix counter for getNewCacheID, starting at 1 each time the class is loaded and
     * increasing by one per call.
     */
    public static int newIDCounter = 1;

    /**
     * Accepts "/TakeEval/<digits>" or "/evaluation_id/<digits>" anywhere in the URL; for example,
     * ".../TakeEval/123?x=1" gives "123", and no match gives "".
     */
    public static String getEvaluationIDFromURL(String url){
        // A cache-id URL such as ".../TakeEval/cache_id/ab_1" fails here because "cache_id" is not
        // digits, so it falls through to getCacheIDFromURL.
        Matcher m = Pattern.compile(".*/TakeEval/([0-9]+).*").matcher(url);
        if( m.matches()){
            return m.group(1);
        } else {
            Matcher iosNewStyleTagURLmatcher = Pattern.compile(".*/evaluation_id/([0-9]+).*").matcher(url);
            if (iosNewStyleTagURLmatcher.matches()){
                return iosNewStyleTagURLmatcher.group(1);
            }
        }
        return "";
    }

    public static String getCacheIDFromURL(String url){
        // Cache ids may hold lowercase hex digits, underscores and hyphens.
        Matcher m = Pattern.compile(".*/TakeEval/cache_id/([a-f0-9_-]+).*").matcher(url);
        if( m.matches()){
            return m.group(1);
        }
        return "";
    }

    public static String getSurveyTargetRunIDFromURL(String url){
        // For example, ".../survey_id/5/target_id/7?run_id=2" becomes
        // "/survey_id/5/target_id/7/run_id/2".
        Matcher m = Pattern.compile(".*(survey_id/[0-9]+/target_id/[0-9]+).*run_id=([0-9]+).*").matcher(url);
        if( m.matches()){
            return "/" + m.group(1) + "/run_id/" + m.group(2);
        }
        return "";
    }

    public static String getSurveyTargetIDFromURL(String url){
        // The target_id form is tried before the target_group_id form, and each result keeps a
        // leading slash, such as "/survey_id/5/target_group_id/9".
        Matcher m = Pattern.compile(".*(survey_id/[0-9]+/target_id/[0-9]+).*").matcher(url);
        if( m.matches()){
            return "/" + m.group(1);
        }
        m = Pattern.compile(".*(survey_id/[0-9]+/target_group_id/[0-9]+).*").matcher(url);
        if( m.matches()){
            return "/" + m.group(1);
        }
        return "";
    }

    public static String getSurveyIDFromURL(String url){
        Matcher m = Pattern.compile(".*(survey_id/[0-9]+).*").matcher(url);
        if( m.matches()){
            return "/" + m.group(1);
        }
        return "";
    }

    /**
     * Parameters parsed from the URL (parent link, prepopulated questions, forceSync) are applied
     * both to a record that is found and to a new one. A missing row is not an error:
     * RecordNotFoundException is caught, and the method then builds a new record instead.
     */
    public static EvaluationStatus loadByURL(Context mainContext, String url) throws Exception{
        String searchId = "";
        String idKey = "";

        String parentLinkId = null;
        // Captures the value after parent_link_id= up to the first character that is not hex, an
        // underscore or a hyphen.
        Matcher m = Pattern.compile(".*parent_link_id=([a-f0-9_-]+).*").matcher(url);
        if( m.matches()){
            parentLinkId =  m.group(1);
            Log.d("PrestoTag.Insta", "parent link! " + parentLinkId);
        }

        String prepopQuestions = null;
        // Captures the raw text after q= up to the next ampersand, without decoding it.
        m = Pattern.compile(".*q=([^&]+).*").matcher(url);
        if( m.matches()){
            prepopQuestions = m.group(1);
            Log.d("PrestoTag.Insta", "prepop questions! " + prepopQuestions);
        }

        boolean forceSync = false;
        // Any URL containing "forceSync/1" turns forceSync on.
        m = Pattern.compile(".*forceSync/1.*").matcher(url);
        if( m.matches()){
            forceSync = true;
        }


        EvaluationStatus rv = null;

        Log.d("PrestoTag.Insta", "ESF parsing url " + url);
        try {
            searchId = getEvaluationIDFromURL(url);
            if (! searchId.equals("")){
                idKey = "evaluation_id";
                // When no row exists, this throws, so rv stays null and idKey stays
                // "evaluation_id"; the new record built below is then keyed by the evaluation id.
                rv = loadByEvaluationID(mainContext, searchId);
                Log.d("PrestoTag.Insta", "eval record found by eval id ");
                rv.setParentLinkId(parentLinkId);
                rv.setPrepopQuestions(prepopQuestions);
                rv.setForceSync(forceSync);
                return rv;
            }
            searchId = getCacheIDFromURL(url);
            if (! searchId.equals("")){
                idKey = "_id";
                rv = loadByCacheID(mainContext, searchId);
                Log.d("PrestoTag.Insta", "eval record found by cache id ");
                rv.setParentLinkId(parentLinkId);
                rv.setPrepopQuestions(prepopQuestions);
                rv.setForceSync(forceSync);
                return rv;
            }
            // only run down through from here if nothing else matches...

            searchId = getSurveyTargetRunIDFromURL(url);
            // All three survey forms use the key "survey_target_run_id" with a path-shaped value,
            // and none of them queries the database, so these URLs always end with a new record.
            if (! searchId.equals("")){
                idKey = "survey_target_run_id";
            } else {
                searchId = getSurveyTargetIDFromURL(url);
                if (! searchId.equals("")){
                    idKey = "survey_target_run_id";
                } else {
                    searchId = getSurveyIDFromURL(url);
                    if (! searchId.equals("")){
                        idKey = "survey_target_run_id";
                    }
                }

            }

            // else, punt...
        } catch (RecordNotFoundException e){
            // an exception from whatever load method was used means no existing record found, so fall through to
            // the "ok, this must be something new" section at the bottom.
        }

        // Also reached when no pattern matched at all, in which case searchId and idKey are both
        // "".
        Log.d("PrestoTag.Insta", "ID is " + searchId + ", but no existing record. Assuming new (to us, at least).");
        if(rv == null){
            rv = new EvaluationStatus(mainContext, idKey, searchId);
            rv.setParentLinkId(parentLinkId);
            rv.setPrepopQuestions(prepopQuestions);
            rv.setForceSync(forceSync);
        }

        return rv;
    }

    public static EvaluationStatus loadFromCursor(Context mainContext, Cursor c){

        // The cursor must already sit on a row; the record is keyed by "_id" and takes its values
        // from that row.
        EvaluationStatus rv = new EvaluationStatus(mainContext, "_id");
        rv.reloadFromCursor(c);
        return rv;
    }

    public static EvaluationStatus loadBySurveyTargetRunID(Context mainContext, String id) throws RecordNotFoundException {
        return loadByFieldAndID(mainContext, "survey_target_run_id", id);
    }

    public static EvaluationStatus loadByEvaluationID(Context mainContext, String id) throws RecordNotFoundException {
        return loadByFieldAndID(mainContext, "evaluation_id", id);
    }

    public static EvaluationStatus loadByCacheID(Context mainContext, String id) throws RecordNotFoundException {
        return loadByFieldAndID(mainContext, "_id", id);
    }

    /**
     * The field name goes into the SQL text, and the id is passed as a bound parameter. Only the
     * first matching row is read, and the cursor and database are closed on both the not-found and
     * the found path.
     */
    public static EvaluationStatus loadByFieldAndID(Context mainContext, String field, String id) throws RecordNotFoundException {
        SQLiteDatabase db = (new DBHelper(mainContext)).getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + tableName + " where " + field + " = ?", new String[]{ String.valueOf(id) });
        if(c.getCount() == 0){
            c.close();
            db.close();
            throw new RecordNotFoundException();
        } else {
            // Moves from before the first row onto the first row.
            c.moveToNext();
        }


        EvaluationStatus retval = new EvaluationStatus(mainContext, field, id);
        // The record is loaded before the cursor is closed, because the cursor's data is
        // unreadable after close.
        retval.reloadFromCursor(c);

        c.close();
        db.close();
        return retval;
    }

    /**
     * Parses a server reply, finds the stored record by the reply's cache_id (or starts a new
     * one), and copies over only the keys in updateableFields.
     */
    public static EvaluationStatus loadThenApplyJSON(Context mainContext, String statusFromServer) throws Exception{

        JSONObject json = new JSONObject(statusFromServer);
        JSONObject statusJSON;
        try {
            // getJSONObject throws JSONException when the key is absent or not an object, which
            // triggers the fallback; if the v1 key is absent too, that exception leaves the
            // method.
            statusJSON = json.getJSONObject("evaluation_status_2");
        } catch (JSONException e){
            // fall back to the older v1 status format
            Log.d("PrestoTag.Insta", "status v2 not found; trying v1");
            statusJSON = json.getJSONObject("evaluation_status");
        }

        EvaluationStatus status = null;
        try {
            // A reply with no cache_id throws JSONException out of the method, since only
            // RecordNotFoundException is caught here.
            status = EvaluationStatusFactory.loadByCacheID(mainContext, statusJSON.getString("cache_id"));
        } catch(RecordNotFoundException rnfe){
            // if this is a new evaluation, we need a new status record
            status = new EvaluationStatus(mainContext);
        }

        Iterator<String> statusIter = statusJSON.keys();
        // only allow some fields to be overwritten by external data

        String updateableFields[] = {"cache_id", "evaluation_id", "idset_id", "status", "is_child", "expires"};

        boolean okKey = false;
        while(statusIter.hasNext()){
            String key = statusIter.next();
            okKey = false;
            for(int i = 0; i < updateableFields.length; i++){
                if(key.equals(updateableFields[i])){
                    okKey = true;
                    break;
                }
            }

            if(okKey){
                // Values are copied as strings, so a JSON 1 is stored as "1" and true as "true".
                status.set(key, statusJSON.getString(key));
            }
        }

        return status;
    }


    private static File getCurrentCacheIDFile(Context ctx){
        String cacheIDPath = PrestoConstants.getWebFileBasePath(ctx) + PrestoConstants.LocalCurrentCacheIDPath;
        // The path is the web file base path followed by the fixed relative path from
        // PrestoConstants.
        return new File( cacheIDPath );
    }

    /**
     * A null id deletes the file instead of writing it. Write errors are only logged. The static
     * synchronized methods here share the class lock, so cache-id reads, writes and new ids do not
     * interleave.
     */
    public static synchronized void setCurrentCacheID(Context ctx, String cacheID){
        File cacheIDFile = getCurrentCacheIDFile(ctx);
        try {
            if(cacheID == null){
                if(cacheIDFile.exists()){
                    cacheIDFile.delete();
                }
                return;
            }

            FileUtils.putTextFileContents(cacheIDFile, cacheID);
        } catch (Exception e) {
            Log.e("PrestoTag.Insta", "could not write cache id file", e);
        }
    }

    /**
     * Returns null both when the file does not exist and when reading it fails.
     */
    public static synchronized String getCurrentCacheID(Context ctx){
        File cacheIDFile = getCurrentCacheIDFile(ctx);
        if(! cacheIDFile.exists()){
            return null;
        }

        String cacheID = null;
        try {
            cacheID = FileUtils.getTextFileContents(cacheIDFile);
        } catch (Exception e) {
            Log.e("PrestoTag.Insta", "could not read cache id file", e);
        }

        return cacheID;
    }

    public static synchronized String getNewCacheID(){
        // The id is "9", then the current time in hundredths of a second cast to int, then "_" and
        // the counter; two calls in the same hundredth still differ by their counter, such as "_1"
        // and "_2".
        String cacheID = "9" + ((int)(System.currentTimeMillis() / 10)) + "_" + newIDCounter++;
        return cacheID ;
    }

    public static EvaluationStatus[] getIncompleteEvals(Context mainContext){
        SQLiteDatabase db = (new DBHelper(mainContext)).getReadableDatabase();
        // Selects top-level rows whose status is incomplete or completable, newest created first.
        String q = "select * from " + tableName + " where "
                + " (status = \"incomplete\" or status = \"completable\") "
                + " and is_child != \"1\" "
                + " order by created desc ";
        Cursor c = db.rawQuery(q, new String[0]);
        Log.d("PrestoTag.Insta", "num incomplete evals found: " + c.getCount());

        // Sized to the row count as an upper bound; skipped rows leave unused slots at the end,
        // which are trimmed when the result is copied out.
        EvaluationStatus[] maybe = new EvaluationStatus[c.getCount()];
        int cnt = 0;
        try {
            EvaluationStatus thisStatus;

            Date now = new Date();
            while(c.moveToNext()){
                thisStatus = loadFromCursor(mainContext, c);
                boolean hasConfigFile;
                try {
                    hasConfigFile = thisStatus.getEvaluationConfigFile().exists();
                } catch (IllegalStateException e) {
                    // no idset_id and no stored link, so there is no config file either
                    hasConfigFile = false;
                }
                if(! hasConfigFile ){
                    Log.d("PrestoTag.Insta", "Missing config file for " + thisStatus.get("idset_id") + "; not adding to incomplete list.");
                    continue;
                }

                // An empty or missing expires means the evaluation never expires; an unparseable
                // value is kept in the list.
                if(thisStatus.get("expires") != null && ! thisStatus.get("expires").equals("")){
                    Date expiresAt = DateUtils.parseDBTimestamp(thisStatus.get("expires"));
                    if(expiresAt == null){
                        Log.d("PrestoTag.Insta", "could not parse expires timestamp " + thisStatus.get("expires"));
                    } else {
                        // Only a time strictly before now counts as expired, so an evaluation
                        // expiring this exact millisecond stays listed.
                        if(expiresAt.getTime() < now.getTime()){
                            Log.d("PrestoTag.Insta", "Expired eval; not adding to list");
                            continue;
                        }
                    }

                }


                maybe[cnt++] = thisStatus;
            }
        } catch (Exception e){
            // An exception ends the loop early, but the rows gathered before it are still
            // returned.
            Log.e("PrestoTag.Insta", "fetching db row fail", e);
        }
        c.close();
        db.close();

        // Copies the kept entries into an array of exactly cnt elements, with no trailing nulls.
        EvaluationStatus rv[] = new EvaluationStatus[cnt];
        for(int i = 0; i < cnt; i++){
            rv[i] = maybe[i];
        }
        return rv;
    }
}
