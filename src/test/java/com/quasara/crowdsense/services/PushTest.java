/*
 * Covers push messaging against a local HTTP server named by the crowdsense.server property,
 * loaded from cells.csv under the stubs.dir directory. The server records registrations and
 * received and processed message ids. RegistrationIntentService gets a token, sends it with the
 * language, sets SENT_TOKEN_TO_SERVER and KEY_PUSH_TOKEN in the CrowdSense preferences and
 * schedules a weekly alarm that starts it again. CrowdSenseGcmListenerService reports a message,
 * posts notification 2 and queues it until the next screen start shows it and reports it
 * processed. SettingsActivity's pushPrefs row turns push off and on.
 */
package com.quasara.crowdsense.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import cat.gencat.mobi.coberturamobil.R;

import com.google.android.gms.iid.InstanceID;
import com.quasara.crowdsense.ShadowZoomButtonsController;
import com.quasara.crowdsense.activities.MainActivity;
import com.quasara.crowdsense.activities.SettingsActivity;
import com.quasara.crowdsense.service.CrowdSenseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push: registration, incoming message and its "processed" report on the next screen start, push off and on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(app);
	private final SharedPreferences queue = app.getSharedPreferences("CrowdSense", 0);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Captured when the test object is built, before any service installs its own handler, and
	 * restored in tearDown.
	 */
	private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
	private StandInServer server;
	private ServiceController<CrowdSenseService> service;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(new File(System.getProperty("stubs.dir"), "server/cells.csv")).start(0);
		System.setProperty("crowdsense.server", server.getUrl());
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		server.stop();
		System.clearProperty("crowdsense.server");
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	private static void poll(BooleanSupplier done) throws InterruptedException {
		// The work runs on background threads and posts to the main looper, so each round idles
		// the looper and sleeps 20 ms, up to 250 rounds (about five seconds), then fails if still
		// not done.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the registration service as started by the intent; returns the token it got. */
	private String register(Intent intent) throws Exception {
		Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
		// Registration is done once the sent flag is set and the refresh alarm exists.
		poll(() -> queue.getBoolean("SENT_TOKEN_TO_SERVER", false) && alarms.peekNextScheduledAlarm() != null);
		// Asks InstanceID again with the same sender id; the tests take this as the token the
		// service registered.
		return InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
	}

	@Test
	public void registrationSendsTokenAndLanguageAndSetsFlagsAndWeeklyRefresh() throws Exception {
		dsp.edit().putString("language_list", "en").commit();
		String token = register(new Intent(app, RegistrationIntentService.class));
		assertEquals("en", server.getRegistrations().get(token));
		assertEquals(token, CrowdSenseService.token);
		assertEquals(token, queue.getString("KEY_PUSH_TOKEN", null));
		ShadowAlarmManager.ScheduledAlarm refresh = alarms.peekNextScheduledAlarm();
		// The refresh fires seven days, 604800000 ms, after the stored last refresh time.
		assertEquals(queue.getLong("LAST_TIME_TOKEN_REFRESH", 0) + 7 * 24 * 3600 * 1000L, refresh.triggerAtTime);
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(refresh.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void messageIsReportedNotifiedQueuedThenProcessedOnNextScreenStart() throws Exception {
		dsp.edit().putBoolean("infoScreenfirst", false).commit();
		Robolectric.buildActivity(MainActivity.class).create();
		Intent push = new Intent(app, CrowdSenseGcmListenerService.class).putExtra("message", "Hola").putExtra("messageId", "42");
		Robolectric.buildService(CrowdSenseGcmListenerService.class, push).create().startCommand(0, 1);
		// The received report goes out in the background, so the test waits until the server has
		// seen id 42.
		poll(() -> server.getReceived().contains("42"));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertEquals("Hola", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Hola", queue.getString("messageIdentifier", null));
		assertEquals("42", queue.getString("messageIdIdentifier", null));
		assertTrue(queue.getBoolean("notification", false));

		// Starting a screen takes the queued message: it shows in a dialog, is reported processed
		// and the notification flag is cleared.
		Robolectric.buildActivity(SettingsActivity.class).setup();
		poll(() -> server.getProcessed().contains("42"));
		assertEquals("Hola", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(queue.getBoolean("notification", true));
	}

	@Test
	public void pushOffDeletesTokenResetsFlagsCancelsRefreshAndOnRegistersNewToken() throws Exception {
		service = Robolectric.buildService(CrowdSenseService.class).create();
		String old = register(new Intent(app, RegistrationIntentService.class));
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = a.findViewById(android.R.id.list);
		int row = 0;
		// Scans list rows until the preference keyed pushPrefs; the loop has no end test of its
		// own.
		while (!"pushPrefs".equals(((Preference) list.getItemAtPosition(row)).getKey())) {
			row++;
		}
		// Turning push off cancels the refresh alarm, resets the last refresh time to 0 and clears
		// both the sent and enabled flags.
		list.performItemClick(null, row, 0);
		poll(() -> alarms.peekNextScheduledAlarm() == null && queue.getLong("LAST_TIME_TOKEN_REFRESH", -1) == 0);
		assertFalse(queue.getBoolean("SENT_TOKEN_TO_SERVER", true));
		assertFalse(dsp.getBoolean("PUSH_ENABLE_BOOLEAN", true));

		list.performItemClick(null, row, 0);
		assertTrue(dsp.getBoolean("PUSH_ENABLE_BOOLEAN", false));
		// Turning push on starts the registration service, and that started intent is run here to
		// get a new token.
		String fresh = register(shadowOf(app).getNextStartedService());
		assertNotEquals(old, fresh);
		// The server holds both the old token and the new one.
		assertEquals(Set.of(old, fresh), server.getRegistrations().keySet());
	}
}
