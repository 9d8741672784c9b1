/*
 * Wraps the microtime value from JSON; its signature string is "microtime" followed by that value,
 * such as "microtime1.5", or "microtimenull" when it is unset.
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

public final class DataMicrotime extends Data {
    @SerializedName("microtime")
    protected String microtime;

    public String getMicrotime() {
        return microtime;
    }

    public void setMicrotime(String microtime) {
        this.microtime = microtime;
    }

    @Override
    public String getSignatureString() {
        return "microtime"+getMicrotime();
    }

}
