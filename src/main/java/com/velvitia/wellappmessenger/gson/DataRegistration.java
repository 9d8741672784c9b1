/*
 * Gson target for the registration reply, holding the new user id, a public key and the encrypted
 * auth key with its key and IV.
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

/**
 * Registration reply. The auth key arrives AES-encrypted; key_hex holds the AES key wrapped with
 * our public key and iv_hex the IV.
 */
public class DataRegistration extends Data {
    @SerializedName("uid")
    private long uid;
    @SerializedName("public_key")
    private String publicKey;
    @SerializedName("authkey")
    private String authKey;
    @SerializedName("key_hex")
    private String keyHex;
    @SerializedName("iv_hex")
    private String ivHex;

    public long getUid() {
        return uid;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    /**
     * The three setters overwrite fields that also feed getSignatureString, which reads them at
     * call time; once one is changed, the string no longer matches what was received.
     */
    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getKeyHex() {
        return keyHex;
    }

    public void setKeyHex(String keyHex) {
        this.keyHex = keyHex;
    }

    public String getIvHex() {
        return ivHex;
    }

    public void setIvHex(String ivHex) {
        this.ivHex = ivHex;
    }

    @Override
    public String getSignatureString() {
        // For uid 12 the string starts uid12public_key, followed by each remaining label and value
        // in this order.
        return "uid" + uid +
                "public_key" + publicKey +
                "authkey" + authKey +
                "key_hex" + keyHex +
                "iv_hex" + ivHex;
    }
}
