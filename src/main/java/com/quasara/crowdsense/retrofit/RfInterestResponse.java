/*
 * Plain bean carrying a response's error code and an updated value, both strings and both null
 * until set.
 */
package com.quasara.crowdsense.retrofit;

public class RfInterestResponse  {
    private String errorCode;
    private String updated;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
