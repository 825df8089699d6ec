/*
 * Lazily creates one RestAdapter and the CoberturaServices built from it. The adapter holds the
 * endpoint object rather than a fixed string, so later setUrl calls still change where requests
 * go.
 */
package com.quasara.crowdsense.http;

import retrofit.RestAdapter;

/**
 * Builds the Retrofit services once, on the shared endpoint of RetrofitConfiguration.
 */
public class RetrofitConfigurationExt {

	private static RetrofitConfigurationExt INSTANCE = null;
	private final CoberturaServices coberturaServices;

	private RetrofitConfigurationExt() {
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(RetrofitConfiguration.getInstance().getFinalEndPoint())
				.build();
		coberturaServices = restAdapter.create(CoberturaServices.class);
	}

	public static RetrofitConfigurationExt getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RetrofitConfigurationExt();
		}
		return INSTANCE;
	}

	public CoberturaServices getCoberturaServices() {
		return coberturaServices;
	}
}
