/*
 * Runs on IntentService's worker thread. It fetches a push token for the sender id held in
 * resources, keeps it in CrowdSenseService.token and in preferences, and registers it. It then
 * stores the refresh time and schedules the next refresh at that time plus
 * MainActivityPresenter.TIME_TO_LAUNCH_TOKEN_REFRESH. An IOException skips every remaining step
 * and clears SENT_TOKEN_TO_SERVER, so the next start of the main screen queues this service again.
 */
package com.quasara.crowdsense.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cat.gencat.mobi.coberturamobil.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.quasara.crowdsense.LibMain;
import com.quasara.crowdsense.common.Constants;
import com.quasara.crowdsense.presenter.MainActivityPresenter;
import com.quasara.crowdsense.service.CrowdSenseService;
import com.quasara.crowdsense.service.FuncionesExtraServiciosCtti;

import java.io.IOException;

/**
 * Gets the push token, registers it with the push server and sets the alarm of the next weekly
 * refresh.
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS);
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			CrowdSenseService.token = token;
			sharedPreferences.edit().putString(Constants.KEY_PUSH_TOKEN, token).apply();
			FuncionesExtraServiciosCtti.registerDevice(token);

			// One timestamp serves as both the stored refresh time and the base of the alarm, so
			// the two stay exactly one interval apart.
			long now = System.currentTimeMillis();
			sharedPreferences.edit().putLong(Constants.LAST_TIME_TOKEN_REFRESH, now).apply();
			FuncionesExtraServiciosCtti.getInstance().setRealAlarm(true,
					now + MainActivityPresenter.TIME_TO_LAUNCH_TOKEN_REFRESH);
		} catch (IOException e) {
			Log.e(LibMain.TAG, "Failed to refresh the push token", e);
			sharedPreferences.edit().putBoolean(Constants.SENT_TOKEN_TO_SERVER, false).apply();
		}
	}
}
