/*
 * Runs the real activities under Robolectric and checks their effects through preferences, started
 * intents and services, notifications, map overlays and files. The default preferences hold the
 * first-run flag infoScreenfirst, while the LibMain.PREFS_NAME file holds the queued message and
 * the token state. Tests that need the network start a local server and point the app at it
 * through the crowdsense.server property. tearDown stops that server, destroys any
 * CrowdSenseService left running and restores the default uncaught-exception handler saved in
 * setUp, because the app installs its own.
 */
package com.quasara.crowdsense.activities;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.LibMain;
import com.quasara.crowdsense.ShadowZoomButtonsController;
import com.quasara.crowdsense.application.CrowdSenseApplication;
import com.quasara.crowdsense.common.Common;
import com.quasara.crowdsense.common.Constants;
import com.quasara.crowdsense.net.PhoneState;
import com.quasara.crowdsense.objects.AntenaOverlay;
import com.quasara.crowdsense.objects.CrashCatcher;
import com.quasara.crowdsense.overlays.CSDirectedLocationOverlay;
import com.quasara.crowdsense.service.CrowdSenseService;
import com.quasara.crowdsense.services.RegistrationIntentService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Through the launcher: legal notice, tutorial, main screen and its map, queued message, crash report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(app);
	private final SharedPreferences cs = app.getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS);
	private Thread.UncaughtExceptionHandler handler;
	private StandInServer server;

	@Before
	public void setUp() {
		handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() {
		if (CrowdSenseService.instance != null) {
			CrowdSenseService.instance.onDestroy();
		}
		Thread.setDefaultUncaughtExceptionHandler(handler);
		if (server != null) {
			server.stop();
		}
		System.clearProperty("crowdsense.server");
	}

	/**
	 * Class name of the next activity the app started, or null when none is queued; each call
	 * consumes one entry.
	 */
	private String next() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private MainActivity main() {
		// Marks the legal notice as accepted first; otherwise MainActivity finishes at once and
		// redirects to FirstInfoViewActivity, as the first test shows.
		dsp.edit().putBoolean("infoScreenfirst", false).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void firstRunAcceptsLegalNoticeOnlyWhenTickedThenTutorialThenMainScreen() {
		// A fresh install has no infoScreenfirst key, so MainActivity finishes and queues the
		// legal notice.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
		assertEquals(FirstInfoViewActivity.class.getName(), next());
		FirstInfoViewActivity info = Robolectric.buildActivity(FirstInfoViewActivity.class).setup().get();
		View box = info.findViewById(R.id.checkBoxInfoView), accept = info.findViewById(R.id.aceptarBtnInfoView);
		// Accepting without ticking the box does nothing: the screen stays open, no flag is
		// written and the box keeps the action-bar background.
		accept.performClick();
		assertFalse(info.isFinishing());
		assertFalse(dsp.contains("infoScreenfirst"));
		assertSame(app.getDrawable(R.drawable.actionbar_background).getConstantState(), box.getBackground().getConstantState());
		box.performClick();
		accept.performClick();
		assertTrue(info.isFinishing());
		// After the box is ticked, accepting stores infoScreenfirst as false and moves on to the
		// tutorial.
		assertFalse(dsp.getBoolean("infoScreenfirst", true));
		assertEquals(TutorialActivity.class.getName(), next());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		tutorial.findViewById(R.id.tutorialCloseBtn).performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals(MainActivity.class.getName(), next());
		// When the tutorial is opened with hasParentActivity, as the settings help does, closing
		// it only finishes it and starts nothing.
		tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class).putExtra("hasParentActivity", true)).setup().get();
		tutorial.findViewById(R.id.tutorialCloseBtn).performClick();
		assertTrue(tutorial.isFinishing());
		assertNull(next());

		// Later visits: text only, the button closes
		info = Robolectric.buildActivity(FirstInfoViewActivity.class).setup().get();
		box = info.findViewById(R.id.checkBoxInfoView);
		accept = info.findViewById(R.id.aceptarBtnInfoView);
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertEquals(View.INVISIBLE, accept.getVisibility());
		accept.performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void legalPageFollowsLanguageWithCatalanForOthers() {
		// Each pair holds the device language and the expected page suffix; fr shows that a
		// language other than the three maps to the Catalan page.
		String[][] cases = { { "ca", "ca" }, { "es", "es" }, { "en", "en" }, { "fr", "ca" } };
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0]);
			WebView web = Robolectric.buildActivity(FirstInfoViewActivity.class).setup().get().findViewById(R.id.webInfoView);
			assertEquals("file:///android_asset/info/legal_" + c[1] + ".html", shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void mainScreenStartsRecordingAndDrawerSwitchesMapStyle() {
		MainActivity main = main();
		// Services are read in start order: recording first, then token registration, because no
		// token has been marked as sent yet.
		assertEquals(CrowdSenseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Notification id 1 must carry FLAG_ONGOING_EVENT, so it cannot be swiped away.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer position 1 selects map type code 2, which is stored as mapType, applied to the
		// shared map view at once and shown as the highlighted row.
		drawer.performItemClick(null, 1, 1);
		assertEquals(2, dsp.getInt("mapType", 0));
		assertEquals("Google Maps", CrowdSenseApplication.getApplication().getM_mapView().getTileProvider().getTileSource().name());
		assertEquals(app.getColor(R.color.gris_claro_custom), ((ColorDrawable) drawer.getAdapter().getView(1, null, drawer).getBackground()).getColor());

		// Next start: stored style and row applied, token already sent so no registration
		cs.edit().putBoolean(Constants.SENT_TOKEN_TO_SERVER, true).commit();
		// Services from the first start are cleared so that the second start's list can be checked
		// on its own.
		shadowOf(app).clearStartedServices();
		drawer = main().findViewById(R.id.left_drawer);
		assertEquals(CrowdSenseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Google Maps", CrowdSenseApplication.getApplication().getM_mapView().getTileProvider().getTileSource().name());
		assertEquals(app.getColor(R.color.gris_claro_custom), ((ColorDrawable) drawer.getAdapter().getView(1, null, drawer).getBackground()).getColor());
	}

	@Test
	public void serviceUpdateMovesPositionAndAntenna() {
		main();
		// Created but never started, which is enough for CrowdSenseService.instance and its
		// PhoneState to be read below.
		Robolectric.buildService(CrowdSenseService.class).create();
		Location loc = new Location("gps");
		loc.setLatitude(41.39);
		loc.setLongitude(2.17);
		loc.setAccuracy(25);
		CrowdSenseService.getSr().setLoc(loc);
		PhoneState phone = CrowdSenseService.instance.getPhoneState();
		phone.setCell_id(7);
		phone.setCell_lat(41.4);
		phone.setCell_long(2.2);
		CrowdSenseService.instance.sendToApp(null);
		// Idles the looper so that any update posted to the main thread is applied before the
		// overlays are read.
		shadowOf(getMainLooper()).idle();
		MapView map = CrowdSenseApplication.getApplication().getM_mapView();
		// Overlay order is fixed: index 0 is the antenna at the cell's coordinates and index 1 is
		// the position dot at the fix.
		assertEquals(new GeoPoint(41.4, 2.2), ((AntenaOverlay) map.getOverlays().get(0)).getMyLocation());
		assertEquals(new GeoPoint(41.39, 2.17), ((CSDirectedLocationOverlay) map.getOverlays().get(1)).getLocation());
	}

	@Test
	public void queuedMessageShowsDialogOnceAndReportsProcessed() throws Exception {
		server = new StandInServer(new File(System.getProperty("stubs.dir"), "server/cells.csv")).start(0);
		System.setProperty("crowdsense.server", server.getUrl());
		// Queues a message in the same file and shape that CrowdSenseGcmListenerService writes;
		// the server must be running because the message is reported as processed.
		cs.edit().putBoolean("notification", true).putString("messageIdentifier", "hola").putString("messageIdIdentifier", "m1").commit();
		dsp.edit().putBoolean("infoScreenfirst", false).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("hola", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Showing the dialog clears the pending flag, which is why the restart below shows no
		// second dialog.
		assertFalse(cs.getBoolean("notification", true));
		c.pause().stop().restart().start();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The processed report arrives asynchronously, so the loop idles the looper and waits up
		// to about 5 s (250 × 20 ms).
		for (int i = 0; i < 250 && server.getProcessed().isEmpty(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(List.of("m1"), server.getProcessed());
	}

	/** A mail app that answers the crash catchers' send intent. */
	public static void installMailApp(Application app) {
		// Registers one resolver for ACTION_SEND of type message/rfc822, so the app's send intent
		// resolves and is recorded as started.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail";
		mail.activityInfo.name = "Mail";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
	}

	@Test
	public void crashIsTracedSavedAndOfferedByMailOnNextStart() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		File dir = new File(Common.SDCARD_PATH);
		dir.mkdirs();
		main();
		String boom = "boom" + System.nanoTime();
		// Invokes the handler the app installed directly, with a unique message so its trace can
		// be told apart from files left by earlier runs.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(boom));
		boolean traced = false;
		// Any -exception.txt file in Common.SDCARD_PATH that contains the message counts; older
		// files are not removed.
		for (File f : dir.listFiles((d, name) -> name.endsWith("-exception.txt"))) {
			traced |= new String(Files.readAllBytes(f.toPath())).contains(boom);
		}
		assertTrue(traced);
		File report = app.getFileStreamPath(CrashCatcher.ExceptionReportFilename);
		assertTrue(report.exists());

		installMailApp(app);
		shadowOf(app).clearNextStartedActivities();
		// The second start finds the saved report, starts a mail send carrying its text and
		// deletes the report file.
		main();
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(boom));
		assertFalse(report.exists());
	}
}
