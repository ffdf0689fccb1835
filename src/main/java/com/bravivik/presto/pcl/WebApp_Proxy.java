/*
 * Lets page script run an HTTP request through native code and get back one JSON string holding
 * status, content type, body text and headers. NetUtils checks connectivity and sends the request;
 * any failure becomes a made-up status with an error body instead of a thrown exception.
 */
package com.bravivik.presto.pcl;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class WebApp_Proxy extends WebApp {
	public WebApp_Proxy(Context context) {
		super(context);
	}	
	
	@JavascriptInterface
	public String request(String method, String requestUrl, String postData) {
		int optStatus;
		String optContentType = "text/html";
		String optLocation = null;
		String r;
		
		try {
			if (!NetUtils.isNetworkAvailable(context)) {
				throw new Exception("known offline");
			}
			
			HttpURLConnection urlConnection = NetUtils.makeRequest(context, method, requestUrl, postData);			
			int resCode = urlConnection.getResponseCode();
			Log.d("PrestoTag.CL", "Response code is " + resCode);
			optContentType = urlConnection.getHeaderField("Content-Type");
			optLocation = urlConnection.getHeaderField("Location");
			
			// Codes of 400 and above carry their body on the error stream, so a 404 page is still
			// returned as responseText.
			InputStream pageContents = (resCode < 400)
				? urlConnection.getInputStream() 
				: urlConnection.getErrorStream();
			
			// an answer without a body has no stream to read
			r = (pageContents == null) ? "" : FileUtils.bufferedReaderToString(
				new BufferedReader(new InputStreamReader(pageContents))
			);
			optStatus = resCode; //if success
		} catch (Exception e) {
			// Connectivity is checked again after the failure: 408 if the network is down now, 418
			// for any other failure while online.
			if (!NetUtils.isNetworkAvailable(context)) {
				optStatus = 408;
			} else {
				optStatus = 418;
			}
			r = "{ \"error\": \"Proxy could not execute request; " + e + "\"}";
		}
		
		// Each text value goes through JSONObject.quote, the status is written as a JSON string,
		// and Location is added only when the server sent one.
		String result = "{ \"status\": \"" + optStatus + "\", \"contentType\": "
			+ JSONObject.quote(optContentType) + ", \"responseText\": "			
			+ JSONObject.quote(r)
			+ ", \"headers\": { \"Content-Type\": " + JSONObject.quote(optContentType)
				+ (optLocation == null ? "" : ", \"Location\": " + JSONObject.quote(optLocation))			
			+ "}}";
		
		return result;
	}
}
