/*
 * Draws an antenna bitmap at the overlay's current location on an osmdroid map, in place of the
 * parent overlay's own marker.
 */
package com.quasara.crowdsense.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import cat.gencat.mobi.coberturamobil.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

public class AntenaOverlay extends SimpleLocationOverlay{

	/**
	 * This offset is subtracted from the projected point, so bitmap pixel (44,39) lands on the
	 * location instead of the bitmap's top-left corner.
	 */
	protected final Point PERSON_HOTSPOT = new Point(44, 39);
	protected Bitmap PERSON_ICON = null;

	private Point screenCoords = new Point();

	public AntenaOverlay(final Context ctx) {
		this(ctx, new DefaultResourceProxyImpl(ctx));
	}

	public AntenaOverlay(final Context ctx, final ResourceProxy pResourceProxy) {
		super(ctx, pResourceProxy);
		PERSON_ICON = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.antena);
	}


	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		// The shadow pass draws nothing; the icon is painted only in the normal pass.
		if (shadow)
			return;

		// Nothing is drawn until a location has been set on the overlay.
		if (mLocation != null) {
			final MapView.Projection pj = osmv.getProjection();
			// The projection writes into the existing screenCoords point rather than allocating a
			// new one on every draw.
			screenCoords = pj.toMapPixels(mLocation, screenCoords);
			c.drawBitmap(PERSON_ICON, screenCoords.x - PERSON_HOTSPOT.x, screenCoords.y - PERSON_HOTSPOT.y, mPaint);
		}
	}
}
