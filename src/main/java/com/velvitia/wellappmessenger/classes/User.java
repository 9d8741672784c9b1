/*
 * Holds one messenger user's profile, photo and preview references, server hash and block flag,
 * filled field by field through setters or in one step from a DataSync sync item. It crosses
 * Android component boundaries as a Parcelable: writeToParcel packs the fields into a long array,
 * a string array and a byte, and the private Parcel constructor reads them back by position.
 * UserMap is a separate helper that indexes values under two independent keys.
 */
package com.velvitia.wellappmessenger.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvitia.wellappmessenger.gson.DataSync;

import java.util.HashMap;
import java.util.Map;

/**
 * A messenger user as stored in the welluser table.
 */
public class User implements Parcelable {

    /**
     * A map with two keys per value, e.g. user id and global phone. A lookup uses the first key
     * when it is given and the second one otherwise.
     */
    public static class UserMap<K1, K2, V> {
        /**
         * Each map is filled on its own, so a value put with only one non-null key can be found
         * only through that key.
         */
        private final Map<K1, V> map1 = new HashMap<>();
        private final Map<K2, V> map2 = new HashMap<>();

        public void put(K1 key1, K2 key2, V value) {
            if (key1 != null) map1.put(key1, value);
            if (key2 != null) map2.put(key2, value);
        }

        /**
         * The second key is tried only when the first is null; a non-null first key that isn't
         * stored gives null even if the second key matches. Example: after put(5L, "p", u),
         * get(7L, "p") returns null while get(null, "p") returns u.
         */
        public V get(K1 key1, K2 key2) {
            return key1 != null ? map1.get(key1) : map2.get(key2);
        }
    }

    private long localId;
    private long globalId;
    private String globalPhone;
    private String globalNickName;
    private String globalEmail;
    private String status;
    private String publicKey;
    private String personalName;
    private long photoId;
    private String photoSHA1;
    private String photoPath;
    private long photoPreviewId;
    private String photoPreviewSHA1;
    private String photoPreviewPath;
    private String hash;
    private boolean inBlackList;

    public User() {
    }

    // The server sends one photo id; the preview is fetched under the same id.
    public User(DataSync dataSync) {
        // localId, photoPath, photoPreviewPath and inBlackList are not taken from the sync item,
        // so they stay 0, null and false until set.
        this.globalId = dataSync.getUid();
        this.globalPhone = dataSync.getPhone();
        this.globalEmail = dataSync.getEmail();
        this.globalNickName = dataSync.getNickname();
        this.personalName = dataSync.getName();
        this.status = dataSync.getStatus();
        this.publicKey = dataSync.getPublicKey();
        this.photoId = dataSync.getPhotoId();
        this.photoSHA1 = dataSync.getPhotoSHA1();
        this.photoPreviewId = dataSync.getPhotoId();
        this.photoPreviewSHA1 = dataSync.getPreviewSHA1();
        this.hash = dataSync.getHash();
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public String getGlobalPhone() {
        return globalPhone;
    }

    public void setGlobalPhone(String globalPhone) {
        this.globalPhone = globalPhone;
    }

    public String getGlobalNickName() {
        return globalNickName;
    }

    public void setGlobalNickName(String globalNickName) {
        this.globalNickName = globalNickName;
    }

    public String getGlobalEmail() {
        return globalEmail;
    }

    public void setGlobalEmail(String globalEmail) {
        this.globalEmail = globalEmail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPersonalName() {
        return personalName;
    }

    public void setPersonalName(String personalName) {
        this.personalName = personalName;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public void setPhotoSHA1(String photoSHA1) {
        this.photoSHA1 = photoSHA1;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public long getPhotoPreviewId() {
        return photoPreviewId;
    }

    public void setPhotoPreviewId(long photoPreviewId) {
        this.photoPreviewId = photoPreviewId;
    }

    public String getPhotoPreviewSHA1() {
        return photoPreviewSHA1;
    }

    public void setPhotoPreviewSHA1(String photoPreviewSHA1) {
        this.photoPreviewSHA1 = photoPreviewSHA1;
    }

    public String getPhotoPreviewPath() {
        return photoPreviewPath;
    }

    public void setPhotoPreviewPath(String photoPreviewPath) {
        this.photoPreviewPath = photoPreviewPath;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setInBlackList(boolean inBlackList) {
        this.inBlackList = inBlackList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Fields are written and read back in the same order.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four longs go first, then eleven strings, then the flag; the private constructor
        // reads them by index, so a new field must go into the same slot in both places and the
        // sizes 4 and 11 must change with it.
        dest.writeLongArray(new long[]{localId, globalId, photoId, photoPreviewId});
        dest.writeStringArray(new String[]{
                globalPhone, globalNickName, globalEmail, status, publicKey, personalName,
                photoSHA1, photoPath, photoPreviewSHA1, photoPreviewPath, hash
        });
        // The flag travels as byte 1 or 0, and reading treats only 1 as true.
        dest.writeByte((byte) (inBlackList ? 1 : 0));
    }

    private User(Parcel source) {
        // Parcel.readLongArray fills an existing array and expects its length to equal the written
        // one, which is why the size matches the four values written above.
        long[] longArr = new long[4];
        source.readLongArray(longArr);
        localId = longArr[0];
        globalId = longArr[1];
        photoId = longArr[2];
        photoPreviewId = longArr[3];

        // The same rule holds for the strings: eleven slots, and a null written above comes back
        // as null.
        String[] stringArr = new String[11];
        source.readStringArray(stringArr);
        globalPhone = stringArr[0];
        globalNickName = stringArr[1];
        globalEmail = stringArr[2];
        status = stringArr[3];
        publicKey = stringArr[4];
        personalName = stringArr[5];
        photoSHA1 = stringArr[6];
        photoPath = stringArr[7];
        photoPreviewSHA1 = stringArr[8];
        photoPreviewPath = stringArr[9];
        hash = stringArr[10];

        inBlackList = source.readByte() == 1;
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild a User from a Parcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new User[size];
        }
    };
}
