package com.google.android.gms.location;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' ActivityRecognitionClient. It only keeps the current request
 * (static, since getClient may return a new object each time) so a test can see it; no activity
 * detection happens, as that needs the device's sensors and the Play services app, which no machine
 * here has.
 */
public class ActivityRecognitionClient {
	private static PendingIntent requestedIntent;
	private static long requestedInterval = -1;

	ActivityRecognitionClient() {
	}

	/**
	 * Returns nothing, and no update ever reaches callbackIntent, whereas the real call returns a
	 * Task and has results delivered to that intent.
	 */
	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		synchronized (ActivityRecognitionClient.class) {
			requestedInterval = detectionIntervalMillis;
			requestedIntent = callbackIntent;
		}
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		synchronized (ActivityRecognitionClient.class) {
			if (requestedIntent != null && requestedIntent.equals(callbackIntent)) {
				requestedIntent = null;
				requestedInterval = -1;
			}
		}
	}

	public static synchronized PendingIntent getRequestedIntent() {
		return requestedIntent;
	}

	/** -1 when nothing is requested. */
	public static synchronized long getRequestedInterval() {
		return requestedInterval;
	}
}
