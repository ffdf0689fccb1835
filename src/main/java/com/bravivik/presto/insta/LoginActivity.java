package com.bravivik.presto.insta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.bravivik.presto.pcl.Event;
import com.bravivik.presto.pcl.NetUtils;
import com.bravivik.presto.pcl.PrestoConstants;
import com.bravivik.presto.pcl.WebApp_Login;

import java.util.Observable;
import java.util.Observer;

public class LoginActivity extends WebLoaderActivity implements Observer {
	public interface CheckLoggedInCallback {
		void exec(boolean isLoggedIn);
	}
	
	private String rawURL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout id is set before super.onCreate, which uses it to build the view.
		contentViewID = R.layout.activity_login;
		parseIntentExtras();

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void setupWebUI() {
		this.webViewContainer = (RelativeLayout) findViewById(R.id.login_container);
		// The login check runs on a background thread, so both outcome handlers must be safe to
		// call off the UI thread.
		setCurrentProcess(R.string.checking_login);
		
		checkLoggedIn(new CheckLoggedInCallback() {
			@Override
			public void exec(boolean isLoggedIn) {
				if (isLoggedIn) {
					handleLoggedIn();
				} else {
					handleNotLoggedIn();
				}
			}
		});
	}
	
	/**
	 * Handle a positvely known logged in state.
	 */
	private void handleLoggedIn() {
		// Finished on the UI thread because this is called from the login check's background
		// thread and from the page's bridge.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent results = new Intent();
				results.putExtra(PrestoConstants.RAW_URL, rawURL);		
				setResult(Activity.RESULT_OK, results);
				finish();
				// The transition is turned off so leaving the screen shows no animation.
				overridePendingTransition(0, 0);
			}
		});
	}
	
	/**
	 * Handle situation where user is not logged in according to
	 * authentication ajax request.
	 */
	private void handleNotLoggedIn() {
		final Activity activity = this;
		// Views are built on the UI thread because this is called from the login check's
		// background thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setCurrentProcess(R.string.loading_login);
				
				webView = new PrestoWebView_Login(activity, rawURL);
				((PrestoWebView_Login) webView).addLoginObserver((Observer) activity);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				webView.setLayoutParams(params);
				webViewContainer.addView(webView);
				
				startLoaderProgressBar();
			}
		});
	}
	
	/**
	 * Although overrideable with instance variables, currently only
	 * needs to know the raw url for the login.
	 */
	private void parseIntentExtras() {
		rawURL = getIntent().getStringExtra(PrestoConstants.RAW_URL);
		Log.d("PrestoTag.CL", "LoginActivity received intent with raw url: " + rawURL);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only "loggedIn" events are handled; any other event is ignored.
		Event newEvent = (Event) data;
		if (newEvent.getType().equals(WebApp_Login.LOGIN_SUCCESS)) {
			handleLoggedIn();
		}
	}
	

	/**
	 * Check on a background thread whether the user is logged in.
	 * 
	 * @param callback Receives the logged in state.
	 */
	private void checkLoggedIn(final CheckLoggedInCallback callback) {
		final Activity activity = this;
		new Thread() {
			@Override
			public void run() {
				callback.exec(NetUtils.isUserLoggedIn(activity));
			}
		}.start();
	}
}
