/*
 * Builds the osmdroid map screen with the antenna overlay under the position overlay, a seven-row
 * side menu and a toolbar button that opens it, then starts the recording service and, when
 * needed, push registration. updateReceiver turns each service broadcast into refreshMap, which
 * reads the service's current record and its PhoneState. On the first run onCreate leaves for the
 * legal notice before any of this setup, which is why onDestroy checks mapView before
 * unregistering.
 */
package com.quasara.crowdsense.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import cat.gencat.mobi.coberturamobil.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quasara.crowdsense.LibMain;
import com.quasara.crowdsense.adapters.DrawerListAdapter;
import com.quasara.crowdsense.application.CrowdSenseApplication;
import com.quasara.crowdsense.common.Constants;
import com.quasara.crowdsense.db.SignalRecord;
import com.quasara.crowdsense.net.PhoneState;
import com.quasara.crowdsense.objects.AntenaOverlay;
import com.quasara.crowdsense.objects.CrashCatcher;
import com.quasara.crowdsense.objects.DrawerItem;
import com.quasara.crowdsense.overlays.CSDirectedLocationOverlay;
import com.quasara.crowdsense.presenter.MainActivityPresenter;
import com.quasara.crowdsense.service.CrowdSenseService;
import com.quasara.crowdsense.services.RegistrationIntentService;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * The launcher: the map with the own position and the serving cell's antenna, and a side menu with
 * the map styles, the settings and the legal notice. The first run goes to the legal notice.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Zoom level applied once at creation; later updates never change it.
	 */
	private static final int DEFAULT_ZOOM = 15;

	private CrowdSenseApplication myApp;
	private MapView mapView;
	private CSDirectedLocationOverlay locationOverlay;
	private AntenaOverlay antenaOverlay;
	private DrawerLayout drawerLayout;
	private DrawerListAdapter drawerAdapter;
	/**
	 * Set after the first centring, so later updates move the dot without pulling the view back
	 * from where the user has panned.
	 */
	private boolean centered = false;

	/**
	 * Redraws the map on each update that the recording service sends.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMap();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivityPresenter.getInstance().setActivity(this);

		// First run: the legal notice has to be accepted before anything else
		if (dsp.getBoolean("infoScreenfirst", true)) {
			startActivity(new Intent(MainActivity.this, FirstInfoViewActivity.class));
			// Returning here skips all setup: no receiver is registered and mapView stays null.
			terminateActivity();
			return;
		}

		new CrashCatcher(this).initialize();
		setContentView(R.layout.activity_main);
		myApp = CrowdSenseApplication.getApplication();

		/*
		 * Map with its overlays
		 */
		mapView = new MapView(this, 256);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(DEFAULT_ZOOM);
		((FrameLayout) findViewById(R.id.map_container)).addView(mapView);
		myApp.setM_mapView(mapView);
		// Stored map type, 0 when none was ever chosen; with 0 the adapter below is given -1.
		int mapType = dsp.getInt("mapType", 0);
		myApp.setMapType(mapType);
		antenaOverlay = new AntenaOverlay(this);
		locationOverlay = new CSDirectedLocationOverlay(this);
		// osmdroid draws overlays in list order, so the position dot is drawn over the antenna.
		mapView.getOverlays().add(antenaOverlay);
		mapView.getOverlays().add(locationOverlay);

		/*
		 * Side menu
		 */
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Row order must match the positions handled in onItemClick: five map styles at 0 to 4,
		// settings at 5 and the legal notice at 6.
		List<DrawerItem> items = new ArrayList<DrawerItem>();
		items.add(new DrawerItem(R.drawable.ic_drawer_map, getString(R.string.mapa_google)));
		items.add(new DrawerItem(R.drawable.ic_drawer_map, getString(R.string.mapa_grey)));
		items.add(new DrawerItem(R.drawable.ic_drawer_map, getString(R.string.mapa_cloudsource)));
		items.add(new DrawerItem(R.drawable.ic_drawer_map, getString(R.string.mapa_mapnik)));
		items.add(new DrawerItem(R.drawable.ic_drawer_map, getString(R.string.mapa_mapquest)));
		items.add(new DrawerItem(R.drawable.ic_drawer_settings, getString(R.string.menu_settings)));
		items.add(new DrawerItem(R.drawable.ic_drawer_info, getString(R.string.avis_legal)));
		drawerAdapter = new DrawerListAdapter(this, items);
		// Map types 1 to 5 are the first five rows
		drawerAdapter.setSelectedItem(mapType - 1);
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(this);

		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		bar.setTitle(R.string.app_name);
		bar.setNavigationIcon(R.drawable.ico_actionbar);
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(GravityCompat.START);
			}
		});

		/*
		 * Recording service, its notification and push registration
		 */
		registerReceiver(updateReceiver, new IntentFilter(CrowdSenseService.ACTION_UPDATE));
		// The receiver is registered before the service starts, so the service's first broadcast
		// is not missed.
		CrowdSenseService.CSstartService(this);
		MainActivityPresenter.getInstance().startNotification();
		MainActivityPresenter.getInstance().checkGooglePlayServicesAvailable();
		// MODE_MULTI_PROCESS reads the flag that FuncionesExtraServiciosCtti.registerDevice sets
		// once the server accepts the token.
		boolean tokenSent = getSharedPreferences(LibMain.PREFS_NAME, Context.MODE_MULTI_PROCESS)
				.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false);
		// Registration starts only when push is enabled (true by default), Play services are
		// available and the token has not yet been accepted.
		if (dsp.getBoolean(Constants.PUSH_ENABLE_BOOLEAN, true)
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
				&& !tokenSent) {
			startService(new Intent(this, RegistrationIntentService.class));
		}
	}

	@Override
	protected void onDestroy() {
		if (mapView != null) {
			unregisterReceiver(updateReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 to 4 pick a map style through the application object; 5 and 6 open other
		// screens and leave the map as it is.
		switch (position) {
		case 0:
			myApp.mapaGoogle(dsp, mapView);
			break;
		case 1:
			myApp.mapaGrey(dsp, mapView);
			break;
		case 2:
			myApp.mapaCloudSource(dsp, mapView);
			break;
		case 3:
			myApp.mapaMapnik(dsp, mapView);
			break;
		case 4:
			myApp.mapaMapQuest(dsp, mapView);
			break;
		case 5:
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			break;
		case 6:
			startActivity(new Intent(MainActivity.this, FirstInfoViewActivity.class));
			break;
		default:
			break;
		}
		// Only map rows are marked as selected, so opening settings or the legal notice keeps the
		// current style highlighted.
		if (position < 5) {
			drawerAdapter.setSelectedItem(position);
		}
		// The drawer closes after every pick, including positions outside 0 to 6.
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	/**
	 * Moves the position dot to the current record and the antenna to the looked-up cell, then
	 * redraws.
	 */
	private void refreshMap() {
		// This is the record the service is still filling; it already holds the latest location,
		// because each new record starts with the last position.
		SignalRecord record = CrowdSenseService.getSr();
		// A latitude and longitude of 0,0 is read as no location yet, so the dot stays where it
		// was.
		if (record.getLatitude() != 0 || record.getLongitude() != 0) {
			GeoPoint position = new GeoPoint(record.getLatitude(), record.getLongitude());
			locationOverlay.setLocation(position);
			locationOverlay.setAccuracy(record.getPrecision());
			if (!centered) {
				mapView.getController().setCenter(position);
				centered = true;
			}
		}
		// With the service stopped there is no PhoneState, and the antenna stays in place.
		PhoneState phoneState = CrowdSenseService.instance != null ? CrowdSenseService.instance.getPhoneState() : null;
		// A cell id of 0 leaves the antenna where it was.
		if (phoneState != null && phoneState.getCell_id() != 0) {
			antenaOverlay.setLocation(new GeoPoint(phoneState.getCell_lat(), phoneState.getCell_long()));
		}
		// invalidate makes the map redraw with the moved overlays.
		mapView.invalidate();
	}
}
