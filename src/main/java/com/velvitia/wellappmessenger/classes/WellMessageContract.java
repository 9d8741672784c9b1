/*
 * Names the database table and columns under which messages are stored, as constants only; the
 * outer class and its Entry class hold no state and no logic. Sender and recipient are each
 * flattened into id, email, phone and nickname columns. The remaining columns line up with
 * WellMessage's parceled fields, such as ids, paths, SHA1 values, hex key and IV strings and the
 * two flags.
 */
package com.velvitia.wellappmessenger.classes;

import android.provider.BaseColumns;

/**
 * Contract class that represents the WellApp Message.
 */
public final class WellMessageContract {

    public static final String TABLE_NAME = "wellmessage";

    /**
     * Private, so this constant holder is never instantiated.
     */
    private WellMessageContract() {}

    /* Inner class that defines the table contents */
    public static abstract class Entry implements BaseColumns {
        public static final String COLUMN_NAME_MESSAGE_GLOBAL_ID = "message_global_id";

        public static final String COLUMN_NAME_MESSAGE_TYPE = "message_type";
        public static final String COLUMN_NAME_DELIVERY_STATUS = "message_delivery_status";

        public static final String COLUMN_NAME_SENDER_GLOBAL_ID = "sender_global_id";
        public static final String COLUMN_NAME_RECIPIENT_GLOBAL_ID = "recipient_global_id";

        public static final String COLUMN_NAME_SENDER_GLOBAL_EMAIL = "sender_global_email";
        public static final String COLUMN_NAME_SENDER_GLOBAL_PHONE = "sender_global_phone";
        public static final String COLUMN_NAME_SENDER_GLOBAL_NICKNAME = "sender_global_nickname";

        public static final String COLUMN_NAME_RECIPIENT_GLOBAL_EMAIL = "recipient_global_email";
        public static final String COLUMN_NAME_RECIPIENT_GLOBAL_PHONE = "recipient_global_phone";
        public static final String COLUMN_NAME_RECIPIENT_GLOBAL_NICKNAME = "recipient_global_nickname";

        public static final String COLUMN_NAME_MESSAGE_TEXT_DATA = "message_text_data";

        public static final String COLUMN_NAME_IMAGE_PREVIEW_ID = "image_preview_id";
        public static final String COLUMN_NAME_IMAGE_PREVIEW_PATH = "image_preview_path";
        public static final String COLUMN_NAME_IMAGE_PREVIEW_SHA1 = "image_preview_sha1";

        public static final String COLUMN_NAME_FILE_ID = "file_id";
        public static final String COLUMN_NAME_FILE_PATH = "file_path";
        public static final String COLUMN_NAME_FILE_SHA1 = "file_sha1";

        public static final String COLUMN_NAME_CREATED_AT = "created_at";

        public static final String COLUMN_NAME_LINK_PREVIEW_LOADED = "link_preview_loaded";

        public static final String COLUMN_NAME_IS_INCOMING = "is_incoming";

        /**
         * These five constants drop the COLUMN_NAME_ prefix used above, so search for both forms
         * when tracing a column.
         */
        public static final String COLUMN_PREVIEW_KEY_HEX = "preview_key_hex";
        public static final String COLUMN_PREVIEW_IV_HEX = "preview_iv_hex";
        public static final String COLUMN_FILE_KEY_HEX = "file_key_hex";
        public static final String COLUMN_FILE_IV_HEX = "file_iv_hex";
        public static final String COLUMN_PUBLIC_KEY_SHA1 = "public_key_sha1";
    }
}
