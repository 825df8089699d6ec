/*
 * Runs CrowdSenseService under Robolectric with fine and coarse location granted and the bat_list
 * preference at 300000, so it samples every 300000 ms. It counts the rows the service writes
 * through DBManager. Telephony and location come from shadowed managers, and time moves only when
 * idle advances the main looper. ActivityRecognitionService results change the static
 * CrowdSenseService.deltaTimer, which retune sets before each call. The service also installs
 * CrashCatcher as the default uncaught-exception handler, so setUp saves the handler and tearDown
 * restores it after destroying any live instance.
 */
package com.quasara.crowdsense.service;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.quasara.crowdsense.db.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static com.quasara.crowdsense.activities.MainScreenTest.installMailApp;
import static com.google.android.gms.location.DetectedActivity.*;
import static com.quasara.crowdsense.net.PhoneStateTest.lte;
import static com.quasara.crowdsense.net.PhoneStateTest.state;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The recording service, activity results retuning its interval, its CrashCatcher with a mail app. */
@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<CrowdSenseService> service;
	private Thread.UncaughtExceptionHandler savedHandler;

	@Before
	public void setUp() {
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The airplane flag is static, so it is cleared here and no earlier test's state carries
		// over.
		CrowdSenseService.setAirplaneMode(false);
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bat_list", "300000").commit();
	}

	@After
	public void tearDown() {
		if (CrowdSenseService.instance != null) {
			// Destroyed only while an instance is live, since some tests destroy it themselves.
			service.destroy();
		}
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
	}

	private CrowdSenseService start() {
		// create then startCommand, the order Android uses for a started service.
		service = Robolectric.buildService(CrowdSenseService.class).create().startCommand(0, 1);
		return service.get();
	}

	private ShadowTelephonyManager tm() {
		return shadowOf(app.getSystemService(TelephonyManager.class));
	}

	private static Location fix(double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(2.173);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		try (Cursor c = new DBManager(app).showItems()) {
			while (c.moveToNext()) {
				// Column 1 holds the stored CSV line.
				rows.add(c.getString(1));
			}
		}
		return rows;
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms, running every message due on the way, such as
		// the sampling timer.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void storesOneSamplePerTickUntilDestroyed() {
		start();
		// The bat_list value 300000 became the interval.
		assertEquals(300000, CrowdSenseService.deltaTimer);
		// Starting also requests activity updates through a PendingIntent aimed at
		// ActivityRecognitionService.
		assertEquals(ActivityRecognitionService.class.getName(), shadowOf(ActivityRecognitionClient.getRequestedIntent())
				.getSavedIntent().getComponent().getClassName());
		tm().setServiceState(state(ServiceState.STATE_IN_SERVICE));
		tm().setSignalStrength(lte(-93));
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(41.385));
		// One full interval yields exactly one row, holding the fix, ASU 10 from RSRP -93 and the
		// operator.
		idle(300000);
		assertEquals(1, rows().size());
		assertTrue(rows().get(0), rows().get(0).contains("\"41.385\";\"2.173\";\"10\";\"10\";\"10\";\"10\";\"Movistar\""));
		// fixes after a sample still move the position
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).simulateLocation(fix(41.386));
		idle(35000);
		shadowOf(lm).simulateLocation(fix(41.387));
		// 35000 plus 265000 completes the second interval, and the row takes the latest fix,
		// 41.387, not the one right after the first sample.
		idle(265000);
		assertEquals(2, rows().size());
		assertTrue(rows().get(1), rows().get(1).contains("\"41.387\";\"2.173\""));
		service.destroy();
		assertNull(CrowdSenseService.instance);
		assertNull(ActivityRecognitionClient.getRequestedIntent());
		// After destroy no timer remains, so ten more minutes add no rows.
		idle(600000);
		assertEquals(2, rows().size());
	}

	@Test
	public void broadcastsStepBetweenFixesAndTotalIsKept() {
		CrowdSenseService s = start();
		s.onLocationChanged(fix(41.385));
		s.onLocationChanged(fix(41.386));
		long step = -1;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (CrowdSenseService.LAST_DISTANCE.equals(i.getAction())) {
				step = i.getLongExtra(CrowdSenseService.LAST_DISTANCE, 0);
			}
		}
		// Fixes 0.001 degrees of latitude apart are about 111 m apart; the delta of 1 allows for
		// rounding.
		assertEquals(111, step, 1);
		// Idling delivers the broadcast to the distance receiver, which keeps the step as the
		// running total.
		shadowOf(getMainLooper()).idle();
		assertEquals(step, PreferenceManager.getDefaultSharedPreferences(app).getInt(CrowdSenseService.LAST_DISTANCE, 0));
	}

	private static int retune(ActivityRecognitionService ars, int type, int confidence, int delta) {
		CrowdSenseService.deltaTimer = delta;
		ars.onHandleIntent(new Intent().putExtra(ActivityRecognitionResult.EXTRA_KEY,
				new ActivityRecognitionResult(new DetectedActivity(type, confidence), 0, 0)));
		return CrowdSenseService.deltaTimer;
	}

	@Test
	public void activityResultsRetuneInterval() {
		// no service: it is started again
		ActivityRecognitionService ars = Robolectric.buildService(ActivityRecognitionService.class).create().get();
		// With no service running, the result starts CrowdSenseService again.
		retune(ars, IN_VEHICLE, 90, 300000);
		assertEquals(CrowdSenseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		CrowdSenseService s = start();
		// In a vehicle at confidence 90, the interval drops to MINIMUM_DELTA.
		assertEquals(CrowdSenseService.MINIMUM_DELTA, retune(ars, IN_VEHICLE, 90, 300000));
		// a shorter interval samples at once, then at the new pace
		idle(0);
		assertEquals(1, rows().size());
		idle(CrowdSenseService.MINIMUM_DELTA);
		assertEquals(2, rows().size());
		// Confidence 49 leaves the interval unchanged; walking sets 60000 and tilting halves
		// 300000 to 150000.
		assertEquals(300000, retune(ars, IN_VEHICLE, 49, 300000));
		assertEquals(60000, retune(ars, WALKING, 90, 300000));
		assertEquals(150000, retune(ars, TILTING, 90, 300000));
		// still doubles only when covered: in service with a signal
		tm().setServiceState(state(ServiceState.STATE_IN_SERVICE));
		// In service but with no signal reading, the phone is not covered, so 120000 stays.
		assertEquals(120000, retune(ars, STILL, 90, 120000));
		tm().setSignalStrength(lte(-93));
		assertEquals(240000, retune(ars, STILL, 90, 120000));
		// Doubling 400000 is held at MAXIMUM_DELTA.
		assertEquals(CrowdSenseService.MAXIMUM_DELTA, retune(ars, STILL, 90, 400000));
		// still while the fixes move at walking pace counts as walking
		Location walking = fix(41.385);
		walking.setSpeed(1.5f);
		s.onLocationChanged(walking);
		assertEquals(60000, retune(ars, STILL, 90, 300000));
		// and is stored as walking
		idle(0);
		List<String> stored = rows();
		// Column 19 of the CSV line is the activity.
		assertEquals("\"" + WALKING + "\"", stored.get(stored.size() - 1).split(";")[19]);
	}

	@Test
	public void uncaughtExceptionWritesTraceAndPassesItOn() throws Exception {
		Throwable[] passed = new Throwable[1];
		// Records whatever the catcher passes on, so the test can see it reach the previous
		// default handler.
		Thread.UncaughtExceptionHandler previous = (t, e) -> passed[0] = e;
		Thread.setDefaultUncaughtExceptionHandler(previous);
		installMailApp(app);
		start();
		Thread.UncaughtExceptionHandler catcher = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(catcher instanceof CrashCatcher);
		// nanoTime makes the message unique, so files left by earlier runs cannot match.
		Exception crash = new IllegalStateException("crash " + System.nanoTime());
		catcher.uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, passed[0]);
		boolean written = false;
		// The trace file goes to SDCARD_PATH with a name ending -exception.txt, holding the
		// message followed by the stack trace heading.
		for (File f : new File(CrowdSenseService.SDCARD_PATH).listFiles()) {
			written |= f.getName().endsWith("-exception.txt")
					&& new String(Files.readAllBytes(f.toPath())).contains(crash.getMessage() + "\n\n--------- Stack trace");
		}
		assertTrue(written);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(crash.getMessage()));
		// The send activity is started from a non-activity context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		service.destroy();
		// Destroying the service puts the previous handler back.
		assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
	}
}
