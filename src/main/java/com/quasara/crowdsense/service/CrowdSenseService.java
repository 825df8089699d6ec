/*
 * Runs as a sticky started service that samples on a main-thread Handler: tick asks every enabled
 * provider for a location, stores the record being filled and posts itself again after deltaTimer.
 * Location callbacks fill sr between ticks and add up distance and speed, while PhoneState gathers
 * signal data and the activity fields are set from outside through the static setters. Much of the
 * state is static and shared: instance is null until onCreate and again after onDestroy, so the
 * static helpers check it. FuncionesExtraServiciosCtti changes deltaTimer and then reschedules
 * through instance.
 */
package com.quasara.crowdsense.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import cat.gencat.mobi.coberturamobil.R;

import com.google.android.gms.location.ActivityRecognition;
import com.quasara.crowdsense.LibMain;
import com.quasara.crowdsense.activities.SettingsActivity;
import com.quasara.crowdsense.common.Common;
import com.quasara.crowdsense.common.Constants;
import com.quasara.crowdsense.db.DBManager;
import com.quasara.crowdsense.db.SignalRecord;
import com.quasara.crowdsense.model.Cliente;
import com.quasara.crowdsense.model.PhoneBuild;
import com.quasara.crowdsense.net.NetInfo;
import com.quasara.crowdsense.net.PhoneState;

import java.io.File;

/**
 * Records in the background: every deltaTimer ms a SignalRecord with the position, the signal, the
 * activity and the speed is stored, and the app is told of each change.
 */
public class CrowdSenseService extends Service implements LocationListener {

	/**
	 * Broadcast after location changes and, on request, after a stored record; MainActivity
	 * redraws its map when it arrives.
	 */
	public static final String ACTION_UPDATE = "com.quasara.crowdsense.UPDATE";
	/**
	 * Action of the alarm that ends advanced mode; it arrives through onStartCommand.
	 */
	public static final String ACTION_ADVANCED_MODE_OFF = "com.quasara.crowdsense.ADVANCED_MODE_OFF";
	/**
	 * Used both as the broadcast action and as the extra key that carries the last step in whole
	 * metres.
	 */
	public static final String LAST_DISTANCE = "com.quasara.crowdsense.LAST_DISTANCE";

	/**
	 * Intervals in ms. 30000 is 30 s, the advanced-mode interval, which is also the rate used for
	 * location and activity updates.
	 */
	public static final int MINIMUM_DELTA = 30000;
	public static final int MAXIMUM_DELTA = 600000;
	/** Speeds in m/s taken as walking pace */
	private static final float MIN_WALKING_SPEED = 0.5f, MAX_WALKING_SPEED = 2.5f;

	public static final String SDCARD_PATH = Common.SDCARD_PATH;

	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers and other classes reach the
	 * running service through it.
	 */
	public static CrowdSenseService instance = null;
	public static String token;
	public static PhoneBuild mPhonebuild;
	/**
	 * Shared interval between ticks in ms, where 120000 is two minutes. onCreate and
	 * FuncionesExtraServiciosCtti overwrite it, and it takes effect only when the tick is next
	 * posted.
	 */
	public static int deltaTimer = 120000;
	public static boolean broadcastsWanted = true;

	private static boolean airplaneMode = false;
	/**
	 * When set, the next stored record is broadcast once and the flag is cleared.
	 */
	private static boolean wantRefresh = false;
	private static int actividad = 4, confiabilidad = 0;
	/**
	 * The record being filled. storeRecord replaces it with a new one after each store, so getSr
	 * always returns the record for the current interval.
	 */
	private static SignalRecord sr = new SignalRecord();

