package com.velvitia.wellappmessenger.gson;

/**
 * What a setup task reports to its TaskCallbacks. The error code is 0 when none was set.
 */
public class TaskResult {
    private boolean success;
    private boolean valid;
    private int errorCode;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
