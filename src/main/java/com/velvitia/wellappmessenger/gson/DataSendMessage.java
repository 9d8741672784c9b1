/*
 * Gson target for the reply to a sent message, carrying the id assigned to it; message id 42 signs
 * as message_id42.
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

public class DataSendMessage extends Data {
    @SerializedName("message_id")
    private long messageId;

    public long getMessageId() {
        return messageId;
    }

    @Override
    public String getSignatureString() {
        return "message_id" + messageId;
    }
}
