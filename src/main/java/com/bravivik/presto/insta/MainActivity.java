/*
 * Acts as the app's entry screen: on each resume it checks off the UI thread whether
 * NetUtils.isPrestoAvailable succeeds and, if so, whether the app is current, then sends the user
 * to an in-progress evaluation, the map, an update prompt, or an offline list of stored
 * evaluations. Network checks run on worker threads and report back on the UI thread through
 * CheckOnlineCallback. With no connectivity, a connectivity broadcast receiver re-runs the check
 * when the network returns; with connectivity but no service, a thread retries after ten seconds.
 * The statusReceiverRegistered and paused flags keep these retries in step with onPause and
 * onResume.
 */
package com.bravivik.presto.insta;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieSyncManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.ScaffoldManager;
import com.bravivik.presto.pcl.UpdateRecommendedException;

public class MainActivity extends Activity {

    /**
     * Receives checkOnline's result on the UI thread; isOnline is false when
     * NetUtils.isPrestoAvailable returned false.
     */
    public interface CheckOnlineCallback {
        public void exec(boolean isOnline);
    }

    /**
     * Looked up in onCreate; all later changes are posted through runOnUiThread so worker threads
     * can trigger them.
     */
    TextView currentProcess;
    TextView statusText;
    ProgressBar progressSpinner;
    /**
     * Created lazily, together with evaluationStatusList, on the first showOffline call; both stay
     * null until then, which is why checkOnlineAndGo null-checks the list.
     */
    private EvaluationStatusAdapter evaluationStatusAdapter;
    private ListView evaluationStatusList;

    /**
     * True only while connectionStatusReceiver is registered; onPause and the online path
     * unregister it and clear this, and the offline path reads it to avoid a second registration.
     */
    private boolean statusReceiverRegistered = false;
    /**
     * Written by checkOnline's worker thread only when the service is reachable, then read in the
     * callback on the UI thread.
     */
    private boolean appUpToDate = true;
    /**
     * Set in onPause and cleared in onResume; the retry thread and the receiver registration both
     * consult it so no new work starts for a paused screen.
     */
    private boolean paused = false;

