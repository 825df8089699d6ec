/*
 * Holds fixed build settings: an app file name, a client tag and one on/off flag per sensor type,
 * read directly as constants. It also offers one lazily created shared instance.
 */
package com.quasara.crowdsense.model;

public class Cliente {
	
	public static final String appname = "CrowdSenseApp.apk";

    public static final String cliente = "CTTI";
	
	// SENSORES
	public static final boolean activityOn         = true;
	public static final boolean speedOn            = true;
	public static final boolean signalOn 		   = true;
	public static final boolean ambTempOn          = false;
	public static final boolean relativeHumOn      = false;
	public static final boolean pressureOn         = false;
	public static final boolean altitudeOn         = false;
	public static final boolean soundOn            = false;
	public static final boolean wifiOn             = false;
	
	
	// singleton
	public static Cliente _instance = null;
    
	/**
	 * Creates the instance on the first call and returns it after that. Because _instance is
	 * public, callers can replace or clear it, and the next call then creates a new one.
	 */
	public static Cliente Get_Instance() {
    	
    	if(_instance==null){
    		_instance=new Cliente();
    	}
        
        return _instance;
    }
}
