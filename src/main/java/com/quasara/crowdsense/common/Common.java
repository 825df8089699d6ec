package com.quasara.crowdsense.common;

import android.os.Environment;

import java.net.MalformedURLException;
import java.net.URL;

public class Common {
	
	/**
	 * Built once when the class loads, so it reflects the external storage path at that moment.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath() + "/CrowdSense";

	public static final String PREFS_NAME = "CrowdSense";
	
	public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    
    /**
     * Milliseconds: 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    public static final long TIME_TO_REFRESH_DISTANCE = 30 * 60 * 1000;
    
    public static final String FINAL_URL_TOMCAT_SERVICES = "http://services.example/mobileData";
    
    public static final String FINAL_URL_GENERAL_WEB = "http://web.example/app/index.html?lang=";

    /**
     * With the system property "crowdsense.server" set (scheme://host:port), the address keeps its
     * path and takes that scheme, host and port; unset, the address stands as it is.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("crowdsense.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        try {
            return server + new URL(url).getFile();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
