/*
 * Handles one incoming push message in three steps: it tells MainActivityPresenter which message
 * id arrived, posts a notification whose tap opens MainActivity, and then queues the text, the id
 * and a pending flag in the LibMain.PREFS_NAME preferences under the presenter's keys, where a
 * screen that starts later finds them. Either bundle value is null when the push lacks it, and it
 * is passed on unchanged.
 */
package com.quasara.crowdsense.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import cat.gencat.mobi.coberturamobil.R;

import com.google.android.gms.gcm.GcmListenerService;
import com.quasara.crowdsense.LibMain;
import com.quasara.crowdsense.activities.MainActivity;
import com.quasara.crowdsense.presenter.MainActivityPresenter;

/**
 * Receives push messages: reports each one as received, shows it as a notification and queues it
 * for the next screen that starts.
 */
public class CrowdSenseGcmListenerService extends GcmListenerService {

	/**
	 * Every message is posted under this one id, so a newer message replaces the shown
	 * notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 2;

	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		String messageId = data.getString("messageId");

		MainActivityPresenter.getInstance().setMessageReceived(messageId);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ico_actionbar)
				.setContentTitle(getString(R.string.push_notification_title))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

		getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
				.putString(MainActivityPresenter.messageIdentifier, message)
				.putString(MainActivityPresenter.messageIdIdentifier, messageId)
				.putBoolean(MainActivityPresenter.notificationIdentifier, true)
				.apply();
	}
}
