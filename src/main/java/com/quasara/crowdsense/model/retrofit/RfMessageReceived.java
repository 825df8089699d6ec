/*
 * Body for messageReceived and messageProcessed. Retrofit's default Gson converter writes the
 * private fields as JSON under their names, so renaming a field renames the key that is sent.
 */
package com.quasara.crowdsense.model.retrofit;

/**
 * Request body that reports a push message as received or processed.
 */
public class RfMessageReceived {
	
	private String applicationCode;
	private String deviceType;
	private String version;
	private String messageId;
	
	public void setApplicationCode(String applicationCode) {
		this.applicationCode = applicationCode;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
