/*
 * Parses one socket event with Gson and checks its signature before the caller acts on it: the
 * type field carries one of the TYPE codes, and resource_id names the resource the event is about.
 */
package com.velvitia.wellappmessenger.gson;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.velvitia.wellappmessenger.classes.Helpers;

/**
 * One event line pushed by the socket server. resource_type holds the outgoing message type code.
 */
public class SocketResponse {

    /**
     * The codes 1 to 4 are what the type field holds; getValue is how a caller compares them with
     * getType.
     */
    public enum TYPE {
        MESSAGE(1),
        DELIVERED(2),
        READ(3),
        NEWUSER(4);

        private final int value;

        TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @SerializedName("type")
    private int type;
    @SerializedName("resource_type")
    private int resourceType;
    @SerializedName("resource_id")
    private long resourceId;
    @SerializedName("microtime")
    private String microtime;
    @SerializedName("signature")
    private String signature;

    public int getType() {
        return type;
    }

    public int getResourceType() {
        return resourceType;
    }

    public long getResourceId() {
        return resourceId;
    }

    /**
     * Signed like a response with one item: md5(sha3_256(fields + authkey + microtime)).
     */
    public boolean isValidResponse(Context context) {
        // For type 2, resource_type 1 and resource_id 42 the signed text is
        // type2resource_type1resource_id42; any change to those three fields or to microtime makes
        // the result differ from signature.
        return Helpers.sign(context, "type" + type + "resource_type" + resourceType + "resource_id" + resourceId, microtime)
                .equals(signature);
    }
}
