package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil. The real library asks the Play
 * services app, which no machine here has; this one answers from a settable value, SUCCESS by
 * default.
 */
public class GooglePlayServicesUtil {
	private static volatile int availability = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	/** Only tests call this, to play a device without (or with an old) Play services. */
	public static void setAvailability(int code) {
		availability = code;
	}

	public static boolean isUserRecoverableError(int code) {
		return code == ConnectionResult.SERVICE_MISSING
				|| code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| code == ConnectionResult.SERVICE_DISABLED;
	}

	/** A plain dialog; it is not shown here, the caller decides. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Any code, SUCCESS included, gets a message-only dialog; the real one offers a button to
		// resolve the error, or returns null when there is nothing to resolve.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is not available on this device (error "
						+ errorCode + ").")
				.create();
	}
}
