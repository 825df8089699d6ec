/*
 * Declares the push server's three POST calls for Retrofit. Each sends a JSON body and returns
 * void, so its result arrives asynchronously in the Callback. Received and processed messages
 * share the same body class.
 */
package com.quasara.crowdsense.http;

import com.quasara.crowdsense.model.retrofit.RfMessageReceived;
import com.quasara.crowdsense.model.retrofit.RfRegisterDevice;
import com.quasara.crowdsense.model.retrofit.RfRespMessageReceived;
import com.quasara.crowdsense.retrofit.RfError;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Calls to the push server, relative to the endpoint of RetrofitConfiguration.
 */
public interface CoberturaServices {

	@POST("/registerDevice")
	void registerDevice(@Body RfRegisterDevice device, Callback<RfError> callback);

	@POST("/messageReceived")
	void notifiMessageRecived(@Body RfMessageReceived message, Callback<RfRespMessageReceived> callback);

	@POST("/messageProcessed")
	void notifiMessageProcessed(@Body RfMessageReceived message, Callback<RfRespMessageReceived> callback);
}
