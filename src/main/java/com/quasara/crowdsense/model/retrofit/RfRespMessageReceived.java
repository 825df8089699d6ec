/*
 * Holds a server reply with an error code and an update value, both kept as strings and exposed
 * through plain accessors.
 */
package com.quasara.crowdsense.model.retrofit;

public class RfRespMessageReceived {
	
	private String errorCode;
	private String update;
	
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getUpdate() {
		return update;
	}
	public void setUpdate(String update) {
		this.update = update;
	}
}
