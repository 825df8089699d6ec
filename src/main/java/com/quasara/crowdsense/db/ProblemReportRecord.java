/*
 * Holds one problem report made by a user, filled from a Bundle and written out as a single
 * quoted, semicolon-separated text record. Its setters allow each value to be changed after it is
 * built.
 */
package com.quasara.crowdsense.db;

import android.os.Bundle;

import com.quasara.crowdsense.common.Constants;

import java.io.Serializable;

public class ProblemReportRecord implements Serializable {
	private String mUuid;
	private double mLatitude;
	private double mLongitude;
	private long mTimestamp;
	private String mProblemType;
	private String mProblemText;

	/**
	 * A missing key gives 0 or 0.0 for the numeric fields and null for the strings, and a null
	 * string later prints as "null" in toCSV; a null Bundle throws NullPointerException.
	 */
	public ProblemReportRecord(Bundle problem) {
		super();
		this.mTimestamp = problem.getLong(Constants.KEY_REPORT_PROB_TIMESTAMP);
		this.mUuid = problem.getString(Constants.KEY_REPORT_PROB_UUID);
		this.mProblemType = problem.getString(Constants.KEY_REPORT_PROB_PROBLEM_TYPE);
		this.mProblemText = problem.getString(Constants.KEY_REPORT_PROB_PROBLEM_TEXT);
		this.mLatitude = problem.getDouble(Constants.KEY_REPORT_PROB_LAT);
		this.mLongitude = problem.getDouble(Constants.KEY_REPORT_PROB_LONG);
	}

	private static final long serialVersionUID = -1080279263196405495L;

	/**
	 * @return ProblemReport as CSV
	 * 
	 */
	public String toCSV() {
		String CSVRecord = "";
		// Order is timestamp, uuid, type, text, latitude, longitude, and the record ends with "--"
		// instead of a newline; for example ts 1000 and uuid "a" start as "1000";"a";.
		CSVRecord += "\"" + mTimestamp + "\";" + "\"" + mUuid + "\";" + "\"" + mProblemType +	"\";" + "\"" + mProblemText + "\";" + "\"" + mLatitude + "\";" + "\"" + mLongitude + "\"" + "--";
		return CSVRecord;
	}

	public String getUuid() {
		return mUuid;
	}

	public void setUuid(String uuid) {
		mUuid = uuid;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	/**
	 * Named for record time, but reads and writes the same mTimestamp that toCSV prints first.
	 */
	public long getRecordTime() {
		return mTimestamp;
	}

	public void setRecordTime(long recordTime) {
		mTimestamp = recordTime;
	}

	public String getProblemType() {
		return mProblemType;
	}

	public void setProblemType(String problemType) {
		mProblemType = problemType;
	}

	public String getProblemText() {
		return mProblemText;
	}

	public void setProblemText(String problemText) {
		mProblemText = problemText;
	}
}
