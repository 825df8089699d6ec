/*
 * Holds the details of one network connection: its type, IP and WiFi addresses, SSID and BSSID,
 * link speed, signal strength, frequency and a location. Every field has a getter and setter
 * except frequency, which has only a setter. SignalRecord keeps a list of these and turns it into
 * JSON with Gson. Gson uses these field names as the JSON keys, so renaming a field changes the
 * uploaded data. toKml produces a map Placemark, and toString gives a short debug text.
 */
package com.quasara.crowdsense.db;

import java.io.Serializable;

public class NetInfoRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	private String networkType;
	private String iPAddress; 
	private String wifiIpAddress;
	private String wiFiMACAddress;
	private String wiFiSSID;
	private String wiFiBSSID;
	/**
	 * Only a setter exists, and neither toKml nor toString includes it, but Gson still puts it in
	 * SignalRecord's network JSON.
	 */
	private int frequency;
        public String getNetworkType() {
	        return networkType;
        }
        public void setNetworkType(String networkType) {
	        this.networkType = networkType;
        }
        public String getiPAddress() {
	        return iPAddress;
        }
        public void setiPAddress(String iPAddress) {
	        this.iPAddress = iPAddress;
        }
        public String getWifiIpAddress() {
	        return wifiIpAddress;
        }
        public void setWifiIpAddress(String wifiIpAddress) {
	        this.wifiIpAddress = wifiIpAddress;
        }
        public String getWiFiMACAddress() {
	        return wiFiMACAddress;
        }
        public void setWiFiMACAddress(String wiFiMACAddress) {
	        this.wiFiMACAddress = wiFiMACAddress;
        }
        public String getWiFiSSID() {
	        return wiFiSSID;
        }
        public void setWiFiSSID(String wiFiSSID) {
	        this.wiFiSSID = wiFiSSID;
        }
        
        public String getWiFiBSSID() {
	        return wiFiBSSID;
        }
        public void setWiFiBSSID(String wiFiBSSID) {
	        this.wiFiBSSID = wiFiBSSID;
        }
        public Loc getLoc() {
	        return loc;
        }
        public void setLoc(Loc loc) {
	        this.loc = loc;
        }
        public int getLinkSpeed() {
	        return linkSpeed;
        }
        public void setLinkSpeed(int linkSpeed) {
	        this.linkSpeed = linkSpeed;
        }
        public int getRssi() {
	        return rssi;
        }
        public void setRssi(int rssi) {
	        this.rssi = rssi;
        }
                  
	/**
	 * These fields are declared after the accessors but are ordinary instance state; loc is used
	 * only by toKml.
	 */
	private Loc loc;
	private int linkSpeed;
	private int rssi;
	
	/**
	 * Throws NullPointerException when loc is null; the description carries only networkType, and
	 * the coordinates are longitude first, as KML expects.
	 */
	public String toKml(){
		String record = "";
		record += "<Placemark><name>SignalStrength</name><description>" + this.networkType + "</description>" +
				"<Point><coordinates>" + loc.getLon() + "," + loc.getLat() + "</coordinates></Point></Placemark>";
		return record;
	}

	@Override
	public String toString() {
		// BSSID, frequency and loc are left out of this text.
		return "NetInfoRecord [networkType=" + networkType + ", iPAddress="
				+ iPAddress + ", wifiIpAddress=" + wifiIpAddress
				+ ", wiFiMACAddress=" + wiFiMACAddress + ", wiFiSSID="
				+ wiFiSSID + ", linkSpeed=" + linkSpeed + ", rssi=" + rssi
				+ "]";
	}
	/**
	 * Sets the value that only Gson output carries, as the field is read nowhere else in this
	 * class.
	 */
	public void setFrequency(int frequency) {
	        this.frequency = frequency;
        }

}
