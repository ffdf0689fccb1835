/*
 * Holds the request paths on the web host, string keys, local file names, and the web host itself,
 * which setWebHost(Context) reads from the app's BuildConfig WEB_HOST field through reflection.
 * Only hosts ending in the fixed domain are accepted, and getWebHost throws until one has been, so
 * any code building a URL needs setWebHost to have run first. The directory helpers create the
 * files directory and its webfiles and tmp subfolders on demand.
 */
package com.bravivik.presto.pcl;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class PrestoConstants {

	public static final String PrestoMapPath = "/site/Map?app=1";
	public static final String PrestoEvalTemplatePath = "/evaltpl.php";
	public static final String PrestoScaffoldPath = "/site/AppScaffold";
	public static final String PrestoShopperLoginPath = "/site/EvaluatorSignup";
	// api paths
	public static final String PrestoMapTargets = "/api/map_targets";
	public static final String PrestoDeviceRegistrationPath = "/api/device?makeNew=1";
	public static final String PrestoLoginCheckPath = "/api/login/1";
	public static final String PrestoSurveyInfoPath = "/api/idset";
	public static final String PrestoSurveyInfoListPath = "/api/idsets";
	// misc/others
	public static final String PrestoUpPath = "/images/pixel.png";
	/**
	 * Compared as text with the Content-Length header of the PrestoUpPath reply in
	 * NetUtils.isPrestoAvailable.
	 */
	public static final String PrestoUpSize = "128";
	public static final String PrestoVersionCheck = "/version_check.php";

	
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

	public static final String RAW_URL = "rawurl";
	
	
	private static final String validDomain = "webhost.example";
	/**
	 * Null until setWebHost accepts a host; static, so one value is shared across the app.
	 */
	private static String prestoWebHost;

	public static final String LocalCurrentCacheIDPath = "/evalstatusid.txt";
	public static final String LocalScaffoldIndexPath = "/index.html";
	public static final String LocalIndexDigestFile = "/index.md5";

	/**
	 * Reversing both strings turns the suffix test into a prefix test: "a.webhost.example" is
	 * accepted, while "webhost.example.other" is not. Null or rejected input leaves the current
	 * host unchanged.
	 */
	public static void setWebHost(String newHost) {

		if (newHost == null)
			return;

		// only accept hosts that end in our domain
		String reversePrestoR = new StringBuffer(validDomain).reverse().toString();
		String reverseHostR = new StringBuffer(newHost).reverse().toString();

		if (reverseHostR.indexOf(reversePrestoR) == 0) {
			prestoWebHost = newHost;
		}
	}



	/**
	 * A missing WEB_HOST field makes getBuildConfigValue return null, which the other overload
	 * ignores.
	 */
	public static void setWebHost(Context mainContext) {
		String newHost;
		newHost = (String) getBuildConfigValue(mainContext, "WEB_HOST");

		setWebHost(newHost);
	}
	
	public static boolean hasWebHost() {
		return prestoWebHost != null;
	}

	/**
	 * Compares the whole string, so it expects a bare host: "webhost.example" and
	 * "m.webhost.example" pass, but "xwebhost.example" fails.
	 */
	public static boolean isAPrestoHost(String rawurl) {

		if (rawurl == null)
			return false;

		// the host must be our domain itself or one of its subdomains
		if (rawurl.equals(validDomain) || rawurl.endsWith("." + validDomain)) {
			return true;
		}
		return false;
	}
	
	public static String getWebHost() {

		// Throws Error rather than Exception, so catch (Exception) blocks such as those in
		// NetUtils do not swallow it.
		if (prestoWebHost == null) {
			throw new Error("Missing web host! Call setWebHost(context) in main activity onResume!");
		}
		return prestoWebHost;
	}

	/**
	 * Returns the app's files directory, creating it if missing.
	 * @param context
	 * @return
	 */

    public static File getFileBaseDir(Context context) {
        File fileDirs = context.getFilesDir();
        if (!fileDirs.exists()) {
            fileDirs.mkdirs();
        }
        return fileDirs;
    }
	
	public static String getWebFileBasePath(Context context) {

		// A webfiles folder under the files directory, returned as an absolute path string.
		File baseDir = new File(getFileBaseDir(context), "webfiles");
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		return baseDir.getAbsolutePath();
	}
	
	
	public static File getCacheDir(Context context) {
		File baseDir = getFileBaseDir(context);
		// A tmp folder under the app's files directory, not the system cache directory.
		File cacheFileDir = new File(baseDir, "tmp");
		if (!cacheFileDir.exists()) {
			cacheFileDir.mkdirs();
		}

		return cacheFileDir;
	}

    /**
     * Reads a public static field by name through reflection. Any failure is logged and returns
     * null, including a null class from getAppClass, which makes getField throw.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
        	Class<?> buildConfigClass = getAppClass(context, "BuildConfig");
            return buildConfigClass.getField(fieldName).get(null);
        } catch (Exception e) {
        	Log.e("PrestoTag.CL", "could not get BuildConfig var", e);
            return null;
        }
    }
    
    /**
     * Looks up the passed in class by its plain name, then prefixed with the app's
     * package name, then prefixed with the parent of the app's package name.
     * @param endSig
     * @return the class, or null if none was found
     */
    public static Class getAppClass(Context context, String endSig)
    {
    	Class retClass;
    	try {
        	// For package "a.b.c" and "BuildConfig", the lookup tries "BuildConfig", then
        	// "a.b.c.BuildConfig", then "a.b.BuildConfig".
        	retClass = context.getClassLoader().loadClass(endSig);
    	} catch (ClassNotFoundException cnf) {
    		try {
            	retClass = Class.forName(context.getPackageName() + "." + endSig);
        	} catch (ClassNotFoundException cnf2) {
        		try {
        			// If the package name has no dot, lastIndexOf gives -1 and substring throws;
        			// the broad catch turns that into null as well.
        			String packageName = context.getPackageName().substring(0, context.getPackageName().lastIndexOf("."));
        			retClass = Class.forName(packageName + "." + endSig);
            	} catch (Exception e) {
            		retClass = null;
            		Log.e("PrestoTag.CL", "Could not find " + endSig + " class; did you forget to create a version in your app?", cnf2);
            	}
        	}
    	}
    	return retClass;
    }
	
}
