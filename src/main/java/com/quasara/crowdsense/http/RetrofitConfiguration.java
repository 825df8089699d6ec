/*
 * Keeps one lazily created instance that holds a single mutable endpoint, which
 * RetrofitConfigurationExt hands to its RestAdapter, so every call goes to whatever URL was last
 * set.
 */
package com.quasara.crowdsense.http;

import com.quasara.crowdsense.common.Common;
import com.quasara.crowdsense.common.Constants;

import retrofit.Endpoint;

/**
 * Holds the one endpoint that every Retrofit call goes through; callers point it at a server with
 * setUrl before each call.
 */
public class RetrofitConfiguration {

	private static RetrofitConfiguration INSTANCE = null;
	private final FinalEndPoint finalEndPoint = new FinalEndPoint();

	private RetrofitConfiguration() {
	}

	public static RetrofitConfiguration getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RetrofitConfiguration();
		}
		return INSTANCE;
	}

	public FinalEndPoint getFinalEndPoint() {
		return finalEndPoint;
	}

	/**
	 * An endpoint whose URL can change between calls.
	 */
	public static class FinalEndPoint implements Endpoint {

		/**
		 * Starts at the push server's URL until setUrl changes it.
		 */
		private String url = Constants.FINAL_URL_PUSH;

		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public String getUrl() {
			// The URL is worked out through Common.serverUrl each time Retrofit asks for it, so
			// the latest setUrl applies to the next request.
			return Common.serverUrl(url);
		}

		@Override
		public String getName() {
			return "default";
		}
	}
}
