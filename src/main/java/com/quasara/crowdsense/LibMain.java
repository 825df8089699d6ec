/*
 * Holds shared constants: the SharedPreferences file name that BaseActivity reads, and a tag
 * string.
 */
package com.quasara.crowdsense;

public final class LibMain
{
	public static final String PREFS_NAME = "CrowdSense";
	public static final String TAG = "[CrowdSenseLib]"; 
}
