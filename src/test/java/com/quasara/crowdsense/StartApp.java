/*
 * Drives the whole app from one test. It starts a local server fed from the cells CSV under the
 * stubs.dir property, points the app at it through the crowdsense.server property and gives the
 * device a serving cell. It then walks the chain of launched activities until one starts nothing
 * more. For each activity it first runs every service that was queued, then prints the screen's
 * texts and saves a PNG under target, then presses whichever first-run button is on screen so that
 * the next activity gets started. The last activity has its drawer opened before a final capture.
 */
package com.quasara.crowdsense;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.service.CrowdSenseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: starts the launcher activity as a device would, then each activity and service
 * that the app starts, and prints and draws every screen it shows. On the first run the user's part
 * is to tick the legal notice, accept it and close the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowZoomButtonsController.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(new File(System.getProperty("stubs.dir"), "server/cells.csv")).start(0);
		System.setProperty("crowdsense.server", server.getUrl());
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		// The device's serving cell
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(8001, 12345);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// The loop ends when an activity starts no other; activity keeps the last one built for
		// the drawer step, so the launcher must resolve to at least one activity.
		while (next != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			startServices(host);
			show(activity, activity.getClass().getSimpleName());
			if (activity.findViewById(R.id.checkBoxInfoView) != null) {
				activity.findViewById(R.id.checkBoxInfoView).performClick();
				activity.findViewById(R.id.aceptarBtnInfoView).performClick();
			} else if (activity.findViewById(R.id.tutorialCloseBtn) != null) {
				activity.findViewById(R.id.tutorialCloseBtn).performClick();
			}
			next = host.getNextStartedActivity();
		}
		// The user opens the side menu
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// Advances the paused main looper by one second so the drawer's posted work runs before
		// the capture.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		show(activity, "MainActivity-drawer");
		System.out.println("Recording service created: " + CrowdSenseService.isRunning());
		server.stop();
	}

	private static void startServices(ShadowApplication host) throws Exception {
		Intent service;
		// Drains the started-service queue: each service is created and given one start command
		// with start id 1, and a service started by another is picked up in the same loop.
		while ((service = host.getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
			System.out.println("Service started: " + service.getComponent().getShortClassName());
		}
		// Runs main-looper work posted by the services before the screen is captured.
		shadowOf(getMainLooper()).idle();
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== Screen: " + name + (activity.isFinishing() ? " (finished)" : ""));
		// An activity that finished at once, such as one that redirected elsewhere, is listed but
		// not drawn.
		if (activity.isFinishing()) {
			return;
		}
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out by setup(); a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(root);
		System.out.println("   picture: " + png.getPath());
	}

	/**
	 * Depth-first walk that stops at any view that is not VISIBLE, so nothing inside an invisible
	 * or gone subtree is printed; empty texts are skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
