package com.quasara.crowdsense.retrofit;

/**
 * Holds an error code and one id string; the message-id accessors read and write the registryId
 * field.
 */
public class RfError {
    private String errorCode;

    private String registryId;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessageIds() {
        return registryId;
    }

    public void setMessageIds(String messageIds) {
        this.registryId = messageIds;
    }
}
