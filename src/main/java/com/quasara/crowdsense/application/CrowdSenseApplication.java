/*
 * Holds process-wide state for the app: a static self-reference set in the constructor, the last
 * latitude and longitude, a language-change flag, the shared map view and a cache of analytics
 * trackers. onCreate starts crash reporting and then registers activity lifecycle callbacks. Map
 * styles are switched by the mapa methods, which store an integer code under "mapType" in the
 * given preferences, call setMapType to replace the tile source of the stored MapView and then
 * request a redraw. Because setMapType works on that stored view, setM_mapView must be called
 * before any style switch.
 */
package com.quasara.crowdsense.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;

/**
 * Clase que centraliza informacion global de la aplicacion y permite mostrar el
 * log de los ciclos de vida de las activities. <br>
 * Es necesario definir esta clase Application en el AndroidManifest.xml
 */
public class CrowdSenseApplication extends MultiDexApplication {

	// Debug switches
	private static final boolean LOG_ACTIVITY_LIFECYCLE = false;

	/**
	 * Assigned in the constructor and read by getApplication and getContext; it stays null until
	 * the system constructs the application, so a static getContext call before that throws a
	 * NullPointerException.
	 */
	public static CrowdSenseApplication instance;
	/**
	 * Indica si el usuario ha cambiado de idioma con respecto al ultimo inicio
	 * del servicio
	 */
	boolean languageChanged = false;
	/**
	 * Both coordinates start at 0.0 and change only through their setters, so a read before any
	 * fix returns 0.0.
	 */
	double latitude;
	double longitude;

	/**
	 * Every branch of setMapType dereferences this field, so a style switch before setM_mapView
	 * throws a NullPointerException.
	 */
	MapView m_mapView;
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	public boolean isLanguageChanged() {
		return languageChanged;
	}

