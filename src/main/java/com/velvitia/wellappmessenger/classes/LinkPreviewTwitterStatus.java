/*
 * Holds the fields of a linked status and its author, filled through setters and read back through
 * getters. The constants are the JSON key names that match those fields, covering the author under
 * "user" and media under "extended_entities"/"media". sizeOf gives a rough size in bytes, which
 * the global link preview cache divides by 1024 to weigh an entry in kilobytes.
 */
package com.velvitia.wellappmessenger.classes;

public class LinkPreviewTwitterStatus {
    private static final String TAG = LinkPreviewTwitterStatus.class.getSimpleName();

    public static final String JSONKEY_USER = "user";
    public static final String JSONKEY_USER_SCREEN_NAME = "screen_name";
    public static final String JSONKEY_USER_NAME = "name";
    public static final String JSONKEY_USER_IMAGE_URL = "profile_image_url_https";

    public static final String JSONKEY_STATUS_TEXT = "text";
    public static final String JSONKEY_STATUS_CREATED_AT = "created_at";
    public static final String JSONKEY_STATUS_ENTITIES = "extended_entities";
    public static final String JSONKEY_STATUS_ENTITIES_MEDIA = "media";
    public static final String JSONKEY_STATUS_IMAGE_URL = "media_url_https";









    private String statusImageUrl;

    private String statusText;
    private String statusCreatedAt;

    private String userImageUrl;
    private String userName;
    private String userScreenName;

    public String getStatusImageUrl() {
        return statusImageUrl;
    }
    public void setStatusImageUrl(String imageUrl) {
        this.statusImageUrl = imageUrl;
    }


    public String getStatusText() {
        return statusText;
    }
    public void setStatusText(String text) {
        this.statusText = text;
    }


    public String getStatusCreatedAt() {
        return statusCreatedAt;
    }
    public void setStatusCreatedAt(String createdAt) {
        this.statusCreatedAt = createdAt;
    }



    public String getUserImageUrl() {
        return userImageUrl;
    }
    public void setUserImageUrl(String imageUrl) {
        this.userImageUrl = imageUrl;
    }



    public String getUserName() {
        return userName;
    }
    public void setUserName(String name) {
        this.userName = name;
    }

    public String getUserScreenName() {
        return userScreenName;
    }
    public void setUserScreenName(String screenName) {
        this.userScreenName = screenName;
    }




    /**
     * Each non-null string adds 36 plus two bytes per character, and null fields add nothing. A
     * status with only a 10 character text and a 5 character user name gives (36 + 20) + (36 + 10)
     * = 102.
     */
    public int sizeOf() {
        int size = 0;
        if(statusImageUrl != null){
            size += 36 + 2 *  statusImageUrl.length();
        }

        if(statusText != null){
            size += 36 + 2 *  statusText.length();
        }

        if(statusCreatedAt != null){
            size += 36 + 2 *  statusCreatedAt.length();
        }


        if(userImageUrl != null){
            size += 36 + 2 *  userImageUrl.length();
        }

        if(userName != null){
            size += 36 + 2 *  userName.length();
        }

        if(userScreenName != null){
            size += 36 + 2 *  userScreenName.length();
        }

        return size;
    }



    @Override
    public String toString() {
        // Lists the six fields in this order, each followed by a carriage return and line feed; a
        // null field shows as the text "null".
        return userScreenName + "\r\n" + userName + "\r\n" + userImageUrl + "\r\n"  + statusText + "\r\n" + statusImageUrl + "\r\n" + statusCreatedAt + "\r\n";
    }
}
