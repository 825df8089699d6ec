package com.quasara.crowdsense.retrofit;

/**
 * Holds an error code and one id string, the registry id.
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

    public String getRegistryId() {
        return registryId;
    }

    public void setRegistryId(String registryId) {
        this.registryId = registryId;
    }
}
