/*
 * Enabled per test class through @Config(shadows = ...); Robolectric matches each @Implementation
 * by its exact Android signature, so the parameter types must stay as they are.
 */
package com.quasara.crowdsense;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow skips ZoomButtonsController's constructor, so the map's zoom calls find
 * no buttons; here they do nothing.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
