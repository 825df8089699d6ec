/*
 * A Retrofit callback that logs the URL and status of each answer, or the URL and message of each
 * failure, under LibMain.TAG.
 */
package com.quasara.crowdsense.http;

import android.util.Log;

import com.quasara.crowdsense.LibMain;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logs what came back; subclasses add their own handling and call through super.
 */
public class ServiceCallback<T> implements Callback<T> {

	@Override
	public void success(T result, Response response) {
		Log.d(LibMain.TAG, "success " + response.getUrl() + " " + response.getStatus());
	}

	@Override
	public void failure(RetrofitError error) {
		Log.e(LibMain.TAG, "failure " + error.getUrl() + " " + error.getMessage());
	}
}
