/*
 * Drives the manifest-registered boot, airplane-mode and distance receivers by broadcasting
 * intents to the Robolectric application and running the main looper. It then checks what the
 * shadow application records: services started or stopped, notification id 1 and the default
 * preferences. The airplane test depends on CrowdSenseService keeping the last airplane state in a
 * static field. tearDown resets that field to false so each test starts out of airplane mode.
 */
package com.quasara.crowdsense.broadcastrecivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quasara.crowdsense.service.CrowdSenseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Boot, airplane-mode and distance receivers, reached through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);

	@After
	public void tearDown() {
		CrowdSenseService.setAirplaneMode(false);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so without idling here the assertions would see
		// nothing yet.
		shadowOf(getMainLooper()).idle();
	}

	private static Intent airplane(boolean on) {
		return new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on);
	}

	private Notification notification() {
		// Id 1 is the notification the started service is expected to post; this gives null when
		// none is showing.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
	}

	private void assertStartedWithOngoingNotification() {
		assertEquals(CrowdSenseService.class.getName(), host.getNextStartedService().getComponent().getClassName());
		// Masking with FLAG_ONGOING_EVENT checks only that bit, whatever other flags the
		// notification carries.
		assertEquals(Notification.FLAG_ONGOING_EVENT, notification().flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void bootStartsRecordingWithOngoingNotification() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertStartedWithOngoingNotification();
	}

	@Test
	public void airplaneModeStopsOrRestartsRecordingOnlyOnChange() {
		ServiceController<CrowdSenseService> service = Robolectric.buildService(CrowdSenseService.class).create();
		// The stored state is already false, so this broadcast is no change and must do nothing;
		// the next one turns airplane mode on and stops the running service.
		send(airplane(false));
		send(airplane(true));
		assertEquals(CrowdSenseService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Repeating true is no change either: nothing is stopped or started and no notification
		// shows, until false starts recording again.
		send(airplane(true));
		assertNull(host.getNextStoppedService());
		assertNull(host.getNextStartedService());
		assertNull(notification());
		send(airplane(false));
		assertStartedWithOngoingNotification();
	}

	@Test
	public void distanceReceiverAddsUpSteps() {
		send(new Intent(CrowdSenseService.LAST_DISTANCE).setPackage(app.getPackageName()).putExtra(CrowdSenseService.LAST_DISTANCE, 5L));
		send(new Intent(CrowdSenseService.LAST_DISTANCE).setPackage(app.getPackageName()).putExtra(CrowdSenseService.LAST_DISTANCE, 7L));
		// Each broadcast adds its step to the stored total, so 5 and then 7 leave 12.
		assertEquals(12, PreferenceManager.getDefaultSharedPreferences(app).getInt(CrowdSenseService.LAST_DISTANCE, 0));
	}
}
