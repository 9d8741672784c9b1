/*
 * Gson target for an incoming audio message: the hash of the encrypted audio file, the key and IV
 * in hex, and the sender's user id.
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

public class DataGetAudioMessage extends Data {
    @SerializedName("filesha1")
    private String fileSHA1;
    @SerializedName("key_hex")
    private String keyHex;
    @SerializedName("iv_hex")
    private String ivHex;

    @SerializedName("sender")
    private long sender;

    public String getFileSHA1() {
        return fileSHA1;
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
        // A null string is concatenated as the text null, and the sender as decimal digits.
        return "filesha1" + fileSHA1 +
                "key_hex" + keyHex +
                "iv_hex" + ivHex +
                "sender" + sender;
    }
}
