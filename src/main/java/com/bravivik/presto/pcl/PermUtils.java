package com.bravivik.presto.pcl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermUtils {

	/**
	 * True when permName is not granted. WRITE_EXTERNAL_STORAGE never counts as needed above API
	 * 32 (S_V2).
	 */
	public static boolean needsPermission(Context context, String permName) {
		// no longer needing write perm ...
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && permName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Log.d("PrestoTag.CL", "build v33+ write storage perm check; no longer required.");
			return false;
		}

		return ContextCompat.checkSelfPermission(context, permName) != PackageManager.PERMISSION_GRANTED;
	}

	public static void showRationale(Context context, int messageRsrcId) {
		String msg = context.getString(messageRsrcId);

		// Strips <u> and </u> tags from the string resource, because a toast shows plain text.
		msg = msg.replaceAll("<\\/?u>","");

		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 125);
		toast.show();
	}

	/**
	 * Requests the Manifest Permission specified by permissionName from the user,
	 * if that permission hasn't already been granted.
	 *
	 * If the system says a rationale should be shown, the string resource rationaleRsrcId
	 * is shown to the user in a toast before the request is made.
	 *
	 * If the application already has this permission, nothing is requested.
	 * @param currentActivity
	 * @param permissionName
	 * @param requestId
	 * @param rationaleRsrcId
	 */
	public static void loadPermission(Activity currentActivity, String permissionName, int requestId, int rationaleRsrcId) {

		// check if we already have this permission
		if (!PermUtils.needsPermission(currentActivity, permissionName)) {
			Log.d("PrestoTag.CL", "already have perm " + permissionName);
			return;
		}

		// need to ask for permission ...

		// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permissionName)) {
			// Show the rationale in a toast
			PermUtils.showRationale(currentActivity, rationaleRsrcId);
		} // end rationale block

		// The request is made whether or not a rationale was shown. The result comes back in the
		// activity's permission callback under requestId.
		ActivityCompat.requestPermissions(currentActivity,
				new String[]{permissionName},
				requestId);
	}

}
