/*
 * Holds one measurement: cellular signal statistics and cell identifiers, the location fix and its
 * quality, readings from the environment sensors and the sound level, roaming and service state, a
 * problem report and transfer speeds, all filled through setters. toCSV joins them into one
 * quoted, semicolon-separated line. Two of its columns hold JSON made by Gson from a shared static
 * builder: the list of NetInfoRecord and CrowdSenseService.mPhonebuild, which is read when the
 * line is built. setLoc fills the latitude, longitude, precision and provider from an Android
 * Location all at once.
 */
package com.quasara.crowdsense.db;

import android.location.Location;

import com.quasara.crowdsense.service.CrowdSenseService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One measurement row. Serializable: the Gson builder is shared by all records, and the network
 * list is serialised with the record.
 */
public class SignalRecord implements Serializable{
	
	private static final long serialVersionUID = 1352345L;
	private long ts;
	private String uuid;
	private int dBm;
	private int mindBm;
	private int maxdBm;
	private int avgdBm;
	private String opName;

	private int lac;
	private int cid;
	private int psc;
	private double latitude;
	private double longitude;
	private String tech;
	private String netType;
	private double altitude;

	/**
	 * Kept as strings and written as given into the last two CSV columns, download first and then
	 * upload.
	 */
	private String mUploadSpeed;
	private String mDownloadSpeed;
	private String mProblemType;
	private String mProblemText;

	/**
	 * precision and provider are also set by setLoc, whichever of the two setters runs last wins.
	 */
	private double speed;
	private int satelites;
	private int precision;
	private String provider;

	/**
	 * serviceState and activity are stored and exported as plain ints with no mapping here.
	 */
	private int serviceState;
	private int activity;
	private boolean advancedMode;

	private double sndDbm;
	private double pressure;
	private double amb_temperature;
	private double rel_humidity;
	private boolean roaming;
	private double distance;

	/**
	 * Static, so it is shared by every record and left out of Java serialisation; each JSON call
	 * builds a fresh Gson from it.
	 */
	private static final GsonBuilder gsonb = new GsonBuilder();
	/**
	 * Starts empty, so NetInfotoJson gives "[]" when no networks were set.
	 */
	private ArrayList<NetInfoRecord> mListNetInfoRecord = new ArrayList<NetInfoRecord>();

	/**
	 * Counting from 1, a record has 35 columns: "android" is column 22, the network JSON is 27 and
	 * the phone build JSON is 29, and the line ends with a newline. A null string prints as
	 * "null", and JSON such as {"a":1} is written as {""a"":1}.
	 */
	public String toCSV() {
		String CSVRecord = "";
	
		// Column order is fixed, and readers of the CSV depend on it: "CTTI" and "android" are
		// constant columns at positions 3 and 20. netType is not written, and distance is written
		// raw rather than rounded as getDistance does. The quotes in the JSON columns are doubled.
		CSVRecord += "\"" + ts + "\"" + ";" + "\"" + uuid + "\"" + ";" + "\"CTTI\"" +
				";" + "\"" + latitude + "\"" + ";" + "\"" + longitude + "\"" + ";" + "\"" +dBm +
				"\"" + ";" + "\"" +mindBm + "\"" + ";" + "\"" + maxdBm + "\"" + ";" + "\"" + avgdBm +
				"\"" + ";" + "\"" +opName + "\"" + ";" + "\"" + lac + "\"" + ";" + "\"" + cid +
				"\"" + ";" + "\"" +psc + "\"" + ";" + "\"" + tech + "\"" + ";" + "\"" + speed +
				"\"" + ";" + "\"" + satelites + "\"" + ";" + "\"" +precision + "\"" + ";" + "\"" + provider +
				"\"" + ";" + "\"" + serviceState + "\"" + ";" +"\"" + activity + "\"" + ";" + "\"" + sndDbm +
				"\"" + ";" + "\"android\"" + ";" + "\"" + pressure + "\"" + ";" + "\"" + amb_temperature +
				"\"" + ";" + "\"" + rel_humidity + "\"" + ";" + "\"" + altitude + "\"" + ";" + "\"" + NetInfotoJson().replace("\"", "\"\"") + "\"" + ";" + "\"" + roaming + "\"" +
						";" + "\"" + 	PhoneBuildInfotoJson().replace("\"", "\"\"") + "\"" + ";" + "\"" + distance + "\""+ ";" + "\"" + advancedMode 
				+ "\"" + ";" + "\"" + mProblemType + "\"" + ";" + "\"" + mProblemText + "\"" + ";" + "\"" + mDownloadSpeed 
				+ "\"" + ";" + "\"" + mUploadSpeed + "\"" + "\n";
		return CSVRecord;
	}
	
	public String NetInfotoJson(){
		    	
    	// With Gson's defaults, one entry with networkType "WIFI" and rssi -60 comes out as
    	// [{"networkType":"WIFI",...,"rssi":-60,...}], and null fields are left out.
    	Gson gson = gsonb.create();
    	
   	return 	gson.toJson(mListNetInfoRecord);
    }