	public void setLanguageChanged(boolean languageChanged) {
		this.languageChanged = languageChanged;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public MapView getM_mapView() {
		return m_mapView;
	}

	public void setM_mapView(MapView m_mapView) {
		this.m_mapView = m_mapView;
	}

	public CrowdSenseApplication() {
		instance = this;
	}

	public static CrowdSenseApplication getApplication() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	/**
	 * Holds at most one Tracker per TrackerName, created lazily by getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String LAST_TIME_TOKEN_REFRESH = "LAST_TIME_TOKEN_REFRESH";

	public Boolean activityActive = false;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Crash reporting is initialised before the callbacks are registered, so it is already
		// running when the first activity starts.
		Fabric.with(this, new Crashlytics());
		
		// Each callback logs only when the compile-time constant LOG_ACTIVITY_LIFECYCLE is true;
		// with it false, they do nothing.
		instance
				.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

					@Override
					public void onActivityStopped(Activity activity) {
						if (LOG_ACTIVITY_LIFECYCLE) {
							Log.v("Activity  LifeCycle",
									activity.getClass().getSimpleName()
											+ "#onActivityStopped");
						}
					}

					@Override
					public void onActivityStarted(Activity activity) {
						if (LOG_ACTIVITY_LIFECYCLE) {
							Log.v("Activity  LifeCycle",
									activity.getClass().getSimpleName()
											+ "#onActivityStarted");
						}
					}

					@Override
					public void onActivitySaveInstanceState(
							Activity activity, Bundle bundle) {
						if (LOG_ACTIVITY_LIFECYCLE) {
							Log.v("Activity  LifeCycle",
									activity.getClass().getSimpleName()
											+ "#onActivitySaveInstanceState");
						}
					}

					@Override
					public void onActivityResumed(Activity activity) {
						if (LOG_ACTIVITY_LIFECYCLE) {
							Log.v("Activity  LifeCycle",
									activity.getClass().getSimpleName()
											+ "#onActivityResumed");
						}
					}

					@Override
					public void onActivityPaused(Activity activity) {
						if (LOG_ACTIVITY_LIFECYCLE) {
							Log.v("Activity  LifeCycle",
									activity.getClass().getSimpleName()
											+ "#onActivityPaused");
						}
					}

					@Override
					public void onActivityDestroyed(Activity activity) {
						if (LOG_ACTIVITY_LIFECYCLE) {
							Log.v("Activity  LifeCycle",
									activity.getClass().getSimpleName()
											+ "#onActivityDestroyed");
						}
					}

					@Override
					public void onActivityCreated(Activity activity,
							Bundle savedInstanceState) {
						if (LOG_ACTIVITY_LIFECYCLE) {
							Log.v("Activity  LifeCycle",
									activity.getClass().getSimpleName()
											+ "#onActivityCreated");
						}
					}
				});
	}

	public void mapaGoogle(SharedPreferences sp, MapView m_mapView) {
		// commit() writes the preference synchronously, so the stored code 1 is saved before
		// setMapType switches to its first branch.
		sp.edit().putInt("mapType", 1).commit();
		setMapType(1);
		// Here m_mapView is the parameter, which shadows the field that setMapType changed;
		// invalidate requests a redraw of the view that was passed in.
		m_mapView.invalidate();
	}

	public void mapaGrey(SharedPreferences sp, MapView m_mapView2) {
		// Same steps as mapaGoogle with code 2; the m_mapView2 argument is never read, and the
		// field set by setM_mapView is redrawn instead.
		sp.edit().putInt("mapType", 2).commit();
		setMapType(2);
		m_mapView.invalidate();
	}

	public void mapaCloudSource(SharedPreferences sp, MapView m_mapView2) {
		sp.edit().putInt("mapType", 3).commit();
		setMapType(3);
		m_mapView.invalidate();
	}

	public void mapaMapnik(SharedPreferences sp, MapView m_mapView2) {
		sp.edit().putInt("mapType", 4).commit();
		setMapType(4);
		m_mapView.invalidate();
	}

	public void mapaMapQuest(SharedPreferences sp, MapView m_mapView2) {
		sp.edit().putInt("mapType", 5).commit();
		setMapType(5);
		m_mapView.invalidate();
	}

	/**
	 * Being synchronized, two threads asking for the same id cannot both create a tracker: the
	 * first call builds one with PROPERTY_ID, and later calls return the cached instance.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this)
					.newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	
	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Codes 1 to 6 each pick an explicit tile source; any other value (0, negative, 7 or more)
	 * falls to the default branch. All branches use minimum zoom 3 and 256-pixel tiles.
	 */
	public void setMapType(int mapType) {
		 switch (mapType) {
		 	 
		 	 // Mapbox emobile
			case 1:
				// The tile provider is configured but never attached to the view; only the tile
				// source reaches m_mapView, and the provider is detached at once.
				MapTileProviderBasic tileProvider1 = new MapTileProviderBasic(CrowdSenseApplication.this);		
				ITileSource tileSource1 = new XYTileSource("mapbox.streets", null, 3, 18, 256,
						".png?access_token=YOUR_MAPBOX_ACCESS_TOKEN",
						"https://api.mapbox.com/v4/mapbox.streets/");

				tileProvider1.setTileSource(tileSource1);
				m_mapView.setTileSource(tileSource1);
				tileProvider1.detach();
								
				break;
				
			case 2:
				// Builds query-string tile URLs: for tile x=5, y=7 at zoom 4 it returns the base
				// URL followed by "&x=5&y=7&z=4".
				m_mapView.setTileSource(new OnlineTileSourceBase(
						"Google Maps", ResourceProxy.string.offline_mode, 3, 18, 256,
						".png", "http://mt3.google.com/vt/v=w2.97") {
					@Override
					public String getTileURLString(MapTile aTile) {
						return getBaseUrl() + "&x=" + aTile.getX() + "&y="
								+ aTile.getY() + "&z=" + aTile.getZoomLevel();
					}
				});
				break;
			case 3:
				// Builds path-style URLs: the same tile x=5, y=7, zoom 4 gives the base URL
				// followed by "/4/5/7.png"; case 5 uses the same format with another base.
				m_mapView.setTileSource(new OnlineTileSourceBase(
						"Cloudmade4@2x", ResourceProxy.string.offline_mode, 3, 18, 256,
						".png",
						"http://tiles.cloudmade.com/YOUR_CLOUDMADE_API_KEY/4@2x/256") {
					@Override
					public String getTileURLString(MapTile aTile) {
						return getBaseUrl() + "/" + aTile.getZoomLevel() + "/"
								+ aTile.getX() + "/" + aTile.getY() + ".png";
					}
				});
				break;
				
			case 4:
				// Same provider-then-detach steps as case 1, but this source alone has maximum
				// zoom 17 instead of 18.
				MapTileProviderBasic tileProvider = new MapTileProviderBasic(CrowdSenseApplication.this);					
				ITileSource tileSource = new XYTileSource("emobilelocal2", null, 3, 17, 256, ".png",
						"http://maps-backend.example/maps/");

				tileProvider.setTileSource(tileSource);
				m_mapView.setTileSource(tileSource);
				tileProvider.detach();
								
				break;

			case 5:
				m_mapView.setTileSource(new OnlineTileSourceBase(
						"Cloudmade87437@2x", ResourceProxy.string.offline_mode, 3, 18, 256,
						".png", "http://tiles.cloudmade.com/YOUR_CLOUDMADE_API_KEY/87437@2x/256") {
					@Override
					public String getTileURLString(MapTile aTile) {

						return getBaseUrl() + "/" + aTile.getZoomLevel() + "/"
								+ aTile.getX() + "/" + aTile.getY() + ".png";
					}
				});
				break;
				
			case 6:
					// No mapa method in this class stores 6, so this branch runs only when
					// setMapType(6) is called directly.
					MapTileProviderBasic tileProvider2 = new MapTileProviderBasic(CrowdSenseApplication.this);					
					ITileSource tileSource2 = new XYTileSource("Test",null, 3, 18, 256, ".png",
							"http://c.tiles.mapbox.com/v3/examples.map-szwdot65/");
					
					tileProvider2.setTileSource(tileSource2);
					m_mapView.setTileSource(tileSource2);					
					tileProvider2.detach();
					break;
				
		
			default:
				// Fallback for any unmatched code, using a tile source predefined in the osmdroid
				// factory.
				m_mapView.setTileSource(TileSourceFactory.MAPQUESTOSM);
				break;
		}
	}
	
	public static void setUpActionBar(Activity activity){
		activity.getActionBar();
	}
}
