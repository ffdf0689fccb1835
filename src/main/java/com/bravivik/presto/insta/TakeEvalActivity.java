/*
 * Hosts the web survey for one evaluation record and handles the native requests its page makes.
 * setupWebUI adds the web view, then loadItAlready, moved off the UI thread when needed, finds the
 * record from the launching intent, makes the scaffold usable, fetches config and template when
 * online and they are missing or a sync is forced, and hands the record to the view on the UI
 * thread. Local events from the view then drive update: showing the page once loaded, photo
 * capture, image picking, location requests and leaving on errors. Capture and pick results return
 * through onActivityResult, tied to the question ID in captureInProgressID, and file-permission
 * grants resume the waiting request in onRequestPermissionsResult.
 */
package com.bravivik.presto.insta;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.bravivik.presto.pcl.Event;
import com.bravivik.presto.pcl.Event_Local;
import com.bravivik.presto.pcl.FileUtils;
import com.bravivik.presto.pcl.ImageUtils;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PermUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.RecordNotFoundException;
import com.bravivik.presto.pcl.ScaffoldManager;
import com.bravivik.presto.pcl.WebApp_File;
import com.bravivik.presto.pcl.WebApp_Geo;
import com.bravivik.presto.pcl.WebApp_Status;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class TakeEvalActivity extends GeoRequesterActivity implements Observer {

	/**
	 * Request codes that onActivityResult matches to tell a camera result from a picker result;
	 * CHILD_EVAL marks a result carrying a num_steps count.
	 */
	public static final int REQUEST_IMAGE_CAPTURE = 42;
    public static final int REQUEST_SELECT_FILE = 43;
	public static final int CHILD_EVAL = 69;
	/**
	 * Intent extra key for the cache ID, read only when the intent has no RAW_URL extra.
	 */
	public static final String EVALUATION_STATUS_ID = "cache_id";

	/**
	 * Question ID of the capture or pick awaiting a result; cleared after a successful result so a
	 * later duplicate result is ignored.
	 */
	private String captureInProgressID;
	/**
	 * For captures this is the placeholder file path, set before the camera starts because the
	 * camera writes straight to it; for picks it is filled in from the returned URI.
	 */
	private String captureInProgressPath;

	/**
	 * Set only by the PAGE_LOADED event and never reset, so showWebView stays a no-op until the
	 * page reports it has loaded.
	 */
	private boolean okToShow = false;

	public static final int REQUEST_FILE_PERMISSION = 98;
	/**
	 * Question IDs waiting on the file permission request, one slot for captures and one for
	 * picks; onRequestPermissionsResult reads and clears them.
	 */
	private String permWaitingTakePicFileIdentifier;
	private String permWaitingSelectFileFileIdentifier;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout ID is handed to the parent class before its onCreate runs.
		contentViewID = R.layout.activity_takeeval;
		super.onCreate(savedInstanceState);
		PrestoConstants.setWebHost(this);
		// a capture or pick still open when this activity was recreated keeps its question
		if (savedInstanceState != null) {
			captureInProgressID = savedInstanceState.getString("captureInProgressID");
			captureInProgressPath = savedInstanceState.getString("captureInProgressPath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("captureInProgressID", captureInProgressID);
		outState.putString("captureInProgressPath", captureInProgressPath);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// webView and webViewContainer are only created in setupWebUI, so WAKE_UP is sent only
		// once that has happened.
		if (webView != null && webViewContainer != null)
			sendEventToWebView(MapActivity.WAKE_UP);
	}

	@Override
	protected void setupWebUI() {
		setCurrentProcess(R.string.loading_survey);

		// The view reports page events back through update, so this activity registers as its
		// observer before anything loads.
		webView = new PrestoWebView_TakeEval(this);
		webView.addObserver(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                        RelativeLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(rlp);

		webViewContainer = findViewById(R.id.eval_container);
		webViewContainer.addView(webView);

		Log.d("PrestoTag.Insta", "TakeEvalActivity.setupWebUI checking if on UI thread");
		// On the main thread the loading work, which can load scaffolding and fetch survey files,
		// goes to a new thread so the UI thread is not blocked; loadItAlready switches back with
		// runOnUiThread when it touches the view.
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
		 	Log.d("PrestoTag.Insta", "...and we are, so firing up a new thread.");
			Thread thread = new Thread(){
				@Override
				public void run() {
		 		 	loadItAlready();
				}
			};
			thread.start();
		} else {
			Log.d("PrestoTag.Insta", "not on UI thread, so gtg.");
			loadItAlready();
		}

		// Called right after the thread starts, so the progress bar can appear while loading is
		// still running.
		startLoaderProgressBar();
	}

	/**
	 * Each failure path alerts and/or finishes and returns early, so the view is only loaded with
	 * a record and a usable scaffold.
	 */
	private void loadItAlready() {
		final EvaluationStatus evaluationStatus = loadEvaluationStatusFromIntent();
        if (evaluationStatus == null) {
       		sendAlert("Sorry, there was a problem loading the survey.");
       		finish();
            return;
		}

        Log.d("PrestoTag.Insta", "scaffold check...");
		// If the scaffold is unusable, one load is attempted and the check repeated; a second
		// failure ends the activity with an alert.
		if (!ScaffoldManager.isScaffoldUsable(this)) {
            try {
                ScaffoldManager.loadScaffoldingIfNeeded(this);
            } catch (Exception e) {
                Log.e("PrestoTag.Insta", "could not load scaffold!", e);
                finish();
                return;
            }

            if (!ScaffoldManager.isScaffoldUsable(this)) {
                sendAlert("Sorry, there was a problem loading the evaluation. Please restart the application and try again later.");
                finish();
                return;
            }
        } else
            Log.d("PrestoTag.Insta", "scaffold already considered usable.");

		// When the service is not reachable the fetch is skipped entirely and the view loads from
		// whatever is already stored.
		if (NetUtils.isPrestoAvailable(this)) {
			File configFile = null;
			try {
        		configFile = evaluationStatus.getEvaluationConfigFile();
			} catch (IllegalStateException e) {
        		// treated as having no config file
			}

        	// A fetch happens only when there is no config file on disk or the record asks for a
        	// forced sync; on failure the current cache ID is cleared before finishing.
        	if (configFile != null && configFile.exists() && !evaluationStatus.getForceSync())
        		Log.d("PrestoTag.Insta", "have file, so *not* checking for child survey update");
        	else {
                try {
                	Log.d("PrestoTag.Insta", "checking for survey update");
        			evaluationStatus.fetchConfigAndTemplateIfNeeded();
                } catch (Exception e) {
                    Log.e("PrestoTag.Insta", "could not check for survey update!", e);
                    EvaluationStatusFactory.setCurrentCacheID(this, null);
                    finish();
                    return;
                }
        	}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((PrestoWebView_TakeEval)webView).loadFromEvaluationStatus(evaluationStatus);
				// Child evaluations try to show at once, but showWebView still returns early until
				// PAGE_LOADED has set okToShow.
				if (evaluationStatus.getParentLinkId() != null) {
					Log.d("PrestoTag.Insta", "child eval; showing right away");
					showWebView();
				}
			}
		});
	}

	/**
	 * A RAW_URL extra takes precedence over the cache ID extra; any failure gives null, which
	 * loadItAlready turns into an alert and finish.
	 */
	private EvaluationStatus loadEvaluationStatusFromIntent() {

		EvaluationStatus evaluationStatus = null;

		String surveyUrl = getIntent().getStringExtra(PrestoConstants.RAW_URL);

		if (surveyUrl != null) {
			Log.d("PrestoTag.Insta", "takeeval got a rawurl " + surveyUrl);
			evaluationStatus = loadEvaluationStatusFromURL(surveyUrl);
		} else {
			try {
				String cacheID = getIntent().getStringExtra(EVALUATION_STATUS_ID);
				Log.d("PrestoTag.Insta", "takeeval got a cache id " + cacheID);
				evaluationStatus = EvaluationStatusFactory.loadByCacheID(this, cacheID);
			} catch (Exception e) {
				Log.e("PrestoTag.Insta", "could not load evaluation status record for takeeval", e);
			}
		}

		return (evaluationStatus);
	}


	/**
	 * On failure this finishes the activity itself and returns null, so loadItAlready's null
	 * branch then runs as well.
	 */
	private EvaluationStatus loadEvaluationStatusFromURL(String rawURL) {
		try {
			return (EvaluationStatusFactory.loadByURL(this, rawURL));
		} catch (RecordNotFoundException e) {
			Log.e("PrestoTag.Insta", "status record doesn't exist or couldn't be loaded", e);
			finish();
		} catch (Exception e) {
			Log.e("PrestoTag.Insta", "something bad happened when ESF loadByURL'd", e);
			finish();
		}
		return (null);
	}


	@Override
	public void update(Observable o, Object arg) {

		// Only local events from the view are acted on; the checks below are independent ifs, each
		// matching one event type.
		if (!(arg instanceof Event_Local)) return;

		Event event = (Event)arg;

		Log.d("PrestoTag.Insta", "got local event: " + event.getType());

		if (event.getType().equals(WebApp_Status.PAGE_LOADED)) {
			okToShow = true;
			showWebView();
		}

		if (event.getType().equals(WebApp_File.CAPTURE_IMAGE))
            dispatchTakePictureIntent(event.getMessage());

        if (event.getType().equals(WebApp_File.SELECT_FILE))
            dispatchSelectFileIntent(event.getMessage());

		if (event.getType().equals(WebApp_Geo.GEO_REQUESTED))
			makeLocationRequest();

		// A failure reported by the web app forgets the current cache ID and closes the survey.
		if (event.getType().equals(WebApp_Status.OOPS)) {
            EvaluationStatusFactory.setCurrentCacheID(this, null);
            finish();
        }
	}

	@Override
	protected void showWebView() {
		if (!okToShow) {
			Log.d("PrestoTag.Insta", "don't show yet! not ready!");
			return;
		}
		super.showWebView();
	}

	@Override
	public void onBackPressed() {
        Log.d("PrestoTag.Insta", "back caught in onBackPressed");
        // Forgets the current cache ID when the user leaves with Back.
        EvaluationStatusFactory.setCurrentCacheID(this, null);
        super.onBackPressed();
		finish();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("PrestoTag.Insta", "back caught in onKeyDown");
            EvaluationStatusFactory.setCurrentCacheID(this, null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Without storage permission, the question ID is parked and the request made;
     * onRequestPermissionsResult calls this again after a grant.
     */
    protected void dispatchSelectFileIntent(String fileID) {

        if (PermUtils.needsPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d("PrestoTag.Insta", "need file permission!");
            permWaitingSelectFileFileIdentifier = fileID;
            PermUtils.loadPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_FILE_PERMISSION, R.string.enable_file_permmission);
            return;
        }

        // The ID is recorded before launching because the picker returns only a URI; the path is
        // resolved from it in onActivityResult.
        captureInProgressID = fileID;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chooser offers only openable content of image types.
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent,"XImage"), REQUEST_SELECT_FILE);
    }

	protected void dispatchTakePictureIntent(String photoID) {

	    if (PermUtils.needsPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        Log.d("PrestoTag.Insta", "need file permission!");
	        permWaitingTakePicFileIdentifier = photoID;
	        PermUtils.loadPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_FILE_PERMISSION, R.string.enable_file_permmission);
	        return;
	    }

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Ensure that there's a camera activity to handle this intent
		if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
		    Log.d("PrestoTag.Insta", "Could not resolve activity for MediaStore.ACTION_IMAGE_CAPTURE");
		    return;
		}

	    File photoFile;
		try {
	        // An IOException here is reported to the web app as a cancel for the same question ID.
	        photoFile = ImageUtils.createImageFile();
	    } catch (IOException e) {
	        Log.e("PrestoTag.Insta", "Could not create placeholder file!", e);
	        sendEventToWebView("PrestoImageCanceled", "{ evalQuestionID: \"" + photoID + "\"}");
	        return;
	    }

		if (photoFile == null) {
			Log.d("PrestoTag.Insta", "placeholder file is null!");
			return;
		}

        // ID and path are both kept before launch, since the camera returns nothing that
        // identifies the file it wrote.
        captureInProgressID = photoID;
        captureInProgressPath = photoFile.getAbsolutePath();

        // FileProvider gives the camera app a content URI for the private file; the authority,
        // package name plus ".presto.provider", has to match a provider declared for this app.
        Uri photoURI = FileProvider.getUriForFile(this,
            getApplicationContext().getPackageName() + ".presto.provider",
            photoFile);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // num_steps counts how many levels to unwind: a value of 3 makes this activity pass 2 up
        // with RESULT_FIRST_USER and finish; a value of 1 or 0 keeps it open and falls through to
        // the request-code check below, which returns.
        if (requestCode == CHILD_EVAL) {
    		if (data == null) {
                return;
            }

            int remaining = data.getIntExtra("num_steps", 0);
            Log.d("PrestoTag.Insta", "back from child eval; remaining steps: " + remaining);
            if (remaining > 1) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("num_steps", remaining-1);
                setResult(RESULT_FIRST_USER, resultIntent);
                finish();
                return;
            }
    	}

        if (resultCode == RESULT_CANCELED) {
            Log.d("PrestoTag.Insta", "resultCode: RESULT_CANCELED; requestCode: " + requestCode);
        }

        // From here on only camera and picker results are handled.
        if (requestCode != REQUEST_IMAGE_CAPTURE && requestCode != REQUEST_SELECT_FILE) {
            return;
        }

        // A null ID means this result was already handled or nothing was started.
        if (captureInProgressID == null) {
            Log.d("PrestoTag.Insta", "no file identifier found; must've already happened?");
            return;
        }

		if (resultCode != RESULT_OK) {
            Log.d("PrestoTag.Insta", "Sending cancel event");
            sendEventToWebView("PrestoImageCanceled", "{ evalQuestionID: \"" + captureInProgressID + "\"}");
            return;
        }

        // For captures the path was set before launch; for picks it comes from the returned
        // content URI and may be null, which is reported as a cancel.
        if (requestCode == REQUEST_SELECT_FILE) {
            captureInProgressPath = FileUtils.getFilePathFromUri(this, data.getData());
        }

        Log.d("PrestoTag.Insta","request code: " + requestCode + ", file path: " + captureInProgressPath);
        if (captureInProgressPath == null) {
            Log.d("PrestoTag.Insta", "null file path, so bailing.");
            sendEventToWebView("PrestoImageCanceled", "{ evalQuestionID: \"" + captureInProgressID + "\"}");
            return;
        }

        Log.d("PrestoTag.Insta", "image captured; triggering event");
        // After telling the web app, the file is offered to the gallery and both fields are
        // cleared so the next capture starts clean.
        sendEventToWebView("PrestoImageCaptured", "{ evalQuestionID: \"" + captureInProgressID + "\", localPath: \"" + captureInProgressPath + "\"}");
        File f = new File(captureInProgressPath);
        ImageUtils.updateGallery(f, this);
        captureInProgressID = null;
        captureInProgressPath = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // location permission requests are handled by the parent activity
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (requestCode == REQUEST_FILE_PERMISSION) {
            // A pending photo capture is resumed before a pending file pick; only one is resumed
            // per grant. Without the grant (an empty result is a cancelled request) the web app is
            // told the capture was canceled, instead of being asked again.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permWaitingTakePicFileIdentifier != null) {
                // The slot is cleared before dispatching, because the dispatch method may store
                // the ID again if it still needs permission.
                String permWaitingFileIdentifier = permWaitingTakePicFileIdentifier;
                permWaitingTakePicFileIdentifier = null;
                if (granted)
                    dispatchTakePictureIntent(permWaitingFileIdentifier);
                else
                    sendEventToWebView("PrestoImageCanceled", "{ evalQuestionID: \"" + permWaitingFileIdentifier + "\"}");
            } else if (permWaitingSelectFileFileIdentifier != null) {
                String permWaitingFileIdentifier = permWaitingSelectFileFileIdentifier;
                permWaitingSelectFileFileIdentifier = null;
                if (granted)
                    dispatchSelectFileIntent(permWaitingFileIdentifier);
                else
                    sendEventToWebView("PrestoImageCanceled", "{ evalQuestionID: \"" + permWaitingFileIdentifier + "\"}");
            }
            return;
        }
    }

}
