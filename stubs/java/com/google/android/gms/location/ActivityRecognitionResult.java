package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' ActivityRecognitionResult. The real library needs the Play
 * services app, which no machine here has. The result travels in an intent as a Serializable extra
 * under EXTRA_KEY: callers use intent.putExtra(ActivityRecognitionResult.EXTRA_KEY, result).
 */
public class ActivityRecognitionResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String EXTRA_KEY = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

	/**
	 * Holds only the most probable activity and travels as a Serializable; the real class is
	 * Parcelable and also lists every probable activity.
	 */
	private final DetectedActivity mostProbableActivity;
	private final long time;
	private final long elapsedRealtimeMillis;

	public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time,
			long elapsedRealtimeMillis) {
		this.mostProbableActivity = mostProbableActivity;
		this.time = time;
		this.elapsedRealtimeMillis = elapsedRealtimeMillis;
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_KEY);
	}

	@SuppressWarnings("deprecation")
	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) return null;
		Object extra = intent.getSerializableExtra(EXTRA_KEY);
		return extra instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) extra : null;
	}
}