    /**
     * Handles CONNECTIVITY_ACTION broadcasts; ones that arrive while the network is still down are
     * ignored, any other restarts the whole check.
     */
    private BroadcastReceiver connectionStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( !NetUtils.isNetworkAvailable(MainActivity.this)) {
                return;
            }
            Log.d( "PrestoTag.Insta", "seems like 'net has returned..." );
            checkOnlineAndGo();
        }
    };

    /**
     * Only sets up views and the cookie sync manager; the online check waits for onResume, which
     * follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        currentProcess = (TextView)findViewById( R.id.current_process );
        statusText= (TextView)findViewById( R.id.status_text );
        progressSpinner = (ProgressBar)findViewById(R.id.progress_spinner);

        // CookieSyncManager.createInstance must run before CookieSyncManager.getInstance is used
        // anywhere in the app.
        CookieSyncManager.createInstance(this);


        TextView versionDisplay = (TextView)findViewById( R.id.version_display );
        versionDisplay.setText( BuildConfig.VERSION_NAME );

    }

    /**
     * Unregisters the connectivity receiver so a broadcast cannot restart checks on a hidden
     * screen, then marks the activity paused for the retry thread.
     */
    protected void onPause() {
        if ( statusReceiverRegistered ) {
            try {
                Log.d("PrestoTag.Insta", "removing status receiver.");
                unregisterReceiver(connectionStatusReceiver);
                statusReceiverRegistered = false;
            } catch ( IllegalArgumentException f ) {
                // receiver was not registered; nothing to remove.
            }
        }
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {

        PrestoConstants.setWebHost( this );

        super.onResume();

        // MapActivity sets this when back leaves the map with no web history left.
        if ( MapActivity.backPressed ) {
            // the user backed out of the map, so leave the app as well.
            MapActivity.backPressed = false;
            // Finishes only with a network; offline the flag is still cleared and the screen stays
            // to show stored evaluations.
            if ( NetUtils.isNetworkAvailable(this) ) {
                finish();
                return;
            }
        }

        paused = false;

        // Runs on every resume that stays here, so returning from the map or an evaluation always
        // starts over with a fresh check.
        checkOnlineAndGo();
    }

    /**
     * Resets the status views, then starts checkOnline; its callback picks the update prompt, an
     * in-progress evaluation, the map, or offline handling. Synchronized because it is called from
     * the UI thread and from the retry thread, and the receiver registration below locks the same
     * activity.
     */
    private synchronized void checkOnlineAndGo() {

        // clear it out for a fresh start.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(getText(R.string.hi_text));
                progressSpinner.setVisibility(View.VISIBLE);
                if ( evaluationStatusList != null ) {
                    evaluationStatusList.setVisibility(View.GONE);
                }
            }
        });

        // run this check first.
        final Activity activity = this;
        setCurrentProcess( R.string.checking_connection );

        // Check if the server is available...
        checkOnline( new CheckOnlineCallback() {
            public void exec(boolean isOnline) {

                Log.d( "PrestoTag.Insta", "checkOnlineCallback received " + isOnline );

                if ( isOnline == false ) {
                    // Offline, an in-progress evaluation can still be continued, so it takes
                    // priority over the offline screen.
                    if ( true == goToCurrentEvalIfPossible() ) {
                        return;
                    }
                    // An earlier pass already registered the receiver, which will restart the
                    // check when the network returns, so only the offline view is refreshed.
                    if ( statusReceiverRegistered ) {
                        Log.d( "PrestoTag.Insta", "status receiver already registered.");
                        showOffline();
                        return;
                    }
                    // With a network present no connectivity broadcast is expected, so a timed
                    // retry is used instead of the receiver.
                    if ( NetUtils.isNetworkAvailable(activity) ) {
                        // There is connectivity, but we can't get to the server.
                        Log.d( "PrestoTag.Insta", "Reporting offline, but have network; will try again in a bit." );
                        showOffline();
                        // retry in ten seconds unless paused.
                        final Thread waiter = new Thread() {
                            public void run() {
                                try {
                                    sleep(10000);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                // Checked after the sleep because the user may have left during
                                // the wait; onResume starts a fresh check in that case.
                                if (paused) return;
                                checkOnlineAndGo();
                            }
                        };
                        waiter.start();

                    } else if ( !paused ) {
                        // No connectivity--set up a broadcast receiver. A paused activity registers
                        // none, as onPause could no longer remove it; onResume checks again.
                        synchronized(activity) {
                            Log.d( "PrestoTag.Insta", "..so registering status receiver.");
                            registerReceiver(connectionStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                            statusReceiverRegistered = true;
                        }
                        showOffline();
                    }

                    return;
                }
                // Online, the receiver is no longer needed; unregisterReceiver throws
                // IllegalArgumentException when it is not registered, which the catch absorbs.
                try {
                    Log.d("PrestoTag.Insta", "removing status receiver.");
                    unregisterReceiver(connectionStatusReceiver);
                    statusReceiverRegistered = false;
                } catch (IllegalArgumentException f) {
                    // receiver was not registered; nothing to remove.
                }
                // appUpToDate was refreshed by this same checkOnline run, since checkOnline writes
                // it whenever the service is reachable.
                if (appUpToDate == false) {
                    showUpdateApp();
                } else {
                    // Check to ensure the user is logged in
                    checkLoggedIn();  // no callback

                    // Check if the Google Play services are available
                    boolean gps_available = checkGCMStatus();

                    // checkGCMStatus has already put the play_services message on screen, so the
                    // flow stops here.
                    if (!gps_available) {
                        return;
                    }

                    // Load scaffolding, if needed.
                    startScaffoldCheck();

                    // Resume an in-progress evaluation, if any.
                    if ( true == goToCurrentEvalIfPossible() ) {
                        return;
                    }

                    // uploadCompletedEvalsIfNecessary returns false, so this path ends in
                    // goToTheMap.
                    if (uploadCompletedEvalsIfNecessary()) {
                    } else {
                        // Redirect user to Map view
                        goToTheMap();
                    }
                }
            }
        });
    }

    /**
     * Opens the current evaluation if it is still incomplete.
     */
    private boolean goToCurrentEvalIfPossible() {
        // Returns true only when TakeEvalActivity was started; when loading fails or the status is
        // anything but incomplete, the stored current cache ID is cleared so later checks skip it.
        String cache_id = EvaluationStatusFactory.getCurrentCacheID( this );
        if ( cache_id == null ) {
            return false;
        }

        EvaluationStatus evalStat = null;
        try {
            evalStat = EvaluationStatusFactory.loadByCacheID( this, cache_id );
        } catch ( Exception e ) {
            EvaluationStatusFactory.setCurrentCacheID( this, null );
            return false;
        }

        // check to ensure it's not done, yeah..
        if ( !evalStat.get( "status" ).equals( "incomplete" ) ) {
            EvaluationStatusFactory.setCurrentCacheID( this, null );
            return false;
        }
        Log.d("PrestoTag.Insta", "found an in-progress current eval...heading there directly!" );

        Intent intent = new Intent(this, TakeEvalActivity.class);
        intent.putExtra(TakeEvalActivity.EVALUATION_STATUS_ID, evalStat.get( "cache_id" ));
        // Suppresses the transition so the hand-off from this screen shows no animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        return true;
    }

    /**
     * Posts to the UI thread so worker threads may call it; fResID is a string resource ID.
     */
    private void setCurrentProcess( final int fResID ) {
        runOnUiThread( new Runnable() {
            public void run() {
                currentProcess.setText(getText(fResID));
            }
        });
    }

    /**
     * Stops the flow on an outdated app: spinner hidden and update_app shown until the next
     * onResume starts a new check.
     */
    private void showUpdateApp() {
        runOnUiThread(new Runnable() {
            public void run() {
                progressSpinner.setVisibility(View.INVISIBLE);
                currentProcess.setText("");
                statusText.setText(getText(R.string.update_app));
            }
        });
    }

    /**
     * Shows the offline message and the locally stored evaluations, building the adapter on first
     * use and calling rebuildList on later calls.
     */
    private void showOffline() {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                progressSpinner.setVisibility(View.INVISIBLE);
                currentProcess.setText("" );
                statusText.setText(getText(R.string.offline_nothing_to_do));
                if ( evaluationStatusAdapter == null) {
                    evaluationStatusAdapter = new EvaluationStatusAdapter( activity );
                    evaluationStatusList = (ListView) findViewById(R.id.evaluation_status_list);
                    evaluationStatusList.setAdapter(evaluationStatusAdapter);
                } else {
                    evaluationStatusAdapter.rebuildList();
                }
                evaluationStatusList.setVisibility(View.VISIBLE);

                // With an empty list the offline_nothing_to_do text set above stays.
                if ( evaluationStatusAdapter.getCount() <= 0 ) {
                    // nothing stored to continue with.
                } else {
                    statusText.setText(getText(R.string.offline_continue));
                    // The status text's position is known only after layout, so the list height is
                    // set from a global-layout listener.
                    final ViewTreeObserver observer = statusText.getViewTreeObserver();
                    if ( observer.isAlive() ) {
                        observer.addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        View header = findViewById(R.id.app_header);
                                        // getTop is 0 before a real layout pass, so the listener
                                        // stays attached until it reads a nonzero value, then
                                        // removes itself; e.g. a header bottom of 120 px and a
                                        // status top of 900 px give a 780 px list.
                                        if (statusText.getTop() != 0) {
                                            // size the list to fill the space between the header and the status text.
                                            ViewGroup.LayoutParams rawparams = evaluationStatusList.getLayoutParams();
                                            rawparams.height = statusText.getTop() - header.getBottom();
                                            evaluationStatusList.requestLayout();

                                            statusText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Runs ScaffoldManager.loadScaffoldingIfNeeded on its own thread without waiting; an
     * UpdateRecommendedException shows the new_version toast on the UI thread, any other exception
     * is only logged.
     */
    private void startScaffoldCheck() {
        final Context context = this;
        final Thread scaffoldCheckThread = new Thread() {
            public void run() {
                try {
                    ScaffoldManager.loadScaffoldingIfNeeded( context );

                } catch ( UpdateRecommendedException e ) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (context != null) {
                                Toast.makeText(context, R.string.new_version, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } catch ( Exception e ) {
                    Log.e( "PrestoTag.Insta", "loadScaffold died", e );

                }
            }
        };
        scaffoldCheckThread.start();
    }

    /**
     * The result of NetUtils.isUserLoggedIn is discarded and the caller goes on without waiting
     * for the thread.
     */
    private void checkLoggedIn() {
        final Activity activity = this;
        final Thread loggedInCheckThread = new Thread() {
            public void run() {
                NetUtils.isUserLoggedIn(activity);
            }
        };
        loggedInCheckThread.start();
    }

    /**
     * Returns false after leaving the play_services message on screen; the caller then stops.
     */
    private boolean checkGCMStatus() {
        setCurrentProcess(R.string.checking_services);
        if ( !NetUtils.checkPlayServices(this) ) {
            setCurrentProcess(R.string.play_services);
            Log.d("PrestoTag.Insta", "checkPlayServices returned false; will prompt them to install." );
            return false;
        }
        return true;
    }

    /**
     * This activity stays below the map; backing out of the map returns here to onResume, which
     * finishes it through MapActivity.backPressed.
     */
    private void goToTheMap() {

        Log.d("PrestoTag.Insta", "heading to the map..." );
        Intent intent = new Intent(this, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Checks service availability and, only when online, the app version on a worker thread, then
     * calls checkCallback on the UI thread; offline, appUpToDate keeps its previous value.
     */
    private void checkOnline( final CheckOnlineCallback checkCallback ) {

        // using a Thread to keep the network requests off the UI thread.
        final Activity activity = this;

        final Thread checkOnlineThread = new Thread() {
            public void run() {
                final boolean amOnline = NetUtils.isPrestoAvailable(activity);
                if ( amOnline ) {
                    appUpToDate = NetUtils.isAppUpToDate(activity);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        checkCallback.exec(amOnline);
                    }
                });
            }
        };
        checkOnlineThread.start();
    }

    private boolean uploadCompletedEvalsIfNecessary() {
        return false;
    }

}
