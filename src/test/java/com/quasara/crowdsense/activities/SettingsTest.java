/*
 * Drives SettingsActivity through its preference list and dialogs and checks what reaches
 * CrowdSenseService's static fields, the default preferences, the CrowdSense preferences file and
 * the AlarmManager. When a test needs the recording service, it is created through a
 * ServiceController but not started. tearDown destroys that service, stops any local server and
 * resets the server property and CrowdSenseService.token; these are static and would otherwise
 * carry over into the next test.
 */
package com.quasara.crowdsense.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.gsm.GsmCellLocation;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.net.PhoneState;
import com.quasara.crowdsense.presenter.CrowdSenseSettingsPresenter;
import com.quasara.crowdsense.service.CrowdSenseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings reaching the running app, and the end of advanced mode by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * peekNextScheduledAlarm returns the advanced-mode end alarm without consuming it, or null
	 * once the alarm has been cancelled.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private ServiceController<CrowdSenseService> service;
	private StandInServer server;

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
		System.clearProperty("crowdsense.server");
		CrowdSenseService.token = null;
	}

	private SettingsActivity open(boolean withService) {
		if (withService) {
			service = Robolectric.buildService(CrowdSenseService.class).create();
		}
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Clicks the preference's row in the list, as a tap does. */
	private static void click(SettingsActivity a, String key) {
		// Idles the looper before the search so that pending list work has run, and again after so
		// the click's effects are applied; every row whose key matches gets clicked.
		shadowOf(getMainLooper()).idle();
		ListView list = a.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, 0);
			}
		}
		shadowOf(getMainLooper()).idle();
	}

	private static void choose(int item) {
		// Picks an item of the most recent dialog by index, then runs the work the choice posted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(getMainLooper()).idle();
	}

	private static Toolbar toolbar(SettingsActivity a) {
		// Finds the toolbar by its place in the layout, as the first child three parents above the
		// list, so any change to the settings layout breaks this lookup.
		return (Toolbar) ((ViewGroup) a.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
	}

	private long advancedModeStart() {
		// The advanced-mode start time saved by the app, or -1 when none is saved; the alarm times
		// are checked against it.
		return app.getSharedPreferences("CrowdSense", 0).getLong("TIME_START_TIMER_ADVANCED_MODE", -1);
	}

	@Test
	public void opensWithToolbarAndEveryPreferenceAndHelpOpensTutorial() {
		SettingsActivity a = open(false);
		Toolbar bar = toolbar(a);
		assertEquals("Configuració", bar.getTitle());
		for (String key : new String[] {"language_list", "bat_list", "advancedMode", "help", "pushPrefs", "display_cell_checkbox"}) {
			assertNotNull(key, a.findPreference(key));
		}
		// The time preference is shown only in advanced mode
		assertNull(a.findPreference("timeAdvancedMode"));
		// The field keeps the preference while it is off screen, so it can be added back when
		// advanced mode turns on.
		assertEquals("timeAdvancedMode", a.timeAdvancedMode.getKey());

		click(a, "help");
		Intent tutorial = shadowOf(a).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		assertTrue(tutorial.getBooleanExtra("hasParentActivity", false));

		// Presses every image button on the toolbar; the check below expects the screen to finish.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton) {
				bar.getChildAt(i).performClick();
			}
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void advancedModeShortensIntervalSetsAlarmShowsDialogAndOffReverses() {
		SettingsActivity a = open(true);
		click(a, "advancedMode");
		assertTrue(dsp.getBoolean("advancedMode", false));
		assertSame(a.timeAdvancedMode, a.findPreference("timeAdvancedMode"));
		// Turning advanced mode on sets a 30000 ms interval in both the service and bat_list, with
		// a default run of 30 minutes, so the alarm is set for start + 30 × 60000 ms.
		assertEquals(30000, CrowdSenseService.deltaTimer);
		assertEquals("30000", dsp.getString("bat_list", null));
		assertEquals(advancedModeStart() + 30 * 60000L, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(a.getString(R.string.mensaje_modo_avanzado), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// a time chosen during the run applies to it
		click(a, "timeAdvancedMode");
		// Item 0 is 5 minutes, so the running alarm moves to start + 5 × 60000 ms.
		choose(0);
		assertEquals(advancedModeStart() + 5 * 60000L, alarms.peekNextScheduledAlarm().triggerAtTime);

		CrowdSenseService.deltaTimer = 60000; // retuned meanwhile by activity recognition
		click(a, "advancedMode");
		assertFalse(dsp.getBoolean("advancedMode", true));
		assertNull(a.findPreference("timeAdvancedMode"));
		assertNull(alarms.peekNextScheduledAlarm());
		// Turning the mode off cancels the alarm and puts the interval back to 30000 ms,
		// overriding the 60000 set in the meantime.
		assertEquals(30000, CrowdSenseService.deltaTimer);
	}

	@Test
	public void batteryOptionOtherThanFirstEndsAdvancedModeAndSetsItsInterval() {
		SettingsActivity a = open(true);
		click(a, "advancedMode");
		click(a, "bat_list");
		// Item 0 keeps advanced mode on with its alarm; item 2 ends the mode and sets 300000 ms.
		choose(0);
		assertTrue(a.advancedMode.isChecked());
		assertNotNull(alarms.peekNextScheduledAlarm());

		click(a, "bat_list");
		choose(2);
		assertFalse(dsp.getBoolean("advancedMode", true));
		assertFalse(a.advancedMode.isChecked());
		assertNull(a.findPreference("timeAdvancedMode"));
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals("300000", dsp.getString("bat_list", null));
		assertEquals(300000, CrowdSenseService.deltaTimer);
	}

	@Test
	public void timePreferenceOffersFiveToSixtyAndStoresChoice() {
		dsp.edit().putBoolean("advancedMode", true).putString("bat_list", "30000").commit();
		SettingsActivity a = open(false);
		click(a, "timeAdvancedMode");
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// There are twelve choices from 5 to 60 in steps of 5, so item 8 is 45.
		assertEquals(12, items.length);
		assertEquals("5", items[0]);
		assertEquals("60", items[11]);
		choose(8);
		assertEquals("45", dsp.getString("timeAdvancedMode", null));
		assertEquals("45 minuts", a.timeAdvancedMode.getSummary());

		// The next advanced mode lasts the chosen time
		click(a, "advancedMode");
		// The mode was on from the stored preferences, so the two clicks turn it off and then on
		// again, starting a new run that lasts the stored 45 minutes.
		click(a, "advancedMode");
		assertEquals(advancedModeStart() + 45 * 60000L, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void alarmEndsAdvancedModeRefreshesSettingsAndNotifies() {
		SettingsActivity a = open(true);
		click(a, "advancedMode");
		// Delivers the alarm's saved intent to the created service as a start command, which is
		// what happens when the alarm fires.
		Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		service.withIntent(fired).startCommand(0, 1);
		shadowOf(getMainLooper()).idle();

		assertFalse(dsp.getBoolean("advancedMode", true));
		assertFalse(a.advancedMode.isChecked());
		assertNull(a.findPreference("timeAdvancedMode"));
		String text = app.getString(R.string.mensaje_modo_avanzado_off);
		// Notification id 0 carries the end-of-mode text, and the same text is queued under the
		// message keys the main screen reads.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		SharedPreferences queue = app.getSharedPreferences("CrowdSense", 0);
		assertEquals(text, queue.getString("messageIdentifier", null));
		assertTrue(queue.getBoolean("notification", false));
	}

	@Test
	public void cellDisplayChoiceReachesRunningService() throws Exception {
		server = new StandInServer(new File(System.getProperty("stubs.dir"), "server/cells.csv")).start(0);
		System.setProperty("crowdsense.server", server.getUrl());
		SettingsActivity a = open(true);
		PhoneState phone = service.get().getPhoneState();
		GsmCellLocation cell = new GsmCellLocation();
		// With the option on, a cell change triggers a server lookup; the loop polls for up to
		// about 5 s until the cell id is set.
		click(a, "display_cell_checkbox");
		cell.setLacAndCid(8001, 12345);
		phone.onCellLocationChanged(cell);
		for (int i = 0; i < 250 && phone.getCell_id() == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(12345, phone.getCell_id(), 0);
		// With the option turned off again, the next cell change sends no request, so the server
		// still counts exactly one.
		click(a, "display_cell_checkbox");
		cell.setLacAndCid(8001, 54321);
		phone.onCellLocationChanged(cell);
		Thread.sleep(200);
		assertEquals(1, server.getCellRequests());
	}

	@Test
	public void languageChangeStoresItRecreatesScreenInItAndRegistersAgain() throws Exception {
		server = new StandInServer(new File(System.getProperty("stubs.dir"), "server/cells.csv")).start(0);
		System.setProperty("crowdsense.server", server.getUrl());
		// the token registered before the process started again
		app.getSharedPreferences("CrowdSense", 0).edit().putString("KEY_PUSH_TOKEN", "tok").commit();
		SettingsActivity a = open(true);
		click(a, "language_list");
		// Item 1 is stored as es; the app then registers the stored token again with that
		// language, and the loop waits up to about 5 s for the server to record it.
		choose(1);
		assertEquals("es", dsp.getString("language_list", null));
		for (int i = 0; i < 250 && !"es".equals(server.getRegistrations().get("tok")); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertEquals("es", server.getRegistrations().get("tok"));
		// The presenter holds the recreated screen: a new instance whose toolbar title is now in
		// Spanish.
		SettingsActivity b = CrowdSenseSettingsPresenter.getInstance().getActivity();
		assertNotSame(a, b);
		assertEquals("Ajustes", toolbar(b).getTitle());
	}
}
