package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the error object of an API reply: a numeric code, a status and a message text.
 */
public class Error {
    /**
     * Gson leaves a code absent from the JSON at 0, the same value as one never set.
     */
    @SerializedName("code")
    private int code;
    @SerializedName("status")
    private int status;
    @SerializedName("message")
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
