/*
 * A map point that also carries signal readings for a place: current, minimum, maximum and average
 * dBm, plus a display color. Every constructor passes straight to osmdroid's GeoPoint, so the
 * reading fields start at 0 until their setters are called. Serializable lets a whole point,
 * position and readings together, be written out and read back.
 */
package com.quasara.crowdsense.objects;

import android.location.Location;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class CellGeoPoint extends GeoPoint implements Serializable {

	/**
	 * A fixed version id. Serialized points stay readable only while this id and a compatible
	 * field layout are kept.
	 */
	private static final long serialVersionUID = 6594513546819083697L;
	
	// CAMPOS DE INFORMACIÓN
    private int dBm;
    private int mindBm;
    private int maxdBm;
    private int avgdBm;
    private int color; 
    
    public CellGeoPoint(Location aLocation) {
		super(aLocation);
	}

	public CellGeoPoint(GeoPoint aGeopoint) {
		super(aGeopoint);
	}

	
	public CellGeoPoint(CellGeoPoint aCeldaGeo) {
		super(aCeldaGeo);		
	}

	/**
	 * E6 values are degrees times one million; for example, 41.5 degrees is 41500000.
	 */
	public CellGeoPoint(int aLatitudeE6, int aLongitudeE6) {
		super(aLatitudeE6, aLongitudeE6);
	}

	public CellGeoPoint(double aLatitude, double aLongitude) {
		super(aLatitude, aLongitude);
	}

	public CellGeoPoint(int aLatitudeE6, int aLongitudeE6, int aAltitude) {
		super(aLatitudeE6, aLongitudeE6, aAltitude);
	}

	public CellGeoPoint(double aLatitude, double aLongitude, double aAltitude) {
		super(aLatitude, aLongitude, aAltitude);
	}
	
	public int getdBm() {
		return dBm;
	}
	
	public void setdBm(int dBm) {
		this.dBm = dBm;
	}
    
    public int getMindBm() {
		return mindBm;
	}
	
	public void setMindBm(int mindBm) {
		this.mindBm = mindBm;
	}
	
	public int getMaxdBm() {
		return maxdBm;
	}
	
	public void setMaxdBm(int maxdBm) {
		this.maxdBm = maxdBm;
	}
	
	public int getAvgdBm() {
		return avgdBm;
	}
	
	public void setAvgdBm(int avgdBm) {
		this.avgdBm = avgdBm;
	}
    
    public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

}
