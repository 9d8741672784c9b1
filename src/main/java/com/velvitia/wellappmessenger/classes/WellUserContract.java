/*
 * Holds the "welluser" table name and its column names as constants, so that SQL for the user
 * table can refer to them from one place. Entry adds these columns to the _id and _count names it
 * inherits from BaseColumns, and can itself be neither instantiated nor subclassed in a useful
 * way.
 */
package com.velvitia.wellappmessenger.classes;

import android.provider.BaseColumns;

public final class WellUserContract {
    /**
     * Kept outside Entry, so statements combine this table name with Entry's column constants.
     */
    public static final String TABLE_NAME = "welluser";
    // To prevent someone from accidentally instantiating the contract class
    private WellUserContract() {}
    /* Inner class that defines the table contents */
    public static abstract class Entry implements BaseColumns {
        public static final String COLUMN_NAME_GLOBAL_ID         = "user_global_id";
        public static final String COLUMN_NAME_GLOBAL_PHONE      = "user_global_phone";
        public static final String COLUMN_NAME_GLOBAL_NICKNAME   = "user_global_nickname";
        public static final String COLUMN_NAME_GLOBAL_EMAIL      = "user_global_email";
        public static final String COLUMN_NAME_STATUS            = "user_status";
        public static final String COLUMN_NAME_PHOTO_ID          = "user_photo_id";
        public static final String COLUMN_NAME_PHOTO_PATH        = "user_photo_path";
        public static final String COLUMN_NAME_PHOTO_SHA1        = "user_photo_sha1";
        public static final String COLUMN_NAME_PHOTO_PREVIEW_ID  = "user_photo_preview_id";
        public static final String COLUMN_NAME_PHOTO_PREVIEW_PATH = "user_photo_preview_path";
        public static final String COLUMN_NAME_PHOTO_PREVIEW_SHA1 = "user_photo_preview_sha1";
        public static final String COLUMN_NAME_PERSONAL_NAME     = "user_personal_name";
        public static final String COLUMN_NAME_IN_BLACK_LIST     = "user_in_black_list";
        public static final String COLUMN_NAME_PUBLIC_KEY        = "user_public_key";
        public static final String COLUMN_NAME_HASH              = "user_phone_hash";
    }
}
