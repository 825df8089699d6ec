package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Tracker: keeps the tracking id and sends nothing. The real one
 * reports to Google's servers, which are out of reach here.
 */
public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}
}
