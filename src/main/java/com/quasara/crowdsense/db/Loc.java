/*
 * Holds a latitude and longitude pair; being Serializable, it can travel in an Intent extra or a
 * Bundle.
 */
package com.quasara.crowdsense.db;

import java.io.Serializable;

/**
 * A place in decimal degrees.
 */
public class Loc implements Serializable {

	private static final long serialVersionUID = 1L;
	private double lat;
	private double lon;

	public Loc(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
