/*
 * Holds the uid and auth values of an authorization reply and joins them into a signature string;
 * for example, uid 42 and auth 1 give "uid42auth1".
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

public class DataAuth extends Data {

    @SerializedName("uid")
    public int uid;

    @SerializedName("auth")
    public int isActivated;

    @Override
    public String getSignatureString() {
        return "uid"+uid+"auth"+isActivated;
    }
}
