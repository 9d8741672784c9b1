/*
 * Gson target for an incoming text message: the ciphertext, which arrives under the JSON name
 * text, its key and IV in hex, and the sender's user id.
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

public class DataGetTextMessage extends Data {
    @SerializedName("text")
    private String encryptedText;
    @SerializedName("key_hex")
    private String keyHex;
    @SerializedName("iv_hex")
    private String ivHex;

    @SerializedName("sender")
    private long sender;

    public String getEncryptedText() {
        return encryptedText;
    }

    public String getKeyHex() {
        return keyHex;
    }

    public String getIvHex() {
        return ivHex;
    }

    public long getSender() {
        return sender;
    }

    @Override
    public String getSignatureString() {
        // The labels are the JSON names, so text labels the ciphertext; reordering the terms
        // changes the string that gets hashed.
        return "text" + encryptedText +
                "key_hex" + keyHex +
                "iv_hex" + ivHex +
                "sender" + sender;
    }
}
