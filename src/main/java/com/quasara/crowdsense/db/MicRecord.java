/*
 * Holds one sound-level sample with its location and timestamp, and turns it into a KML Placemark.
 */
package com.quasara.crowdsense.db;

import java.io.Serializable;

public class MicRecord implements Serializable{

	private static final long serialVersionUID = 1L;
	private double db;
	private Loc loc;
	private long ts;
		
	public double getDb() {
		return db;
	}
	public void setDb(double db) {
		this.db = db;
	}
	public Loc getLoc() {
		return loc;
	}
	public void setLoc(Loc loc) {
		this.loc = loc;
	}
	public long getTs() {
		return ts;
	}
	public void setTs(long ts) {
		this.ts = ts;
	}
	public MicRecord(double db, Loc loc, long ts) {
		super();
		this.db = db;
		this.loc = loc;
		this.ts = ts;
	}
	
	/**
	 * Throws NullPointerException if loc was never set. Coordinates are written longitude first,
	 * as KML expects, e.g. "-3.7,40.4".
	 */
	public String toKml(){
		
		// db is printed with Java's default double text, so 54.3 becomes "54.3" with no rounding;
		// ts is not written into the Placemark.
		String record = "";
		record += "<Placemark><name>Sound dB</name><description>" + db + "</description>" +
				"<Point><coordinates>" + loc.getLon() + "," + loc.getLat() + "</coordinates></Point>" +
				"</Placemark>";
		return record;
	}
	
}
