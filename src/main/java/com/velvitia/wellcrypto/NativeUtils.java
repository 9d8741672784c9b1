/*
 * Exposes the native wellcrypto library to Java: a static block loads gnustl_shared and then
 * wellcrypto when the class is first used, and each public method forwards to a private native
 * counterpart. Most wrappers return the native result unchanged; the two encryption wrappers
 * unpack a returned string array into AESString or AESFile, string decryption turns the returned
 * bytes into UTF-8 text, and the SHA1 wrappers lower-case the digest.
 */
package com.velvitia.wellcrypto;

import android.util.Log;

/**
 * The class provides JNI methods and their wrappers.
 */
public final class NativeUtils {
    public static final String  TAG = "NativeUtils";

    static {
        // gnustl_shared goes first so it is already in the process when wellcrypto is loaded,
        // should wellcrypto link against it.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("wellcrypto");
    }

    // JNI Native Methods
    private static native String _checkJNI();
    private static native boolean  _generateRSAKeys(String filesDirPath);
    private static native String _md5String(String s);
    private static native String _sha3256String(String s);
    private static native String _sha3512String(String s);
    private static native String[] _aesEncryptString(String s, String publicKey);
    private static native String[] _aesEncryptFile(String filePath, String publicKey);
    /**
     * Returns raw bytes rather than a String; aesDecryptString does the UTF-8 decoding and the
     * null handling.
     */
    private static native byte[] _aesDecryptString(String aesResultHex, String aesKexHex, String aesIVHex, String filesDirPath);
    private static native String _aesDecryptFile(String aesResultFilePath, String aesKexHex, String aesIVHex, String filesDirPath);
    private static native String _fileToBase64String(String filePath);
    private static native String _Base64StringToFile(String fileBase64, String filePath);
    private static native String _fileSHA1(String filePath);
    private static native String _stringSHA1(String s);

    // Native Methods Wrappers
    public static String checkJni(){
        return _checkJNI();
    }

    public static boolean generateRSAKeys(String filesDirPath){
        return _generateRSAKeys(filesDirPath);
    }

    public static String md5String(String s){
        return _md5String(s);
    }

    public static String sha3256String(String s){
        return _sha3256String(s);
    }

    public static String sha3512String(String s){
        return _sha3512String(s);
    }

    /**
     * The native call returns a single element, the error text, on failure, and otherwise the
     * data, the key in hex and the IV in hex at indices 0, 1 and 2.
     */
    public static AESString aesEncryptString(String inputData, String publicKey){
        AESString aesResult = new AESString();

        String[] result = _aesEncryptString(inputData, publicKey);

        if(result.length == 1){
            aesResult.setResult(AESString.RESULT.FALSE);
            aesResult.setError(result[0]);
        } else {
            aesResult.setResult(AESString.RESULT.OK);
            aesResult.setData(result[0]);
            aesResult.setKeyHex(result[1]);
            aesResult.setIvHex(result[2]);
        }

        return aesResult;
    }

    /**
     * The returned array is unpacked the same way as in aesEncryptString, only into an AESFile.
     */
    public static AESFile aesEncryptFile(String inputFilePath, String publicKey){
        AESFile aesResult = new AESFile();

        String[] result = _aesEncryptFile(inputFilePath, publicKey);

        if(result.length == 1){
            aesResult.setResult(AESFile.RESULT.FALSE);
            aesResult.setError(result[0]);
        } else {
            aesResult.setResult(AESFile.RESULT.OK);
            aesResult.setData(result[0]);
            aesResult.setKeyHex(result[1]);
            aesResult.setIvHex(result[2]);
        }

        return aesResult;
    }

    public static String aesDecryptString(String aesResultHex, String aesKexHex, String aesIVHex, String filesDirPath){

        byte[] bytes = _aesDecryptString(aesResultHex, aesKexHex, aesIVHex, filesDirPath);

        String resultS = null;

        // A null array from the native side makes the decoding throw; "error0" is what the check
        // below then logs.
        try {
            resultS = new String(bytes, "UTF-8");
        } catch (Exception e) {
            resultS = "error0";
            e.printStackTrace();
        }

        // Only a failure, the null array from the native side, is logged and returned as null;
        // decrypted text is returned whatever words it holds.
        if(bytes == null){
            Log.e(TAG, resultS);
            resultS = null;
        }

        return resultS;
    }

    public static String aesDecryptFile(String aesResultFilePath, String aesKexHex, String aesIVHex, String filesDirPath){
        return _aesDecryptFile(aesResultFilePath, aesKexHex, aesIVHex, filesDirPath);
    }

    public static String fileToBase64(String filePath){
        return _fileToBase64String(filePath);
    }

    public static String Base64StringToFile(String fileBase64, String filePath){
        return _Base64StringToFile(fileBase64, filePath);
    }

    public static String fileSHA1(String filePath){
        // Lower-casing makes digests compare equal as strings whatever letter case the native side
        // returns; stringSHA1 does the same for text input.
        return _fileSHA1(filePath).toLowerCase();
    }

    public static String stringSHA1(String input){
        return _stringSHA1(input).toLowerCase();
    }
}