	private Handler handler;
	private TelephonyManager telephonyManager;
	private PhoneState phoneState;
	private LocationManager locationManager;
	private PendingIntent activityIntent;
	private DBManager dbManager;
	private Thread.UncaughtExceptionHandler previousHandler;
	private Location lastLocation;
	/**
	 * Last speed in m/s, taken from the location itself or worked out from the step between
	 * locations.
	 */
	private float speed;
	/**
	 * Metres moved since the last stored record; storeRecord resets it to 0.
	 */
	private double distance;
	private String uuid;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The new location arrives later through singleFix, so the record stored next still
			// uses the previous lastLocation.
			kickGetPos(CrowdSenseService.this);
			storeRecord();
			// deltaTimer is read again each time, so a changed interval applies from the next
			// tick.
			handler.postDelayed(this, deltaTimer);
		}
	};

	/**
	 * A new battery choice, stored after the settings' listener has run, takes effect at once
	 * unless advanced mode holds the minimum; a new cell-display choice reaches PhoneState.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if ("bat_list".equals(key) && !prefs.getBoolean(getString(R.string.advancedMode), false)) {
				FuncionesExtraServiciosCtti.getInstance().stopStartAdvancedModeService(false);
			} else if ("display_cell_checkbox".equals(key)) {
				PhoneState.setDisplayCell(prefs.getBoolean(key, false));
			}
		}
	};

	/** Hands the fix that kickGetPos asks for on, leaving the continuous updates in place */
	private final LocationListener singleFix = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			CrowdSenseService.this.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static boolean isRunning() {
		return instance != null;
	}

	public static void CSstartService(Context context) {
		context.startService(new Intent(context, CrowdSenseService.class));
	}

	public static void CSstopService(Context context) {
		context.stopService(new Intent(context, CrowdSenseService.class));
	}

	/**
	 * Asks every enabled location provider for a fresh fix.
	 */
	public static void kickGetPos(Context context) {
		// Before onCreate or after onDestroy there is no locationManager to ask, so nothing
		// happens.
		if (instance == null) {
			return;
		}
		try {
			// getProviders(true) lists only enabled providers; with none enabled, the loop does
			// nothing.
			for (String provider : instance.locationManager.getProviders(true)) {
				instance.locationManager.requestSingleUpdate(provider, instance.singleFix, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.e(LibMain.TAG, "No location permission: " + e.getMessage());
		}
	}

	public static void setAirplaneMode(boolean airplaneMode) {
		CrowdSenseService.airplaneMode = airplaneMode;
	}

	public static void setWantBroadcasts(boolean broadcastsWanted) {
		CrowdSenseService.broadcastsWanted = broadcastsWanted;
	}

	public static void setWantRefresh(boolean wantRefresh) {
		CrowdSenseService.wantRefresh = wantRefresh;
	}

	/**
	 * In service with a signal: not in airplane mode, registered, and a level between 1 and 31.
	 */
	public static boolean isCovered() {
		if (instance == null || airplaneMode) {
			return false;
		}
		PhoneState state = instance.phoneState;
		// A null service state means none has been reported yet, and that counts as not covered.
		return state.getServiceState() != null
				&& state.getServiceState().getState() == ServiceState.STATE_IN_SERVICE
				&& state.getdBm() > 0 && state.getdBm() < 32;
	}

	public static void setActividad(int actividad) {
		CrowdSenseService.actividad = actividad;
	}

	public static void setConfiabilidad(int confiabilidad) {
		CrowdSenseService.confiabilidad = confiabilidad;
	}

	public static SignalRecord getSr() {
		return sr;
	}

	/**
	 * The battery setting's sampling interval in ms.
	 */
	public static int getBatteryDelta(Context context) {
		// The setting is stored as a string of ms, defaulting to 120000; a value that is not a
		// whole number makes parseInt throw NumberFormatException.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("bat_list", "120000"));
	}

	public PhoneState getPhoneState() {
		return phoneState;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mPhonebuild = new PhoneBuild();
		token = getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS).getString(Constants.KEY_PUSH_TOKEN, null);
		new File(SDCARD_PATH).mkdirs();
		// Kept so onDestroy can restore the default handler that was in place before the service
		// started.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		new CrashCatcher(this);
		dbManager = new DBManager(this);
		uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(this);
		// Advanced mode wins over the battery setting: when on, the first tick comes after 30 s;
		// when off, it comes after the battery interval, for example 120000 ms.
		deltaTimer = dsp.getBoolean(getString(R.string.advancedMode), false) ? MINIMUM_DELTA : getBatteryDelta(this);

		phoneState = new PhoneState(this);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// One PhoneState listener receives signal, service-state, cell and data-connection
		// changes; onDestroy stops it with LISTEN_NONE.
		telephonyManager.listen(phoneState, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
				| PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION
				| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		// This same PendingIntent is kept so that removeActivityUpdates in onDestroy stops the
		// updates it started.
		activityIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionService.class), 0);
		ActivityRecognition.getClient(this).requestActivityUpdates(MINIMUM_DELTA, activityIntent);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				// Continuous updates every MINIMUM_DELTA ms with no minimum distance, delivered on
				// the main thread like the tick.
				locationManager.requestLocationUpdates(provider, MINIMUM_DELTA, 0, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.e(LibMain.TAG, "No location permission: " + e.getMessage());
		}

		handler = new Handler(Looper.getMainLooper());
		// The first record is stored one interval after start, not at once.
		handler.postDelayed(tick, deltaTimer);
		dsp.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After a START_STICKY restart the intent may be null, so it is checked before its action
		// is read.
		if (intent != null && ACTION_ADVANCED_MODE_OFF.equals(intent.getAction())) {
			// The advanced mode alarm: the mode ends and the settings are told
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(getString(R.string.advancedMode), false).commit();
			FuncionesExtraServiciosCtti.getInstance().stopStartAdvancedModeService(false);
			sendBroadcast(new Intent(this, SettingsActivity.UpdateScreenBroadcast.class));
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		// Without this, the Handler would keep posting the tick on the main looper after the
		// service is gone.
		handler.removeCallbacks(tick);
		telephonyManager.listen(phoneState, PhoneStateListener.LISTEN_NONE);
		ActivityRecognition.getClient(this).removeActivityUpdates(activityIntent);
		locationManager.removeUpdates(this);
		locationManager.removeUpdates(singleFix);
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		// Cleared last, so the static helpers stop reaching this service once its listeners are
		// removed.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void rescheduleDeltaTimer() {
		// Removing first keeps only one tick pending; the next one comes a full deltaTimer from
		// now.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, deltaTimer);
	}

	public void rescheduleDeltaTimerInmediateKick() {
		handler.removeCallbacks(tick);
		// The tick runs as soon as the main looper reaches it, storing a record now and then
		// repeating every deltaTimer.
		handler.post(tick);
	}

	/**
	 * The last fix moved at walking pace.
	 */
	public boolean isWalking() {
		// For example, 1.2 m/s counts as walking and 3 m/s does not; with no location yet the
		// result is false.
		return lastLocation != null && speed >= MIN_WALKING_SPEED && speed <= MAX_WALKING_SPEED;
	}

	/**
	 * Tells the app that something changed.
	 */
	public void sendToApp(Bundle extras) {
		// setPackage keeps the broadcast inside this app's package.
		Intent intent = new Intent(ACTION_UPDATE).setPackage(getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		sendBroadcast(intent);
	}

	/**
	 * Fills the current record as Cliente's switches say, stores its CSV line and starts the next
	 * one.
	 */
	private void storeRecord() {
		SignalRecord record = sr;
		// The timestamp marks when the record is stored, not when its location came in.
		record.setTs(System.currentTimeMillis());
		record.setUuid(uuid);
		// Each Cliente switch decides whether its fields are filled; fields that are switched off
		// stay as a new SignalRecord leaves them.
		if (Cliente.signalOn) {
			record.setdBm(phoneState.getdBm());
			record.setMindBm(phoneState.getMindBm());
			record.setMaxdBm(phoneState.getMaxdBm());
			record.setAvgdBm(phoneState.getAvgdBm());
			record.setLac(phoneState.getLac());
			record.setCid(phoneState.getCid());
			record.setPsc(phoneState.getPsc());
			record.setTech(phoneState.getTech());
			record.setNetType(phoneState.getText());
			record.setRoaming(phoneState.isRoaming());
			// If no service state has been reported yet, the record says out of service.
			record.setServiceState(phoneState.getServiceState() != null ? phoneState.getServiceState().getState() : ServiceState.STATE_OUT_OF_SERVICE);
		}
		if (lastLocation != null) {
			record.setLoc(lastLocation);
			if (Cliente.altitudeOn) {
				record.setAltitude(lastLocation.getAltitude());
			}
			if (Cliente.speedOn) {
				record.setSpeed(speed);
			}
		}
		if (Cliente.activityOn) {
			record.setActivity(actividad);
		}
		if (Cliente.wifiOn) {
			record.setmListNetInfoRecord(new NetInfo(this).getWiFiAPs(true));
		}
		// Metres since the last store, summed from the steps in onLocationChanged.
		record.setDistance(distance);
		record.setAdvancedMode(PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.advancedMode), false));

		// Stored as one CSV line in the signal table.
		dbManager.insertItem("signal", record.toCSV());
		phoneState.resetdBm();

		// The next record starts empty but carries the last location, so a record stored before
		// any new location still has a position; distance starts again from 0.
		sr = new SignalRecord();
		distance = 0;
		if (lastLocation != null) {
			sr.setLoc(lastLocation);
		}
		// wantRefresh works once: it is cleared before the broadcast, so later stores send nothing
		// until it is set again.
		if (wantRefresh) {
			wantRefresh = false;
			sendToApp(null);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Speed comes from the location when it reports one; otherwise it is the step divided by
		// whole seconds, so 90 m over 60 s gives 1.5 m/s.
		if (lastLocation != null) {
			float step = lastLocation.distanceTo(location);
			// Integer division drops part seconds: 1999 ms gives 1 s, and locations under 1 s
			// apart give a speed of 0.
			long seconds = (location.getTime() - lastLocation.getTime()) / 1000;
			speed = location.hasSpeed() ? location.getSpeed() : (seconds > 0 ? step / seconds : 0);
			distance += step;
			// The step is rounded to whole metres and sent in LAST_DISTANCE.
			sendBroadcast(new Intent(LAST_DISTANCE).setPackage(getPackageName())
					.putExtra(LAST_DISTANCE, (long) Math.round(step)));
		} else {
			// On the first location there is no step to measure, so speed is 0 unless the location
			// reports one.
			speed = location.hasSpeed() ? location.getSpeed() : 0;
		}
		lastLocation = location;
		sr.setLoc(location);
		// With broadcastsWanted false, location changes are recorded without telling the app.
		if (broadcastsWanted) {
			sendToApp(null);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
