/*
 * Names connection-speed levels, each with a bandwidth figure; since enum constants are shared,
 * setExactBandwidth changes the figure for every holder.
 */
package com.quasara.crowdsense.connectionClass;

public enum ConnectionQuality {

	POOR(0.1), MODERATE(150.0), GOOD(550.0), EXCELLENT(2000.0), UNKNOWN(0.0);

	private double mBandwidth;

	private ConnectionQuality(double bandwidth) {
		mBandwidth = bandwidth;
	}

	public double getExactBandwidth() {
		return mBandwidth;
	}

	public void setExactBandwidth(double exactBandwidth) {
		mBandwidth = exactBandwidth;
	}
}
