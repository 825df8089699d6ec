/*
 * Body for registerDevice, filled once through the constructor. It has no getters, so the
 * converter reads the fields directly and sends them under their field names.
 */
package com.quasara.crowdsense.model.retrofit;

/**
 * Request body that registers this device's push token, with the language its messages come in.
 */
public class RfRegisterDevice {
	
	private String applicationCode;
	private String deviceType;
	private String version;
	private String token;
	private String language;
	
	public RfRegisterDevice(String applicationCode, String deviceType, String version, String token, String language) {
		this.applicationCode = applicationCode;
		this.deviceType = deviceType;
		this.version = version;
		this.token = token;
		this.language = language;
	}
}
