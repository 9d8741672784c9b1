package com.velvitia.wellcrypto;

/**
 * The result of NativeUtils.aesEncryptString: the ciphertext hex with the wrapped key hex and the IV
 * hex, or an error message.
 */
public class AESString {
    public enum RESULT { OK, FALSE }

    private RESULT result;
    private String error;
    private String data;
    private String keyHex;
    private String ivHex;

    public RESULT getResult() {
        return result;
    }

    public void setResult(RESULT result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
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
}