	public String PhoneBuildInfotoJson(){
		Gson gson = gsonb.create();
		// Reads the service's static field at call time, so the CSV shows whatever value the
		// service holds at that moment.
		return gson.toJson(CrowdSenseService.mPhonebuild);
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAltitude() {
		return altitude;
	}
	public void setPressure(double pressure) {
		this.pressure = pressure;
	}

	public double getPressure() {
		return pressure;
	}
	
	public void setAmb_temperature(double amb_temperature) {
		this.amb_temperature = amb_temperature;
	}

	public double getAmb_temperature() {
		return amb_temperature;
	}
	
	public void setRel_humidity(double rel_humidity) {
		this.rel_humidity = rel_humidity;
	}

	public double getRel_humidity() {
		return rel_humidity;
	}

	
	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public int getLac() {
		return lac;
	}

	public void setLac(int lac) {
		this.lac = lac;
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

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getPsc() {
		return psc;
	}

	public void setPsc(int psc) {
		this.psc = psc;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getTech() {
		return tech;
	}

	public void setTech(String tech) {
		this.tech = tech;
	}

	/**
	 * The accuracy is cut to an int toward zero, so 12.9 becomes 12; this replaces any earlier
	 * precision or provider, leaves altitude and speed alone, and a null loc throws
	 * NullPointerException.
	 */
	public void setLoc(Location loc) {
		this.latitude = loc.getLatitude();
		this.longitude = loc.getLongitude();	
		this.precision = (int)loc.getAccuracy();
		this.provider = loc.getProvider();
	}

	public void setNetType(String netType) {
		this.netType = netType;	
	}
	
	public String getNetType() {
		return this.netType;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}
	
	public double getSpeed() {
		return this.speed;
	}
	

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show up in the
	 * JSON.
	 */
	public void setmListNetInfoRecord(ArrayList<NetInfoRecord> getWiFiNetInfo) {
		this.mListNetInfoRecord = getWiFiNetInfo;
	}

	public ArrayList<NetInfoRecord> getmListNetInfoRecord() {
		return mListNetInfoRecord;
	}
	public int getSatelites() {
		return satelites;
	}

	public void setSatelites(int satelites) {
		this.satelites = satelites;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}
	
	public double getSndDbm() {
		return sndDbm;
	}

	public void setSndDbm(double sndDbm) {
		this.sndDbm = sndDbm;
	}
	
	public int getServiceState() {
	        return serviceState;
        }

	public void setServiceState(int serviceState) {
	        this.serviceState = serviceState;
        }
	
	public int getActivity() {
	        return activity;
        }

	public void setActivity(int activity) {
	        this.activity = activity;
        }
	
	public boolean isRoaming() {
	        return roaming;
        }

	public void setRoaming(boolean roaming) {
	        this.roaming = roaming;
        }
	
	/**
	 * Math.round gives a long that is widened back to double, so 12.5 gives 13.0 and -2.5 gives
	 * -2.0; toCSV reads the field directly and gets the unrounded value.
	 */
	public double getDistance() {
			       
	        return Math.round(this.distance);
        }

	public void setDistance(double distance) {
	        this.distance = distance;
        }
	
	public boolean isAdvancedMode() {
	        return advancedMode;
        }

	public void setAdvancedMode(boolean advancedMode) {
	        this.advancedMode = advancedMode;
        }

	/**
	 * The network list, distance, advancedMode, the problem fields and the transfer speeds are
	 * left out of this text.
	 */
	@Override
	public String toString() {
		return "SignalRecord [ts=" + ts + ", uuid=" + uuid + ", dBm=" + dBm
				+ ", mindBm=" + mindBm + ", maxdBm=" + maxdBm + ", avgdBm="
				+ avgdBm + ", opName=" + opName + ", lac=" + lac + ", cid="
				+ cid + ", psc=" + psc + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", tech=" + tech + ", netType="
				+ netType + ", speed=" + speed + ", satelites=" + satelites
				+ ", precision=" + precision + ", provider=" + provider
				+ ", serviceState=" + serviceState + ", activity=" + activity
				+ ", sndDbm=" + sndDbm + ", pressure=" + pressure
				+ ", altitude=" + altitude + ", amb_temperature="
				+ amb_temperature + ", rel_humidity=" + rel_humidity
				+ ", roaming=" + roaming + "]";
	}

	public String getmProblemText() {
	        return mProblemText;
        }

	public void setmProblemText(String mProblemText) {
	        this.mProblemText = mProblemText;
        }

	public String getmProblemType() {
	        return mProblemType;
        }

	public void setmProblemType(String mProblemType) {
	        this.mProblemType = mProblemType;
        }

	public String getmDownloadSpeed() {
	        return mDownloadSpeed;
        }

	public void setmDownloadSpeed(String mDownloadSpeed) {
	        this.mDownloadSpeed = mDownloadSpeed;
        }

	public String getmUploadSpeed() {
	        return mUploadSpeed;
        }

	public void setmUploadSpeed(String mUploadSpeed) {
	        this.mUploadSpeed = mUploadSpeed;
        }

	

	
}
