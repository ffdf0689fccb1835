/*
 * Static helpers for talking to the app's web host: a reachability gate, cached checks for whether
 * the host is up and whether the user is logged in, and one request builder that every network
 * call here goes through. makeRequest normalizes the URL and sets TLS, the user agent, the
 * webview's cookies and any PUT/POST body, then hands the connection back for the caller to read
 * and disconnect. isUserLoggedIn calls isPrestoAvailable, which calls isNetworkAvailable. Each
 * passing check stamps a static timestamp, and that stamp lets repeat checks skip the server for
 * two minutes. PrestoConstants must already hold a web host, since getWebHost throws otherwise.
 */
package com.bravivik.presto.pcl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class NetUtils {

	/**
	 * Cleared by toggleOnline to make isNetworkAvailable, and every check gated on it, report
	 * offline.
	 */
	static private boolean manualOnline = true;
	/**
	 * Time in ms of the last passing up probe; 0 means none, and isPrestoAvailable_Local resets it
	 * to 0 whenever the network is unavailable.
	 */
	static private long lastGoodPrestoCheck = 0;
	/**
	 * Time of the last login check that returned status "1"; it is only set on success, so once
	 * any check passes it stays above 0.
	 */
	static private long lastGoodLoginCheck = 0;
    /**
     * 120000 ms window in which a recent passing probe or login check is reused instead of asking
     * the server again.
     */
    private static int prestoUpCacheTime = 2 * 60 * 1000; // 2 min

	/**
	 * Request code handed to the Play services error dialog so the activity's result callback can
	 * tell that dialog apart.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * True only if the manual switch is on and an active network reports connected; a null active
	 * network counts as offline.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (!manualOnline) {
			return false;
		}
		
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    return (info != null && info.isConnected());
	}
		
	/** 
	 * Flips the manual online/offline switch checked by isNetworkAvailable.
	 */
	public synchronized static void toggleOnline() {
		manualOnline = !manualOnline;
	}
	
	/**
	 * Answers from the cache only and never touches the network. A pass at t followed by a call at
	 * t+90 s gives 90000 < 120000 and returns true, while a call at t+150 s logs the age and
	 * returns false.
	 */
	public static boolean isPrestoAvailable_Local(Context context) {
		if (!NetUtils.isNetworkAvailable(context)) {
			// Going offline drops the cached pass, so the first call back online probes again.
			lastGoodPrestoCheck = 0;
			return false;
		} else {

			long curTime = System.currentTimeMillis();
			long upCheckDiff = curTime - lastGoodPrestoCheck;
			if (upCheckDiff < prestoUpCacheTime) {
				Log.d("PrestoTag.CL", "Presto up as of " + upCheckDiff + "ms ago, not checking again.");
				return true; 
			} else {
				Log.d("PrestoTag.CL", "Presto up last checked ago ms: " + upCheckDiff);
			}
		}
		return false;
	}

	/**
	 * Synchronized, so only one probe runs at a time and a caller that waited can reuse a pass
	 * through the cache.
	 */
	public synchronized static boolean isPrestoAvailable(Context context) {
		if (isPrestoAvailable_Local(context))
			return true;

		// HEAD request for a fixed small image. The host counts as up only if the reply is 200,
		// its Content-Length header equals PrestoUpSize exactly, and the whole round trip fits in
		// twice the timeout.
		String url = "https://" + PrestoConstants.getWebHost() + PrestoConstants.PrestoUpPath;
		boolean prestoUp = true;
		
		int timeout = 2000;
		long oldtime = System.currentTimeMillis();
		try {
			HttpURLConnection connection = NetUtils.makeRequest(context, "HEAD", url, timeout);
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				prestoUp = false;
			}

			String headerCS = connection.getHeaderField("Content-Length");
			// test what kind of response we got from this server
			if (headerCS == null || !headerCS.equals(PrestoConstants.PrestoUpSize)) {
				Log.d("PrestoTag.CL", "Was able to ask for up url, but didn't get back what we expected.");
				prestoUp = false;
			}

			long newtime = System.currentTimeMillis();
			long timediff = newtime-oldtime;
			// better be close enough
			if (prestoUp && timediff > timeout * 2) {
				Log.d("PrestoTag.CL", "presto up check too slow overall; " + timediff + "ms");
				prestoUp = false;
			}
			connection.disconnect();

			// Only a full pass refreshes the stamp; a failure leaves the old, already expired
			// value.
			if (prestoUp) {
				lastGoodPrestoCheck = System.currentTimeMillis();
				Log.d("PrestoTag.CL", "presto up check passed; overall time: " + timediff + "ms");
			}
		}
		catch (SocketTimeoutException ste) { 
			Log.d("PrestoTag.CL", "presto up check timed out (timeout is " + timeout + ")");
			prestoUp = false; // timeout
		}
		catch (Exception e) {
			// Any other failure, such as an I/O or TLS error, also reports the host as down.
			Log.e("PrestoTag.CL", "up check failed; non-timeout ", e);
			prestoUp = false;
		}
		return prestoUp;
	}
	
	/**
	 * Fails open: offline or a failed request returns true, and only an HTTP 426 (Upgrade
	 * Required) reply marks the app as out of date.
	 */
	public static boolean isAppUpToDate(Context context) {

		if (!NetUtils.isNetworkAvailable(context)) {
			return true;
		}

		String url = "https://" + PrestoConstants.getWebHost() + PrestoConstants.PrestoVersionCheck;
		boolean versionOutOfDate = false;

		try {
			HttpURLConnection conn = NetUtils.makeRequest(context, "HEAD", url);
			if (conn.getResponseCode() == 426) {
				versionOutOfDate = true;
			}
			conn.disconnect();
		} catch (Exception e) {
			Log.e("PrestoTag.CL", "version check failed", e);
			return true; // give the benefit of the doubt
		} 
		
		return !versionOutOfDate;
		
	}

	
	/**
	 * for one off connections to our domain, get all the configual stuff for us
	 * @param context
	 */
	public static HttpURLConnection makeRequest(Context context, String requestType, String url) throws Exception {
		// Overloads default the payload to null and the timeout to 0; a timeout of 0 leaves the
		// connection's timeouts unset.
		return makeRequest(context, requestType, url, null, 0);
	}
	
	public static HttpURLConnection makeRequest(Context context, String requestType, String url, int timeout) throws Exception {
		return makeRequest(context, requestType, url, null, timeout);
	}
	
	public static HttpURLConnection makeRequest(Context context, String requestType, String url, String payload) throws Exception {
		return makeRequest(context, requestType, url, payload, 0);
	}
	
	/**  
	 * if we pass in a full url with host make sure it's our host
	 * (this matters if we end up appending our cookies)
	 * if just a path, make full url in correct context
	 */
	public static HttpURLConnection makeRequest(Context context, String requestType, String url, String payload, int timeout) throws Exception {
		
		// Upper-casing makes the PUT/POST test below ignore case, so "post" still sends its
		// payload.
		requestType = requestType.toUpperCase(); // want request type in caps
		
		// Matches any URL that starts with "http" and contains the web host text anywhere after
		// it; the host string is used as regex text.
		Pattern domainStuff = Pattern.compile("http.*"+ PrestoConstants.getWebHost() + ".*");
		String url_firstSev = url.substring(0, Math.min(7, url.length()));
		
		// full URL with our domain (hopefully)
		if (url.matches(domainStuff.pattern())) {
		} else {
			// 3rd party full url
			if (url.startsWith("//")) {
				url = "https:" + url;
			} else {
		
				// just a path
				if (url_firstSev.equals("file://")) {
					throw new Exception("can't makeRequest to local file '" + url + "'");
				} else {
					if (!(url_firstSev.equals("http://")) && !(url_firstSev.equals("https:/"))) {
						url = "https://" + PrestoConstants.getWebHost() + url;
					}
				}
			}
		}
		
		Log.d("PrestoTag.CL", "making '" + requestType + "' request to '" + url + "'");
		
		HttpsURLConnection connection = null;
		HttpURLConnection smartConnection;
		OutputStream os;
		
		URL urlObj = new URL(url);
		// A fresh TLS context for each request; null key and trust managers mean the platform
		// defaults.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// use default trust manager
		sslContext.init(null, null, new SecureRandom());

		SSLSocketFactory sslSocketFactoryTLS = null;
		// wrap the factory on Android 4.4 and older
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			sslSocketFactoryTLS = new TLSSocketFactory( sslContext.getSocketFactory() );
		} else {
			sslSocketFactoryTLS = sslContext.getSocketFactory();
		}
		
		// openConnection does not connect, so every setting below must come before the response or
		// the output stream is first requested.
		smartConnection = (HttpURLConnection) urlObj.openConnection();
		// a plain http url, let through above, has no TLS to set up
		if (smartConnection instanceof HttpsURLConnection) {
			connection = (HttpsURLConnection) smartConnection;
			connection.setSSLSocketFactory(sslSocketFactoryTLS);
		}
		
		smartConnection.setRequestMethod(requestType);
		if (timeout > 0) { // were we asked to have a timeout?
			smartConnection.setConnectTimeout(timeout);
			smartConnection.setReadTimeout(timeout);
		}
		smartConnection.setRequestProperty("User-Agent", getUserAgent(context));
		
		// add any cookies the webview holds for this url
		String cookies = CookieManager.getInstance().getCookie(url);
		// Null means no cookies are stored for this URL. Otherwise the webview's cookies go along,
		// so native requests share the webview's session.
		if (cookies != null) {
			smartConnection.setRequestProperty("Cookie", cookies);
		}
		
		// Only PUT and POST with a non-null payload send a body. Getting the output stream opens
		// the connection, which is why all headers are set above.
		if (requestType.equals("PUT") || requestType.equals("POST")){
			if (payload != null) {
				smartConnection.setDoOutput(true);
				os = smartConnection.getOutputStream();
				os.write(payload.getBytes("UTF-8"));
				os.close();
			}
		}
		
		// The caller owns the returned connection: it reads the response and must disconnect it.
		return smartConnection;
	}
	
	//-------------------
	
	public static boolean isUserLoggedIn_Local(Context context) {
		// Same two-minute cache as the up probe, keyed on lastGoodLoginCheck; the context is not
		// used.
		long curTime = System.currentTimeMillis();
		long loginCheckDiff = curTime - lastGoodLoginCheck;
		if (loginCheckDiff < prestoUpCacheTime) {
			Log.d("PrestoTag.CL", "User logged into Presto as of " + loginCheckDiff + "ms ago, not checking again.");
			return true; 
		} 
		return false;
	}
	
	public static boolean isUserLoggedIn(Context context) {
		boolean gotCachedResult = isUserLoggedIn_Local(context);
		if (gotCachedResult) 
			return true;
		if (!isPrestoAvailable(context)) { // couldn't check - have we had a good check ever? use that until we timeout
			return lastGoodLoginCheck > 0;
		}
		String s;
    	JSONObject json;
    	// GET expecting JSON like {"login":{"status":"1"}}. Any other status, a missing key, an
    	// error reply or a parse failure ends in false.
    	String url = "https://" + PrestoConstants.getWebHost() + PrestoConstants.PrestoLoginCheckPath;

    	HttpURLConnection con = null;
    	try {
			con = makeRequest(context, "GET", url);
			InputStream inp = con.getInputStream();
			
            s = FileUtils.bufferedReaderToString(new BufferedReader(new InputStreamReader(inp)));
           
            json = new JSONObject(s);
            JSONObject login = json.getJSONObject("login");
            // Only a success refreshes the stamp; a false result does not clear an earlier good
            // check.
            if (login.getString("status").equals("1")) {
            	lastGoodLoginCheck = System.currentTimeMillis();
				return true;
            }
            
	    } catch (Exception e) {
	    	Log.e("PrestoTag.CL", "could not check login", e);
        } finally {
            // Disconnect runs on every path, including the early return true.
            if (con != null)
                con.disconnect();
        }
    	return false;
	}
	
	//-------------------
	public static void getFromServerIntoFile (String rawurl, Context context, File outputFile) throws Exception {
		// Conditional download. If outputFile exists, its date goes into If-Modified-Since, and a
		// 304 reply keeps the local copy. A 426 raises UpdateRecommendedException, and any other
		// body replaces the file in 4096-byte chunks.
		HttpURLConnection con = makeRequest(context, "GET", rawurl);
		if (outputFile.exists()) {
			// Must be set before getResponseCode, because that call sends the request.
			con.setRequestProperty("If-Modified-Since", DateUtils.getFormattedModifiedDate(outputFile));
		}
		
		int status = con.getResponseCode();
		// Other error codes are not tested here. getInputStream throws for 4xx and 5xx replies,
		// and it runs before the file is opened, so the old file survives.
		if (status != HttpURLConnection.HTTP_NOT_MODIFIED) {
			
			if (status == 426) {
				con.disconnect();
				throw new UpdateRecommendedException();
			}
			
			byte[] buffer = new byte[4096];
		    
			InputStream inp = con.getInputStream();
			// Opening the stream truncates any existing file, so from here a read failure must
			// delete it.
			OutputStream outp = new FileOutputStream(outputFile);

		    int bytesRead;
		    try {
		        while((bytesRead = inp.read(buffer)) != -1){
		    	    outp.write(buffer, 0, bytesRead);
		        }
		    } catch (IOException e) {
		        // a partial file would pass later If-Modified-Since checks as current
		        outp.close();
		        outputFile.delete();
		        con.disconnect();
		        throw e;
		    }
		    // A complete read closes the file; both branches reach the disconnect below.
		    outp.close();
    	} else {
    		Log.d("PrestoTag.CL", outputFile.getName() + " not modified");
    	}
    	con.disconnect();
	}
	
	//-------------------
	
    public static String getUserAgent(Context context) {
    	String version;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
			version = "version.not.found"; // should never happen
		}
    	// The package's versionName follows a fixed prefix; PrestoWebView puts this string in
    	// front of the webview's own agent.
    	return "PrestoApp.Android-" + version;
    }

	//-------------------

	public static File getCookieFile(Context context) {
		// Only builds the path inside the files directory; the file is neither created nor
		// checked.
		File outputFile = new File(context.getFilesDir().getAbsolutePath() + "/session.cookie");
		return outputFile;
	}
	//-------------------

	public static boolean checkPlayServices(Activity activity) {
		// Returns true only on SUCCESS. For a problem the user can fix, it also shows Google's
		// dialog tied to the request code; otherwise it just logs.
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		
		if (resultCode != ConnectionResult.SUCCESS) {

			if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
				GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("PrestoTag.CL", "This device is not supported.");
			}
			return false;
		}
		return true;
	}
	//-------------------
	
	public static void sendGCMTokenToServer(Context context, String token) throws Exception {

		// JSON built by hand: the token and device model go through JSONObject.quote for escaping,
		// while the timezone offset is placed between plain quotes.
		String payload = "{\"device\": { \"device_id\": " + JSONObject.quote(token) + ", " +
				"\"notification_type\": \"gcm\", " +
				"\"timezone_offset\": \"" + DateUtils.getTimezoneOffset() + "\", " +
				"\"name\": " + JSONObject.quote(Build.MODEL) + "} }";
		
		HttpURLConnection conn = NetUtils.makeRequest(context, "POST", PrestoConstants.PrestoDeviceRegistrationPath, payload);

		// getResponseCode sends the request and waits. The code is only logged, so a rejected
		// registration raises no exception.
		int responseCode = conn.getResponseCode();
		conn.disconnect();
		
		Log.d("PrestoTag.CL", "server returned a " + responseCode + " from device token request");
        
	}
	//------------------------------

	private static class NullHostNameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}

	}

}
