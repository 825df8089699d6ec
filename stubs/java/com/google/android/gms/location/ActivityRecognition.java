package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services' ActivityRecognition: hands out a client that only records
 * what was requested. Real activity detection needs the device's sensors and the Play services
 * app, which no machine here has.
 */
public class ActivityRecognition {
	public static ActivityRecognitionClient getClient(Context context) {
		return new ActivityRecognitionClient();
	}
}
