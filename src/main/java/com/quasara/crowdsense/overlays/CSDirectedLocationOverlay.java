/*
 * Draws a device position on an osmdroid map as a filled, outlined dot, with an optional
 * translucent accuracy circle behind it. Callers push the position and the accuracy through the
 * setters. Each non-shadow draw call then projects the stored GeoPoint into pixel coordinates and
 * paints from that point. Nothing is drawn until a location has been set.
 */
package com.quasara.crowdsense.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class CSDirectedLocationOverlay extends Overlay {

	protected final Paint mPaint = new Paint();
	protected final Paint mAccuracyPaint = new Paint();


	/**
	 * Center of the drawn circles.
	 */
	protected GeoPoint mLocation;

	private final Matrix directionRotater = new Matrix();


	/**
	 * Reused by every draw call to hold the projected pixel position, so no Point is allocated per
	 * frame.
	 */
	private final Point screenCoords = new Point();
	protected float mBearing;


	/** In meters */
	private int mAccuracy = 0;
	private boolean mShowAccuracy = true;
	private Context context;


	public CSDirectedLocationOverlay(Context ctx, ResourceProxy pResourceProxy) {
		super(pResourceProxy);

		mAccuracyPaint.setStrokeWidth(6.0f);
		mAccuracyPaint.setAntiAlias(true);
		// draw sets colour and alpha again before each accuracy circle, so of these settings only
		// the stroke width of 6 reaches the outline.
		mAccuracyPaint.setAlpha(30);
		this.context = ctx;

	}

	public CSDirectedLocationOverlay(Context ctx) {
		this(ctx, new DefaultResourceProxyImpl(ctx));
	}

	public void setShowAccuracy(final boolean pShowIt) {
		this.mShowAccuracy = pShowIt;
	}

	public void setLocation(final GeoPoint mp) {
		this.mLocation = mp;


	}

	public GeoPoint getLocation() {
		return mLocation;
	}

	public void setAccuracy(final int pAccuracy) {
		this.mAccuracy = pAccuracy;
	}

	public void setBearing(final float aHeading) {
		mBearing = aHeading;
	}


	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		// The shadow pass is skipped, so each circle is painted once per frame.
		if (!shadow && this.mLocation != null) {

			/* Get the Screen Position of the Location. */
			final MapView.Projection pj = osmv.getProjection();
			pj.toMapPixels(this.mLocation, screenCoords);

			/* Calculate accuracy. */
			if (this.mShowAccuracy && mAccuracy > 10) {
				// The accuracy circle is considered only above 10 metres. Its radius is converted
				// to pixels at the current zoom.
				final float accuracyRadius = pj.metersToEquatorPixels(this.mAccuracy);
				// A radius of 8 pixels or less is not drawn, since it would sit behind the dot,
				// whose radius is at least 7.
				if (accuracyRadius > 8) {
					// setColor also resets alpha, so the alpha of 20 must follow it. The red fill
					// and black outline share one radius.
					mAccuracyPaint.setColor(Color.RED);
					mAccuracyPaint.setAntiAlias(true);
					mAccuracyPaint.setAlpha(20);
					mAccuracyPaint.setStyle(Paint.Style.FILL);
					c.drawCircle(screenCoords.x, screenCoords.y, accuracyRadius, mAccuracyPaint);

					mAccuracyPaint.setColor(Color.BLACK);
					mAccuracyPaint.setAntiAlias(true);
					mAccuracyPaint.setAlpha(50);
					mAccuracyPaint.setStyle(Paint.Style.STROKE);
					c.drawCircle(screenCoords.x, screenCoords.y, accuracyRadius, mAccuracyPaint);
				}
			}

			// The dot is a translucent blue fill under a darker outline of the same radius.
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(1);
			mPaint.setColor(0xDF0088FF);
			int radius =  getRadiusByDensity();
			c.drawCircle(screenCoords.x, screenCoords.y, radius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xDF004488);
			c.drawCircle(screenCoords.x, screenCoords.y, radius, mPaint);

		}
	}

	// Location dot radius for the known screen densities; a density between two of them takes the
	// radius of the higher one (2.625 that of 3.0), and one outside them that of the nearest.
	private int getRadiusByDensity() {
		int radius = 0;
		// Density is read on each draw, so a configuration change is picked up without recreating
		// the overlay.
		float dens = context.getResources().getDisplayMetrics().density;
		if (dens <= 0.75f){
			radius = 9;
		}
		else if (dens <= 1.0f){
			radius = 7;
		}
		else if (dens <= 1.5f){
			radius = 10;
		}
		else if (dens <= 2.0f){
			radius = 15;
		}
		else if (dens <= 3.0f){
			radius = 21;
		}
		else {
			radius = 28;
		}

		return radius;
	}
}
