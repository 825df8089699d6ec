package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric: keeps the kits it was given and sends nothing anywhere. The real
 * crash-report service is out of reach here and is not rebuilt.
 */
public class Fabric {
	private final List<Kit> kits;

	private Fabric(Kit[] kits) {
		this.kits = kits == null ? Collections.<Kit>emptyList() : Arrays.asList(kits.clone());
	}

	public static Fabric with(Context context, Kit... kits) {
		// Builds a fresh Fabric on every call and starts no kit; the real with() sets up one
		// shared instance.
		return new Fabric(kits);
	}
}
