package com.velvitia.wellcrypto;

import java.io.File;

/**
 * The result of NativeUtils.aesEncryptFile: getData() is the path of the temporary encrypted file.
 */
public class AESFile extends AESString {

    // Deletes the encrypted file; false if there is none or it can't be deleted.
    public boolean clean() {
        return getData() != null && new File(getData()).delete();
    }
}
