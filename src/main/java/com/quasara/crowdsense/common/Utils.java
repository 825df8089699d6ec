/*
 * Reads the device's airplane-mode setting, picking the settings table by platform level and
 * logging each step.
 */
package com.quasara.crowdsense.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class Utils {

	@SuppressLint("InlinedApi")
	public static boolean isModeAirplaneOn(Context context) {
		Log.d("[Utils].[isModeAirplaneOn]", "init");
		boolean isModeAirplaneOn = false;
		// Below API 17 the flag is read from Settings.System; from API 17 on it is read from
		// Settings.Global.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Log.d("[Utils].[isModeAirplaneOn]", "JELLY_BEAN_MR1");
			// A missing setting defaults to 0 and reads as off; any nonzero value, such as 1,
			// counts as on.
			int value = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			Log.d("[Utils].[isModeAirplaneOn]", "value: " + value);
			isModeAirplaneOn = (value != 0);
		} else {
			int value = Settings.Global.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			Log.d("[Utils].[isModeAirplaneOn]", "value: " + value);
			isModeAirplaneOn = (value != 0);
		}
		Log.d("[Utils].[isModeAirplaneOn]", "isModeAirplaneOn = " + isModeAirplaneOn);
		Log.d("[Utils].[isModeAirplaneOn]", "end");
		return isModeAirplaneOn;
	}
}
