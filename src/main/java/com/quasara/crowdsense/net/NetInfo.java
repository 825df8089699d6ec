/*
 * Reads network state for the device: the active connection type, details of the current Wi-Fi
 * link, nearby access points and an interface IP address. The constructor fetches the connectivity
 * and Wi-Fi system services and one WifiInfo. The IP, MAC, SSID, link speed and RSSI getters all
 * read that one WifiInfo, so their values reflect the link as it was at construction. Scan results
 * are turned into NetInfoRecord objects, which toJson serializes with Gson.
 */
package com.quasara.crowdsense.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quasara.crowdsense.db.NetInfoRecord;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetInfo {

	private ConnectivityManager  connManager = null;
	private WifiManager          wifiManager = null;
	private WifiInfo			 wifiInfo	 = null;

	public NetInfo(Context context){
		connManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager  = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
	}


	/**
	 * Returns the ConnectivityManager type constant of the active network, or 0 when the
	 * connectivity service was not obtained.
	 */
	public int getCurrentNetworkType() {

		int res=0;
		if(connManager==null){
			res=0;
		}else{
			NetworkInfo netinfo = connManager.getActiveNetworkInfo();
			// The active network is null when the device has no connection; the type then stays 0.
			if (netinfo != null) res=netinfo.getType();
		}
		return res;
	}
	
	public String getWifiIpAddress() {
		String res="";
		if (wifiManager != null && wifiInfo != null){

			int ip = wifiInfo.getIpAddress();
			
			// The int holds the address with the first octet in its lowest byte, so 0x04030201
			// formats as 1.2.3.4.
			res = String.format(
                    "%d.%d.%d.%d",
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff));
			
		}
		
		return res;
	}

	public String getWiFiMACAddress() {
		String res="";
		if (wifiManager != null && wifiInfo != null) {
			res= wifiInfo.getMacAddress();
		}
		return res;
	}

	public String getWiFiSSID() {
		String res="";
		if (wifiManager != null && wifiInfo != null) {
			res= wifiInfo.getSSID();
		}

		return res;
	}

	/**
	 * Builds one NetInfoRecord per scan result. With wscan true a new scan is requested, but
	 * startScan returns at once and getScanResults gives the latest finished results, which can
	 * predate that request.
	 */
	@SuppressLint("NewApi")
	public ArrayList<NetInfoRecord> getWiFiAPs(Boolean wscan) {

		ArrayList<NetInfoRecord> pfs = new ArrayList<>();

		// Start a new wifi scan
		if (wscan)
			wifiManager.startScan();

		// Wifi scan results
		List<ScanResult> results = wifiManager.getScanResults();

		// The connection info is fetched again here only to learn the current BSSID, so the
		// connected access point can be picked out of the list.
		WifiInfo conInf = wifiManager.getConnectionInfo();
		String bss = null;
		if (conInf != null)
			bss = conInf.getBSSID();

		// Check for scan results
		if (results != null) {
			// Iterate the list and print SSID
			for (ScanResult scanResult : results) {

				NetInfoRecord c = new NetInfoRecord();

				// Apostrophes and double quotes are replaced with $, so a'b becomes a$b, and an
				// empty name is stored as Empty.
				String ssid = scanResult.SSID.replace('\'', '$').replace(
						'"', '$');
				if (ssid == null || ssid.length() == 0)
					ssid = "Empty";

				c.setWiFiSSID(ssid);
				c.setFrequency(scanResult.frequency);
				c.setRssi(scanResult.level);
				c.setWiFiBSSID(scanResult.BSSID);

				// An empty capabilities string is recorded as Open; otherwise the raw capabilities
				// text is kept as the network type.
				if (scanResult.capabilities == null || scanResult.capabilities.length() == 0)
					c.setNetworkType("Open");
				else
					c.setNetworkType(scanResult.capabilities);

				// Only the access point whose BSSID matches the connected one, compared ignoring
				// case, gets a link speed, taken from the constructor's WifiInfo; every other
				// access point gets 0.
				if (bss != null && bss.equalsIgnoreCase(scanResult.BSSID))
					c.setLinkSpeed(getLinkSpeed());
				else
					c.setLinkSpeed(0);

				pfs.add(c);
			}
		}

		return pfs;
	}

	/**
	 * Walks the device's interfaces and returns a non-loopback address as text, which may be IPv4
	 * or IPv6. On SocketException it logs and returns the empty string.
	 */
	public String getIPAddress() {

		String ipaddress="";

		try {
			Enumeration<NetworkInterface> enumnet = NetworkInterface.getNetworkInterfaces();
			NetworkInterface netinterface ;
			Enumeration<InetAddress> enumip ;

			while (enumnet.hasMoreElements()) {

				netinterface = enumnet.nextElement();

				enumip = netinterface.getInetAddresses();

				while (enumip.hasMoreElements()) {

					InetAddress inetAddress = enumip.nextElement();

					if (!inetAddress.isLoopbackAddress()) {

						ipaddress = inetAddress.getHostAddress();

						break;
					}
				}
			}

		} catch (SocketException e) {
			Log.d("[CrowdSenseLib]", e.getMessage());
		}

		return ipaddress;
	}

	public int getLinkSpeed() {
		int res=0;
		if (wifiManager != null && wifiInfo != null) {
			res= wifiInfo.getLinkSpeed();
		}
		return res;
	}

	/**
	 * Signal strength of the current Wi-Fi link in dBm, or 0 when no Wi-Fi info was obtained.
	 */
	public int getRssi() {
		int res=0;
		if (wifiManager != null && wifiInfo != null) {
			res= wifiInfo.getRssi();
		}
		return res;
	}

	/**
	 * True when either the mobile or the Wi-Fi network is connected; a device without one of the
	 * two has no info for it.
	 */
	public boolean checkInternet(){
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
        		(wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED));
	}

	/**
	 * Serializes the current scan results as a JSON array without requesting a new scan.
	 */
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(getWiFiAPs(false));
	}
}
