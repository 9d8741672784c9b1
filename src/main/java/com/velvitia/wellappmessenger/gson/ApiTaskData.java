package com.velvitia.wellappmessenger.gson;

import java.util.List;

/**
 * Result of a background API task: the flags of the response, its data items and its error.
 */
public class ApiTaskData<T> {
    private boolean success;
    private boolean validData;
    private List<T> data;
    private Error error;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isValidData() {
        return validData;
    }

    public void setValidData(boolean validData) {
        this.validData = validData;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
