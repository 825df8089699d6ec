package com.quasara.crowdsense.broadcastrecivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.activities.MainActivity;
import com.quasara.crowdsense.service.CrowdSenseService;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts the service first; the notification below is posted whatever the start outcome.
		CrowdSenseService.CSstartService(context);

		Intent notificationIntent = new Intent()
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME
						|
						// Calling startActivity() from outside of an
						// Activity context requires the
						// FLAG_ACTIVITY_NEW_TASK flag on the intent.
						Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 0 and no flags, so a later call with the same intent gets the same
		// PendingIntent back.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		Notification.Builder notificationBuilder = new Notification.Builder(
				context);
		// Together with setOngoing(true), the notification stays until the app cancels it.
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setTicker(context
				.getString(R.string.app_name));
		notificationBuilder.setContentTitle(context
				.getString(R.string.app_name));
		notificationBuilder.setContentText(context
				.getString(R.string.geo_located_sensor_recording));
		notificationBuilder.setSmallIcon(R.drawable.ico_actionbar);
		// Hook up the intent
		notificationBuilder.setContentIntent(contentIntent);
		// Ongoing notification, not dismissable by the user
		notificationBuilder.setOngoing(true);
		notificationBuilder.setWhen(System.currentTimeMillis());
		// Notification.Builder.build() requires API level 16 or higher.
		Notification notification = notificationBuilder.build();

		// Get an instance of the Notification manager
		NotificationManager notificationManger = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Send our notification to the NotificationManager system service
		// which will deliver the notification to the user
		notificationManger.notify(1, notification);

	}

}
