/*
 * Changes the shared sampling interval of CrowdSenseService, sets and cancels the alarms that end
 * advanced mode and refresh the push token, and registers the token with the push server. It keeps
 * no state of its own: the interval lives in CrowdSenseService.deltaTimer, the start time and sent
 * flag in the LibMain.PREFS_NAME preferences, and the alarms in AlarmManager. Turning advanced
 * mode on takes both stopStartAdvancedModeService(true) and startStopAlarmAdvacedMode(true); when
 * the alarm fires, the service's onStartCommand turns the interval back.
 */
package com.quasara.crowdsense.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.LibMain;
import com.quasara.crowdsense.application.CrowdSenseApplication;
import com.quasara.crowdsense.common.Constants;
import com.quasara.crowdsense.http.RetrofitConfiguration;
import com.quasara.crowdsense.http.RetrofitConfigurationExt;
import com.quasara.crowdsense.http.ServiceCallback;
import com.quasara.crowdsense.model.retrofit.RfRegisterDevice;
import com.quasara.crowdsense.retrofit.RfError;
import com.quasara.crowdsense.services.RegistrationIntentService;

import retrofit.client.Response;

/**
 * Advanced mode (sampling interval and the alarm that ends it) and push registration, shared by the
 * settings and the push services.
 */
public class FuncionesExtraServiciosCtti {

	/**
	 * Request codes for the two alarms' PendingIntents; setting and cancelling must use the same
	 * code and intent for the two to match.
	 */
	private static final int REQUEST_ADVANCED_MODE_ALARM = 1;
	private static final int REQUEST_TOKEN_REFRESH_ALARM = 2;

	private static FuncionesExtraServiciosCtti INSTANCE = null;

	private FuncionesExtraServiciosCtti() {
	}

	public static FuncionesExtraServiciosCtti getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FuncionesExtraServiciosCtti();
		}
		return INSTANCE;
	}

	/**
	 * On, the service samples every MINIMUM_DELTA from now; off, it goes back to the battery
	 * setting's interval.
	 */
	public void stopStartAdvancedModeService(boolean start) {
		if (start) {
			CrowdSenseService.deltaTimer = CrowdSenseService.MINIMUM_DELTA;
		} else {
			CrowdSenseService.deltaTimer = CrowdSenseService.getBatteryDelta(CrowdSenseApplication.getContext());
		}
		// With no running service only the static value changes, and the service's onCreate later
		// sets it again from the settings.
		if (CrowdSenseService.instance != null) {
			if (start) {
				// Turning on stores a record at once and then every 30 s; turning off waits the
				// full battery interval before the next record.
				CrowdSenseService.instance.rescheduleDeltaTimerInmediateKick();
			} else {
				CrowdSenseService.instance.rescheduleDeltaTimer();
			}
		}
	}

	/**
	 * On, stores the start time and sets the alarm that ends advanced mode after the chosen
	 * minutes; off, cancels it.
	 */
	public void startStopAlarmAdvacedMode(boolean start) {
		Context context = CrowdSenseApplication.getContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Rebuilding the same intent with the same request code gives a matching PendingIntent,
		// which is how cancel finds the alarm set earlier; a second set replaces the first.
		Intent intent = new Intent(context, CrowdSenseService.class).setAction(CrowdSenseService.ACTION_ADVANCED_MODE_OFF);
		PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_ADVANCED_MODE_ALARM, intent, 0);
		if (start) {
			SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(context);
			// The minutes are stored as a string, defaulting to 30.
			int minutes = Integer.parseInt(dsp.getString(context.getString(R.string.timeAdvancedMode), "30"));
			long now = System.currentTimeMillis();
			// The start time is written with apply, which saves it in the background.
			context.getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
					.putLong(Constants.TIME_START_TIMER_ADVANCED_MODE, now).apply();
			// The long multiplier keeps the product from overflowing int: 30 minutes gives now +
			// 1,800,000 ms. RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
			alarmManager.set(AlarmManager.RTC_WAKEUP, now + minutes * 60000L, pendingIntent);
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Sets, at the given time, or cancels the alarm that refreshes the push token.
	 */
	public void setRealAlarm(boolean set, long triggerAtMillis) {
		Context context = CrowdSenseApplication.getContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_TOKEN_REFRESH_ALARM,
				new Intent(context, RegistrationIntentService.class), 0);
		if (set) {
			// triggerAtMillis is wall-clock time in ms; RTC_WAKEUP wakes the device when it comes.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Registers the token with the push server in the chosen language; with no token nothing is
	 * sent. An accepted registration marks the token as sent.
	 */
	public static void registerDevice(String token) {
		if (token == null || token.length() == 0) {
			return;
		}
		final Context context = CrowdSenseApplication.getContext();
		// The language defaults to ca when none has been chosen.
		String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language_list", "ca");
		RfRegisterDevice device = new RfRegisterDevice(Constants.PUSH_APPLICATION_CODE,
				Constants.PUSH_DEVICE_TYPE, Constants.PUSH_VERSION, token, language);
		ServiceCallback<RfError> callback = new ServiceCallback<RfError>() {
			@Override
			public void success(RfError result, Response response) {
				super.success(result, response);
				// Only an error code of 0 sets the flag; any other code or a failed call leaves it
				// unset, so MainActivity starts registration again the next time it is created.
				if ("0".equals(result.getErrorCode())) {
					context.getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
							.putBoolean(Constants.SENT_TOKEN_TO_SERVER, true).apply();
				}
			}
		};
		// The endpoint is shared, so it is pointed at the push server right before the call that
		// uses it.
		RetrofitConfiguration.getInstance().getFinalEndPoint().setUrl(Constants.FINAL_URL_PUSH);
		RetrofitConfigurationExt.getInstance().getCoberturaServices().registerDevice(device, callback);
	}
}
