/*
 * Gson target for a profile update reply: the user id and the new photo's id and SHA-1.
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

public class DataProfileUpdate extends Data {
    @SerializedName("uid")
    private long uid;
    @SerializedName("photo_id")
    private long photoId;
    @SerializedName("photosha1")
    private String photoSHA1;

    @Override
    public String getSignatureString() {
        // Example: uid 7 and photo 3 give uid7photo_id3photosha1 followed by the hash.
        return "uid" + uid +
                "photo_id" + photoId +
                "photosha1" + photoSHA1;
    }
}
