package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID. The real one gets a token from Google's servers
 * through the Play services app, which no machine here has; this one makes a random token and keeps
 * it in the app's own preferences until deleteInstanceID().
 */
public class InstanceID {
	private static final String PREFS = "gms_instance_id";
	private static final String KEY_TOKEN = "token";

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext() != null
				? context.getApplicationContext() : context);
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras)
			throws IOException {
		// One token serves every authorizedEntity and scope, and extras are ignored; the real
		// getToken fetches a separate token for each entity and scope.
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = authorizedEntity + ":" + scope + ":" + UUID.randomUUID();
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}

	public synchronized void deleteInstanceID() throws IOException {
		prefs.edit().remove(KEY_TOKEN).commit();
	}
}
