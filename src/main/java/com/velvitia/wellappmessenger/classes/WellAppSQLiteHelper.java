/*
 * Creates, opens and upgrades the local SQLite database file as a single shared helper that has
 * one table for users and one for messages. Its public column-name constants are the names that
 * the other data classes use in queries. onCreate builds the full current schema in one step, so a
 * fresh install never runs the migrations. onUpgrade runs the ALTER or UPDATE steps for whichever
 * supported old-to-new version pair it receives.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class WellAppSQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = WellAppSQLiteHelper.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 3;
    /**
     * Set once by getInstance, so the whole app shares one helper and one underlying connection.
     */
    private static WellAppSQLiteHelper instance;

    // Database Name
    private static final String DATABASE_NAME = "wellapp.db";

    // Table Users
    public static final String TABLE_USER = "welluser";

    // Column Names
    public static final String COLUMN_LOCAL_ID = "_id";
    /**
     * Declared integer not null without a unique constraint, so several rows can hold the same
     * global id.
     */
    public static final String COLUMN_USER_GLOBAL_ID = "user_global_id";
    public static final String COLUMN_USER_GLOBAL_PHONE = "user_global_phone";
    public static final String COLUMN_USER_GLOBAL_NICKNAME = "user_global_nickname";
    public static final String COLUMN_USER_GLOBAL_EMAIL = "user_global_email";
    /**
     * Declared text not null in the user table, so an insert without a public key fails.
     */
    public static final String COLUMN_USER_PUBLIC_KEY = "user_public_key";
    public static final String COLUMN_USER_STATUS = "user_status";
    public static final String COLUMN_USER_PERSONAL_NAME = "user_personal_name";
    public static final String COLUMN_USER_PHOTO_ID = "user_photo_id";
    public static final String COLUMN_USER_PHOTO_SHA1 = "user_photo_sha1";
    public static final String COLUMN_USER_PHOTO_PATH = "user_photo_path";
    public static final String COLUMN_USER_PHOTO_PREVIEW_ID = "user_photo_preview_id";
    public static final String COLUMN_USER_PHOTO_PREVIEW_SHA1 = "user_photo_preview_sha1";
    public static final String COLUMN_USER_PHOTO_PREVIEW_PATH = "user_photo_preview_path";
    /**
     * Also not null, along with the global id and the public key; these are the only three
     * required user columns besides the local _id.
     */
    public static final String COLUMN_USER_PHONE_HASH = "user_phone_hash";
    /**
     * Stored as an integer that defaults to 0; the user data code writes 1 to mark a user as
     * blacklisted.
     */
    public static final String COLUMN_USER_IN_BLACK_LIST = "user_in_black_list";

    // Table Create Statements
    private static final String SQL_TABLE_USER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_USER + " ("
            + COLUMN_LOCAL_ID + " integer primary key autoincrement, "
            + COLUMN_USER_GLOBAL_ID + " integer not null, "
            + COLUMN_USER_GLOBAL_PHONE + " text default null, "
            + COLUMN_USER_GLOBAL_NICKNAME + " text default null, "
            + COLUMN_USER_GLOBAL_EMAIL + " text default null, "
            + COLUMN_USER_PUBLIC_KEY + " text not null, "
            + COLUMN_USER_STATUS + " text default null, "
            + COLUMN_USER_PERSONAL_NAME + " text default null, "
            + COLUMN_USER_PHOTO_ID + " integer default 0, "
            + COLUMN_USER_PHOTO_SHA1 + " text default null, "
            + COLUMN_USER_PHOTO_PATH + " text default null, "
            + COLUMN_USER_PHOTO_PREVIEW_ID + " integer default 0, "
            + COLUMN_USER_PHOTO_PREVIEW_SHA1 + " text default null, "
            + COLUMN_USER_PHOTO_PREVIEW_PATH + " text default null, "
            + COLUMN_USER_PHONE_HASH + " text not null, "
            + COLUMN_USER_IN_BLACK_LIST + " integer default 0);";

    // Table Messages
    public static final String TABLE_MESSAGE = "wellmessage";

    // Column Names
    public static final String COLUMN_MESSAGE_GLOBAL_ID = "message_global_id";
    public static final String COLUMN_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_MESSAGE_TEXT_DATA = "message_text_data";
    public static final String COLUMN_SENDER_GLOBAL_ID = "sender_global_id";
    public static final String COLUMN_SENDER_NICKNAME = "sender_global_nickname";
    public static final String COLUMN_SENDER_PHONE = "sender_global_phone";
    public static final String COLUMN_SENDER_EMAIL = "sender_global_email";
    public static final String COLUMN_RECIPIENT_GLOBAL_ID = "recipient_global_id";
    public static final String COLUMN_RECIPIENT_NICKNAME = "recipient_global_nickname";
    public static final String COLUMN_RECIPIENT_PHONE = "recipient_global_phone";
    public static final String COLUMN_RECIPIENT_EMAIL = "recipient_global_email";
    public static final String COLUMN_FILE_ID = "file_id";
    public static final String COLUMN_FILE_SHA1 = "file_sha1";
    public static final String COLUMN_FILE_PATH = "file_path";
    public static final String COLUMN_IMAGE_PREVIEW_ID = "image_preview_id";
    public static final String COLUMN_IMAGE_PREVIEW_SHA1 = "image_preview_sha1";
    public static final String COLUMN_IMAGE_PREVIEW_PATH = "image_preview_path";
    public static final String COLUMN_LINK_PREVIEW_LOADED = "link_preview_loaded";
    public static final String COLUMN_MESSAGE_DELIVERY_STATUS = "message_delivery_status";
    public static final String COLUMN_IS_INCOMING = "is_incoming";
    public static final String COLUMN_CREATED_AT = "created_at";
    /**
     * The four key and IV columns are declared as blob even though their names end in HEX; they
     * were added to older databases by the V1 to V2 migration.
     */
    public static final String COLUMN_FILE_KEY_HEX = "file_key_hex";
    public static final String COLUMN_FILE_IV_HEX = "file_iv_hex";
    public static final String COLUMN_PREVIEW_KEY_HEX = "preview_key_hex";
    public static final String COLUMN_PREVIEW_IV_HEX = "preview_iv_hex";
    /**
     * A text column added in the same V1 to V2 step as the key and IV blobs.
     */
    public static final String COLUMN_PUBLIC_KEY_SHA1 = "public_key_sha1";

    // Table Create Statements
    private static final String SQL_TABLE_MESSAGE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MESSAGE + " ("
            + COLUMN_LOCAL_ID + " integer primary key autoincrement, "
            + COLUMN_MESSAGE_GLOBAL_ID + " integer default 0, "
            + COLUMN_MESSAGE_TYPE + " integer not null, "
            + COLUMN_MESSAGE_TEXT_DATA + " text default null, "
            + COLUMN_SENDER_GLOBAL_ID + " integer not null, "
            + COLUMN_SENDER_NICKNAME + " text default null, "
            + COLUMN_SENDER_PHONE + " text default null, "
            + COLUMN_SENDER_EMAIL + " text default null, "
            + COLUMN_RECIPIENT_GLOBAL_ID + " integer not null, "
            + COLUMN_RECIPIENT_NICKNAME + " text default null, "
            + COLUMN_RECIPIENT_PHONE + " text default null, "
            + COLUMN_RECIPIENT_EMAIL + " text default null, "
            + COLUMN_FILE_ID + " integer default 0, "
            + COLUMN_FILE_SHA1 + " text default null, "
            + COLUMN_FILE_PATH + " text default null, "
            + COLUMN_IMAGE_PREVIEW_ID + " integer default 0, "
            + COLUMN_IMAGE_PREVIEW_SHA1 + " text default null, "
            + COLUMN_IMAGE_PREVIEW_PATH + " text default null, "
            + COLUMN_LINK_PREVIEW_LOADED + " integer default 0, "
            + COLUMN_MESSAGE_DELIVERY_STATUS + " integer default 0, "
            + COLUMN_IS_INCOMING + " integer default 0, "
            + COLUMN_CREATED_AT + " text not null, "
            + COLUMN_FILE_KEY_HEX + " blob default null, "
            + COLUMN_FILE_IV_HEX + " blob default null, "
            + COLUMN_PREVIEW_KEY_HEX + " blob default null, "
            + COLUMN_PREVIEW_IV_HEX + " blob default null, "
            + COLUMN_PUBLIC_KEY_SHA1 + " text default null);";

    /**
     * Synchronized lazy creation; only the context from the first call is kept, and later contexts
     * are ignored.
     */
    public static synchronized WellAppSQLiteHelper getInstance(Context context) {
        if(instance == null) {
            instance = new WellAppSQLiteHelper(context);
        }
        return instance;
    }

    /**
     * Passes a null cursor factory, so SQLiteOpenHelper uses its default, and passes the version
     * constant, which decides whether onCreate or onUpgrade runs when the database is first
     * opened.
     */
    private WellAppSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only runs when the database file does not exist yet. Both create statements already include
     * every column that the migrations add, so a new database starts at the latest schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(SQL_TABLE_USER);
        db.execSQL(SQL_TABLE_MESSAGE);
    }

    /**
     * Each branch checks an exact old and new version pair, and a version pair that no branch
     * matches runs no statements. Upgrading from 1 to 3 runs both steps in order, so the message
     * table gains its columns before its statuses are rewritten.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 1 && newVersion == 2){
            migrateFromV1ToV2(db);
        }

        if(oldVersion == 1 && newVersion == 3){
            migrateFromV1ToV2(db);
            migrateFromV2ToV3(db);
        }

        if(oldVersion == 2 && newVersion == 3){
            migrateFromV2ToV3(db);
        }
    }

    /**
     * Adds five columns to the message table, one ALTER TABLE statement per column, because
     * SQLite's ADD COLUMN adds a single column at a time. Existing rows get null in each new
     * column.
     */
    protected void migrateFromV1ToV2(SQLiteDatabase database){
        // if onUpgrade fails it will rollback automatically

        StringBuilder sqlAddKeyIV = new StringBuilder();
        sqlAddKeyIV.append("ALTER TABLE ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.TABLE_MESSAGE);
        sqlAddKeyIV.append(" ADD COLUMN ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.COLUMN_FILE_KEY_HEX);
        sqlAddKeyIV.append(" blob default null");
        database.execSQL(sqlAddKeyIV.toString());
        // Clearing the builder lets the next statement reuse it without the previous SQL in front.
        sqlAddKeyIV.setLength(0);

        sqlAddKeyIV.append("ALTER TABLE ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.TABLE_MESSAGE);
        sqlAddKeyIV.append(" ADD COLUMN ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.COLUMN_FILE_IV_HEX);
        sqlAddKeyIV.append(" blob default null");
        database.execSQL(sqlAddKeyIV.toString());
        sqlAddKeyIV.setLength(0);

        sqlAddKeyIV.append("ALTER TABLE ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.TABLE_MESSAGE);
        sqlAddKeyIV.append(" ADD COLUMN ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.COLUMN_PREVIEW_KEY_HEX);
        sqlAddKeyIV.append(" blob default null");
        database.execSQL(sqlAddKeyIV.toString());
        sqlAddKeyIV.setLength(0);

        sqlAddKeyIV.append("ALTER TABLE ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.TABLE_MESSAGE);
        sqlAddKeyIV.append(" ADD COLUMN ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.COLUMN_PREVIEW_IV_HEX);
        sqlAddKeyIV.append(" blob default null");
        database.execSQL(sqlAddKeyIV.toString());
        sqlAddKeyIV.setLength(0);

        sqlAddKeyIV.append("ALTER TABLE ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.TABLE_MESSAGE);
        sqlAddKeyIV.append(" ADD COLUMN ");
        sqlAddKeyIV.append(WellAppSQLiteHelper.COLUMN_PUBLIC_KEY_SHA1);
        sqlAddKeyIV.append(" text default null");
        database.execSQL(sqlAddKeyIV.toString());
        sqlAddKeyIV.setLength(0);
        Log.v(TAG, "Migration from V1 to V2 success");
    }

    /**
     * Rewrites the delivery status of every incoming message, meaning is_incoming = 1, to the READ
     * status value, so messages stored before this version count as read. Outgoing rows keep their
     * status.
     */
    protected void migrateFromV2ToV3(SQLiteDatabase database){
        // if onUpgrade fails it will rollback automatically

        StringBuilder sqlSetWatchedIncoming = new StringBuilder();
        sqlSetWatchedIncoming.append("UPDATE ");
        sqlSetWatchedIncoming.append(WellAppSQLiteHelper.TABLE_MESSAGE);
        sqlSetWatchedIncoming.append(" SET ");
        sqlSetWatchedIncoming.append(WellAppSQLiteHelper.COLUMN_MESSAGE_DELIVERY_STATUS);
        sqlSetWatchedIncoming.append(" = ");
        // The status value is read from the WellMessage enum when this code runs and inserted into
        // the SQL as a literal.
        sqlSetWatchedIncoming.append(WellMessage.DELIVERY_STATUS.READ.getValue());
        sqlSetWatchedIncoming.append(" WHERE ");
        sqlSetWatchedIncoming.append(WellAppSQLiteHelper.COLUMN_IS_INCOMING);
        sqlSetWatchedIncoming.append(" = 1");
        database.execSQL(sqlSetWatchedIncoming.toString());
        sqlSetWatchedIncoming.setLength(0);
        Log.v(TAG, "Migration from V2 to V3 success");
    }
}
