/*
 * Gson target for one user in a sync reply; User's DataSync constructor copies these fields into a
 * stored user, using photo_id for both the photo and its preview.
 */
package com.velvitia.wellappmessenger.gson;

import com.google.gson.annotations.SerializedName;

/**
 * One user returned by the sync request. The hash changes whenever any of the user's fields does.
 */
public class DataSync extends Data {
    @SerializedName("uid")
    private long uid;
    @SerializedName("phone")
    private String phone;
    @SerializedName("public_key")
    private String publicKey;
    @SerializedName("status")
    private String status;
    @SerializedName("email")
    private String email;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("name")
    private String name;
    /**
     * The reply has no separate preview id; previewsha1 is the only preview field.
     */
    @SerializedName("photo_id")
    private long photoId;
    @SerializedName("photosha1")
    private String photoSHA1;
    @SerializedName("previewsha1")
    private String previewSHA1;
    /**
     * The hash is itself one of the signed fields, placed last in the signature string.
     */
    @SerializedName("hash")
    private String hash;

    public long getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getStatus() {
        return status;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public String getName() {
        return name;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getPhotoSHA1() {
        return photoSHA1;
    }

    public String getPreviewSHA1() {
        return previewSHA1;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String getSignatureString() {
        // Eleven labelled values in declared order; the long fields uid and photo_id render as
        // decimal digits and a null string renders as null, so a user with no email contributes
        // emailnull.
        return "uid" + uid +
                "phone" + phone +
                "public_key" + publicKey +
                "status" + status +
                "email" + email +
                "nickname" + nickname +
                "name" + name +
                "photo_id" + photoId +
                "photosha1" + photoSHA1 +
                "previewsha1" + previewSHA1 +
                "hash" + hash;
    }
}
