/*
 * Carries, from JSON, SHA-1 strings and hex key and IV strings for an image file and for its
 * preview, plus a sender id, with plain getters and setters. getSignatureString joins each JSON
 * key with its value in a fixed order, and Response hashes that text when it checks the reply.
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

public class DataGetImageMessage extends Data {
    @SerializedName("filesha1")
    private String fileSHA1;
    @SerializedName("key_hex")
    private String keyHex;
    @SerializedName("iv_hex")
    private String ivHex;

    @SerializedName("previewsha1")
    private String previewSHA1;

    @SerializedName("preview_key_hex")
    private String keyHexPreview;
    @SerializedName("preview_iv_hex")
    private String ivHexPreview;

    @SerializedName("sender")
    private long sender;

    public String getFileSHA1() {
        return fileSHA1;
    }

    public void setFileSHA1(String fileSHA1) {
        this.fileSHA1 = fileSHA1;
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

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }
    public String getPreviewSHA1() {
        return previewSHA1;
    }

    public void setPreviewSHA1(String previewSHA1) {
        this.previewSHA1 = previewSHA1;
    }

    public String getKeyHexPreview() {
        return keyHexPreview;
    }

    public void setKeyHexPreview(String keyHexPreview) {
        this.keyHexPreview = keyHexPreview;
    }

    public String getIvHexPreview() {
        return ivHexPreview;
    }

    public void setIvHexPreview(String ivHexPreview) {
        this.ivHexPreview = ivHexPreview;
    }

    @Override
    public String getSignatureString() {
        return "filesha1" + fileSHA1 +
                "key_hex" + keyHex +
                "iv_hex" + ivHex +
                "previewsha1" + previewSHA1 +
                "preview_key_hex" + keyHexPreview +
                "preview_iv_hex" + ivHexPreview +
                "sender" + sender;
    }
}
