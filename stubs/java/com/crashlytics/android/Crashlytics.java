package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics. The real crash-report service is out of reach here and is not rebuilt;
 * this is a plain stand-in.
 */
public class Crashlytics extends Kit {
	public Crashlytics() {
	}
}
