/*
 * Checks UI pieces in isolation: DrawerListAdapter's row binding and recycling,
 * CrowdSenseApplication.setMapType's codes, the two map overlays drawn onto a recording canvas,
 * and MainActivityPresenter's dialogs. The overlay test changes display density part way through
 * with RuntimeEnvironment.setQualifiers, so the order of its steps matters.
 */
package com.quasara.crowdsense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.activities.MainActivity;
import com.quasara.crowdsense.adapters.DrawerListAdapter;
import com.quasara.crowdsense.application.CrowdSenseApplication;
import com.quasara.crowdsense.objects.AntenaOverlay;
import com.quasara.crowdsense.objects.DrawerItem;
import com.quasara.crowdsense.overlays.CSDirectedLocationOverlay;
import com.quasara.crowdsense.presenter.MainActivityPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Calls used directly: drawer rows, map tile sources, overlay drawing, the presenter's dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class UiCallsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Records the circles' radii and the bitmaps' corners. */
	static class Recorder extends Canvas {
		/**
		 * Only the two overridden calls are recorded, and they draw nothing; every other call goes
		 * on to the base Canvas.
		 */
		final List<String> calls = new ArrayList<>();

		@Override
		public void drawCircle(float x, float y, float r, Paint p) {
			calls.add("circle " + r);
		}

		@Override
		public void drawBitmap(Bitmap b, float left, float top, Paint p) {
			calls.add("bitmap " + left + "," + top);
		}
	}

	@Test
	public void drawerRowShowsItemAndOnlySelectedRowIsHighlighted() {
		DrawerListAdapter adapter = new DrawerListAdapter(ctx, Arrays.asList(new DrawerItem(R.drawable.ic_drawer_map, "Mapa"), new DrawerItem(R.drawable.ic_drawer_info, "Info")));
		// Row 1 is selected, so the view built for position 1 must show the selected state and the
		// light grey background.
		adapter.setSelectedItem(1);
		ListView parent = new ListView(ctx);
		View row = adapter.getView(1, null, parent);
		ImageView icon = row.findViewById(R.id.icon);
		TextView name = row.findViewById(R.id.name);
		assertEquals("Info", name.getText().toString());
		assertSame(ctx.getDrawable(R.drawable.ic_drawer_info).getConstantState(), icon.getDrawable().getConstantState());
		assertTrue(icon.isSelected() && name.isSelected());
		assertEquals(ctx.getColor(R.color.gris_claro_custom), ((ColorDrawable) row.getBackground()).getColor());

		// Handing the same row back as convertView tests recycling: the adapter must return that
		// view and rebind it to position 0, clearing row 1's selection and background.
		assertSame(row, adapter.getView(0, row, parent));
		assertEquals("Mapa", name.getText().toString());
		assertFalse(icon.isSelected() || name.isSelected());
		assertEquals(ctx.getColor(R.color.blanco), ((ColorDrawable) row.getBackground()).getColor());
	}

	@Test
	public void mapTypeCodesPickTileSourcesAndTileUrls() {
		CrowdSenseApplication app = CrowdSenseApplication.getApplication();
		MapView map = new MapView(ctx, 256);
		app.setM_mapView(map);
		String[] names = { "mapbox.streets", "Google Maps", "Cloudmade4@2x", "emobilelocal2", "Cloudmade87437@2x", "Test" };
		// Code i + 1 is checked against names[i], so codes 1 to 6 follow the array's order.
		for (int i = 0; i < names.length; i++) {
			app.setMapType(i + 1);
			assertEquals(names[i], map.getTileProvider().getTileSource().name());
		}
		// MapTile(zoom 10, x 5, y 7); each expected URL shows where its source puts x, y and zoom.
		MapTile tile = new MapTile(10, 5, 7);
		app.setMapType(2);
		assertEquals("http://mt3.google.com/vt/v=w2.97&x=5&y=7&z=10", ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getTileURLString(tile));
		app.setMapType(3);
		assertEquals("http://tiles.cloudmade.com/YOUR_CLOUDMADE_API_KEY/4@2x/256/10/5/7.png", ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getTileURLString(tile));
		// Code 0 selects the MAPQUESTOSM instance itself, not an equal copy.
		app.setMapType(0);
		assertSame(TileSourceFactory.MAPQUESTOSM, map.getTileProvider().getTileSource());
	}

	@Test
	public void overlaysDrawDotAccuracyOnlyWhenLargeAndAntennaAtHotspot() {
		MapView map = new MapView(ctx, 256);
		map.getController().setZoom(18);
		GeoPoint p = new GeoPoint(41.39, 2.17);
		CSDirectedLocationOverlay dot = new CSDirectedLocationOverlay(ctx);
		AntenaOverlay antena = new AntenaOverlay(ctx);
		Recorder c = new Recorder();
		// With no location set, neither overlay draws; after setLocation, a shadow pass (true)
		// draws nothing either, so the list stays empty.
		dot.draw(c, map, false);
		antena.draw(c, map, false);
		dot.setLocation(p);
		antena.setLocation(p);
		dot.setAccuracy(25);
		dot.draw(c, map, true);
		antena.draw(c, map, true);
		assertEquals(List.of(), c.calls);

		// The accuracy radius in pixels for 25 m at zoom 18; the check ensures it is large enough
		// for accuracy circles to appear.
		float r = map.getProjection().metersToEquatorPixels(25);
		assertTrue(r > 8);
		dot.draw(c, map, false);
		// Dot overlay alone: two circles of radius r for the accuracy, then two of 7.0 for the dot
		// at the default density.
		assertEquals(List.of("circle " + r, "circle " + r, "circle 7.0", "circle 7.0"), c.calls);
		c.calls.clear();
		// Neither 10 m at zoom 18 nor 25 m at zoom 10 produces accuracy circles, so both draws
		// record only the dot's two circles.
		dot.setAccuracy(10);
		dot.draw(c, map, false);
		map.getController().setZoom(10);
		dot.setAccuracy(25);
		dot.draw(c, map, false);
		assertEquals(List.of("circle 7.0", "circle 7.0", "circle 7.0", "circle 7.0"), c.calls);

		c.calls.clear();
		// The new dot overlay has no accuracy, so it records only its two 15.0 circles at xhdpi;
		// the antenna's bitmap is placed 44 px left of and 39 px above the location's map pixel.
		RuntimeEnvironment.setQualifiers("xhdpi");
		dot = new CSDirectedLocationOverlay(ctx);
		dot.setLocation(p);
		dot.draw(c, map, false);
		antena.draw(c, map, false);
		Point s = map.getProjection().toMapPixels(p, null);
		assertEquals(List.of("circle 15.0", "circle 15.0", "bitmap " + (s.x - 44f) + "," + (s.y - 39f)), c.calls);
		// a density between the listed ones still shows the dot
		c.calls.clear();
		// The same overlay instance follows the new density, drawing at 21.0 without being
		// rebuilt.
		RuntimeEnvironment.setQualifiers("420dpi");
		dot.draw(c, map, false);
		assertEquals(List.of("circle 21.0", "circle 21.0"), c.calls);
	}

	@Test
	public void presenterDialogsAreNotCancelableAndNewVersionOpensStore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		MainActivityPresenter.getInstance().launchDialogSctivity("hola");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hola", shadowOf(d).getMessage().toString());
		assertFalse(shadowOf(d).isCancelable());

		MainActivityPresenter.getInstance().launchDialogNewVersion("nova");
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("nova", shadowOf(d).getMessage().toString());
		assertFalse(shadowOf(d).isCancelable());
		// Earlier started activities are cleared so the next one read must be the store link that
		// the positive button starts.
		shadowOf(main).clearNextStartedActivities();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button click before the started activity is read.
		shadowOf(getMainLooper()).idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=cat.gencat.mobi.coberturamobil", store.getDataString());
	}
}
