/*
 * Serializable value object for one sampled map point. It holds position, signal-strength figures,
 * operator name, a timestamp, an activity code and several environmental readings, plus a list of
 * NetInfoRecord objects. Values are stored exactly as set, with no checks; the only derived values
 * are the E6 coordinate getters. The record list is transient, so Java serialization drops it, and
 * each constructor starts it as an empty list.
 */
package com.quasara.crowdsense.service;

import android.location.Location;

import com.quasara.crowdsense.db.NetInfoRecord;

import java.io.Serializable;
import java.util.ArrayList;

public class CSLPoint implements Serializable
{
	/**
	 * Fixed so that serialized points still load after compatible field changes; changing it makes
	 * previously serialized data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 65945135819083697L;
	
	/**
	 * All default to 0 until set; nothing here keeps mindBm <= avgdBm <= maxdBm or ties count to
	 * them.
	 */
	private int color, dBm, mindBm, maxdBm, avgdBm, count;
	private double latitude, longitude,  dSoundDbm, dVelcMedia, dPresionAtm, dTempAmbiente, dHumRelativa, dAltitud;
	private String opName;
	private long ts;
	private int activity;

	/**
	 * Transient, so serialization does not write it. Deserialization does not run these
	 * constructors, so on a deserialized point this field is null until setmLisNetInfoRecords is
	 * called.
	 */
	private transient ArrayList<NetInfoRecord> mLisNetInfoRecords;

//==================================================================================================
	public CSLPoint()
	{
		// Starts empty, so getmLisNetInfoRecords returns a non-null list on a freshly built point.
		mLisNetInfoRecords = new ArrayList<NetInfoRecord>();
	}
//==================================================================================================
	public CSLPoint(Location aLocation)
	{
		// Only latitude and longitude are taken from the Location; its time, altitude and other
		// values are not copied and those fields stay 0 until set. A null Location throws
		// NullPointerException here.
		latitude = aLocation.getLatitude();
		longitude = aLocation.getLongitude();
		mLisNetInfoRecords = new ArrayList<NetInfoRecord>();
	}
//==================================================================================================
	public CSLPoint(double aLatitude, double aLongitude)
	{
		latitude = aLatitude;
		longitude = aLongitude;
		// Same as the Location constructor but from raw degrees; the values are not range-checked.
		mLisNetInfoRecords = new ArrayList<NetInfoRecord>();
	}
//==================================================================================================
	public void setTs(long ts)
	{
		this.ts = ts;
	}
//==================================================================================================
	public long getTs()
	{
		return this.ts;
	}
//==================================================================================================
	public void setActivity(int activity)
	{
		this.activity = activity;
	}
//==================================================================================================
	public int getActivity()
	{
		return this.activity;
	}
//==================================================================================================
	public void setdSoundDbm(double dSoundDbm)
	{
		this.dSoundDbm = dSoundDbm;
	}
//==================================================================================================
	public double getdSoundDbm()
	{
		return this.dSoundDbm;
	}
//==================================================================================================
	public void setdVelcMedia(double dVelcMedia)
	{
		this.dVelcMedia = dVelcMedia;
	}
//==================================================================================================
	public double getdVelcMedia()
	{
		return this.dVelcMedia;
	}
//==================================================================================================
	public void setdPresionAtm(double dPresionAtm)
	{
		this.dPresionAtm = dPresionAtm;
	}
//==================================================================================================
	public double getdPresionAtm()
	{
		return this.dPresionAtm;
	}
//==================================================================================================
	public void setdTempAmbiente(double dTempAmbiente)
	{
		this.dTempAmbiente = dTempAmbiente;
	}
//==================================================================================================
	public double getdTempAmbiente()
	{
		return this.dTempAmbiente;
	}
//==================================================================================================
	public void setdHumRelativa(double dHumRelativa)
	{
		this.dHumRelativa = dHumRelativa;
	}
//==================================================================================================
	public double getdHumRelativa()
	{
		return this.dHumRelativa;
	}
//==================================================================================================
	public void setdAltitud(double dAltitud)
	{
		this.dAltitud = dAltitud;
	}
//==================================================================================================
	public double getdAltitud()
	{
		return this.dAltitud;
	}
//==================================================================================================
	public void setOpName(String opName)
	{
		this.opName = opName;
	}
//==================================================================================================
	public String getOpName()
	{
		return this.opName;
	}
//==================================================================================================
	public void setmLisNetInfoRecords(ArrayList<NetInfoRecord> mLisNetInfoRecords)
	{
		// Stores the caller's list itself rather than a copy, and accepts null, after which the
		// getter returns null.
		this.mLisNetInfoRecords = mLisNetInfoRecords;
	}
//==================================================================================================
	public ArrayList<NetInfoRecord> getmLisNetInfoRecords()
	{
		// Returns the live list, so a caller that adds to it changes this point's records.
		return this.mLisNetInfoRecords;
	}
//==================================================================================================
	public void setLatitude(double aLatitude)
	{
		latitude = aLatitude;
	}
//==================================================================================================
	public double getLatitude()
	{
		return latitude;
	}
//==================================================================================================
	public void setLongitude(double aLongitude)
	{
		longitude = aLongitude;
	}
//==================================================================================================
	public double getLongitude()
	{
		return longitude;
	}
//==================================================================================================
	public int getdBm()
	{
		return dBm;
	}
//==================================================================================================
	public void setdBm(int dBm)
	{
		// Independent of the min, max and average fields; setting it updates none of them.
		this.dBm = dBm;
	}
//==================================================================================================
	public int getMindBm()
	{
		return mindBm;
	}
//==================================================================================================
	public void setMindBm(int mindBm)
	{
		this.mindBm = mindBm;
	}
//==================================================================================================
	public int getMaxdBm()
	{
		return maxdBm;
	}
//==================================================================================================
	public void setMaxdBm(int maxdBm)
	{
		this.maxdBm = maxdBm;
	}
//==================================================================================================
	public int getAvgdBm()
	{
		return avgdBm;
	}
//==================================================================================================
	public void setAvgdBm(int avgdBm)
	{
		this.avgdBm = avgdBm;
	}
//==================================================================================================
	public int getColor()
	{
		return (color);
	}
//==================================================================================================
	public void setColor(int c)
	{
		// Stored exactly as passed; nothing in this class derives it from the signal values.
		color = c;
	}
//==================================================================================================
	public int getLongitudeE6()
	{
		// Scales degrees to micro-degrees and truncates toward zero through the int cast: 1.25
		// gives 1250000, -1.25 gives -1250000, and 1.2500009 also gives 1250000. The full ±180
		// degree range, at most ±180000000, fits in an int.
		return((int)(longitude * 1E6));
	}
//==================================================================================================
	public int getLatitudeE6()
	{
		// Same scaling and truncation as getLongitudeE6; ±90 degrees gives at most ±90000000.
		return((int)(latitude * 1E6));
	}
//==================================================================================================
	public int getCount()
	{
		return(count);
	}
//==================================================================================================
	public void setCount(int c)
	{
		// Stored as given; nothing here updates count when records are added to the list.
		count = c;
	}
//==================================================================================================
}
