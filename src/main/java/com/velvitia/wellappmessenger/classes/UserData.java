/*
 * Keeps a single process-wide gateway for reading and writing user rows in the welluser table of
 * the app's SQLite database. Callers get the instance, call open() before any query, and call
 * close() when done, since the database handle is only assigned inside open(). Inserts and updates
 * copy fields from a synced DataSync record into ContentValues, and each lookup runs a query whose
 * cursor goes through cursorToUserList, which builds User objects and closes the cursor. Write
 * methods return 0 when their input guard fails, -1 on a caught exception, and otherwise the row
 * id or the number of rows affected.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.velvitia.wellappmessenger.gson.DataSync;

import java.util.ArrayList;
import java.util.List;

public final class UserData {

    private static final String TAG = UserData.class.getSimpleName();

    /**
     * Created lazily by getInstance; every later call returns this same object.
     */
    private static UserData instance;
    /**
     * Static, but assigned in the instance constructor; it holds the helper singleton that open()
     * and close() go through.
     */
    private static WellAppSQLiteHelper helper;
    /**
     * Null until the first open() call, so every query or write before then would dereference
     * null.
     */
    private SQLiteDatabase database;

    /**
     * Counts open() calls not yet matched by close(), so nested users share one connection; for
     * example open, open, close keeps it at 1 and leaves the database open.
     */
    private int openCounter;

    /**
     * Synchronized so two threads cannot each build an instance; only the context from the very
     * first call is used, and later contexts are ignored.
     */
    public static synchronized UserData getInstance(Context context){
        if (instance == null) {
            instance = new UserData(context);
        }

        return instance;
    }

    private UserData(){

    }

    private UserData(Context context){
        helper = WellAppSQLiteHelper.getInstance(context);
        openCounter = 0;
    }

    /**
     * Only the call that takes the counter from 0 to 1 fetches the writable database; later calls
     * reuse the stored handle.
     */
    public synchronized void open() throws SQLException {
        openCounter++;
        if(openCounter == 1) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * The helper is closed only when the counter drops back to 0, so one caller's close() does not
     * cut off another caller that still has the database open.
     */
    public synchronized void close() {
        openCounter--;
        if(openCounter == 0) {
            helper.close();
        }
    }

    /**
     * Builds a full user row from the sync record and inserts it as a new row; a null record skips
     * the insert and returns 0. The schema requires the public key, the global id and the phone
     * hash to be non-null.
     */
    public long addUser(DataSync dataSync){
        long inserted = 0;

        if(dataSync != null) {
            ContentValues values = new ContentValues();
            values.put(WellAppSQLiteHelper.COLUMN_USER_PUBLIC_KEY, dataSync.getPublicKey());
            values.put(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID, dataSync.getUid());
            values.put(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_PHONE, dataSync.getPhone());
            values.put(WellAppSQLiteHelper.COLUMN_USER_STATUS, dataSync.getStatus());
            values.put(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_EMAIL, dataSync.getEmail());
            values.put(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_NICKNAME, dataSync.getNickname());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PERSONAL_NAME, dataSync.getName());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_ID, dataSync.getPhotoId());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_SHA1, dataSync.getPhotoSHA1());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PREVIEW_ID, dataSync.getPhotoId());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PREVIEW_SHA1, dataSync.getPreviewSHA1());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHONE_HASH, dataSync.getHash());

            try {
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for
                // example when a not-null column receives null.
                inserted = database.insert(WellAppSQLiteHelper.TABLE_USER, null, values);
            } catch (Exception e) {
                Log.e(TAG, "Cannot create user");
                e.printStackTrace();
                inserted = -1;
            }
        }

        return inserted;
    }

    /**
     * Reads every column of every row in table order; an empty table yields an empty list rather
     * than null.
     */
    @NonNull
    public List<User> getAllUsers(){
        Cursor cursor = database.query(
                WellAppSQLiteHelper.TABLE_USER,
                null, null, null, null, null, null);

        return cursorToUserList(cursor);
    }

    /**
     * Returns the first matching row in the cursor's order, or null when none matches or when
     * globalId is 0 or negative. The schema puts no unique constraint on the global id column, so
     * several rows can match.
     */
    @Nullable
    public User getUserByGlobalId(long globalId){
        User user = null;

        if(globalId > 0) {
            String[] args = new String[] { String.valueOf(globalId) };
            Cursor cursor = database.query(
                    WellAppSQLiteHelper.TABLE_USER,
                    null, WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID + " =?", args, null, null, null);

            List<User> users = cursorToUserList(cursor);

            if (users.size() > 0) {
                user = users.get(0);
            }
        }

        return user;
    }

    /**
     * Sorts matches by local _id descending and limits the query to one row, so the most recently
     * inserted row with that phone wins. Returns null for a null or empty phone, or when nothing
     * matches.
     */
    @Nullable
    public User getUserByGlobalPhone(String globalPhone){
        User user = null;

        if(!TextUtils.isEmpty(globalPhone)) {
            String[] args = new String[] { globalPhone };
            Cursor cursor = database.query(
                    WellAppSQLiteHelper.TABLE_USER,
                    null,
                    WellAppSQLiteHelper.COLUMN_USER_GLOBAL_PHONE + " =?",
                    args,
                    null,
                    null,
                    WellAppSQLiteHelper.COLUMN_LOCAL_ID + " DESC",
                    "1");

            List<User> users = cursorToUserList(cursor);

            if (users.size() > 0) {
                user = users.get(0);
            }
        }

        return user;
    }

    /**
     * Exact-match lookup on the nickname column; a null or empty nickname returns null without
     * running a query, and only the first row returned is used.
     */
    @Nullable
    public User getUserByGlobalNickname(String globalNickname){
        User user = null;

        if(!TextUtils.isEmpty(globalNickname)) {
            String[] args = new String[] { globalNickname };
            Cursor cursor = database.query(
                    WellAppSQLiteHelper.TABLE_USER,
                    null, WellAppSQLiteHelper.COLUMN_USER_GLOBAL_NICKNAME + " =?", args, null, null, null);

            List<User> users = cursorToUserList(cursor);

            if (users.size() > 0) {
                user = users.get(0);
            }
        }

        return user;
    }

    /**
     * Same pattern as the nickname lookup, but on the email column; a null or empty email returns
     * null.
     */
    @Nullable
    public User getUserByGlobalEmail(String globalEmail){
        User user = null;

        if(!TextUtils.isEmpty(globalEmail)) {
            String[] args = new String[] { globalEmail };
            Cursor cursor = database.query(
                    WellAppSQLiteHelper.TABLE_USER,
                    null, WellAppSQLiteHelper.COLUMN_USER_GLOBAL_EMAIL + " =?", args, null, null, null);

            List<User> users = cursorToUserList(cursor);

            if (users.size() > 0) {
                user = users.get(0);
            }
        }

        return user;
    }

    /**
     * Deletes every user whose global id is absent from ids and returns the number of rows
     * deleted. An empty list returns 0 and deletes nothing, rather than deleting every row.
     */
    public long deleteAllUserWhereIdsNotIn(List<Long> ids){
        long deleted = 0;
        if (ids.size() > 0){

            String[] args = new String[ids.size()];
            StringBuilder placeHolder = new StringBuilder();
            int i = 0;
            // Each id becomes its own bound argument with a matching "?," placeholder, so the
            // values are never spliced into the SQL text.
            for (long id : ids) {
                args[i] = String.valueOf(id);
                i++;
                placeHolder.append("?,");
            }
            // Drops the trailing comma; for ids [5, 9] the placeholder string goes from "?,?," to
            // "?,?".
            placeHolder.deleteCharAt(placeHolder.length() - 1);

            // For ids [5, 9] the clause is "user_global_id NOT IN(?,?)" with args {"5", "9"}.
            String where = WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID + " NOT IN(" + placeHolder.toString() + ")";

            try {
                // A failing delete is only printed, so the method then returns 0, the same as when
                // nothing matched.
                deleted = database.delete(WellAppSQLiteHelper.TABLE_USER, where, args);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return deleted;
    }

    /**
     * Turns each cursor row into a User and always closes the cursor, so callers must not use it
     * afterwards. A null or empty cursor gives an empty list. Every column read below must be in
     * the cursor, which holds for the queries here because they pass a null projection and get all
     * columns.
     */
    @NonNull
    protected static List<User> cursorToUserList(Cursor cursor) {
        List<User> users = new ArrayList<User>();
        if(cursor != null && cursor.getCount() > 0) {
            // Moving to the first row before the do-while is needed; the count check above
            // guarantees that row exists, so the loop body runs at least once.
            cursor.moveToFirst();
            do {
                User user = new User();
                user.setLocalId(cursor.getLong(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_LOCAL_ID)));
                user.setGlobalId(cursor.getLong(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID)));
                user.setGlobalPhone(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_PHONE)));
                user.setGlobalNickName(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_NICKNAME)));
                user.setGlobalEmail(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_EMAIL)));
                user.setStatus(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_STATUS)));
                user.setPublicKey(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PUBLIC_KEY)));
                user.setPersonalName(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PERSONAL_NAME)));
                user.setPhotoId(cursor.getLong(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PHOTO_ID)));
                user.setPhotoSHA1(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PHOTO_SHA1)));
                user.setPhotoPath(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PATH)));
                user.setPhotoPreviewId(cursor.getLong(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PREVIEW_ID)));
                user.setPhotoPreviewSHA1(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PREVIEW_SHA1)));
                user.setPhotoPreviewPath(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PREVIEW_PATH)));
                user.setHash(cursor.getString(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_PHONE_HASH)));
                // The flag is stored as an integer; any value above 0 counts as blacklisted, and
                // 0, the column default, does not.
                user.setInBlackList(cursor.getInt(cursor.getColumnIndex(WellAppSQLiteHelper.COLUMN_USER_IN_BLACK_LIST)) > 0);
                users.add(user);
            } while (cursor.moveToNext());
        }

        if(cursor != null) {
            cursor.close();
        }

        return users;
    }

    /**
     * Overwrites the synced fields of each row whose global id equals globalId and returns the
     * number of rows updated. Nothing runs when globalId is 0 or negative or when the record is
     * null. Photo paths and the blacklist flag are not in the values, so they keep their stored
     * content.
     */
    public long updateUser(long globalId, DataSync dataSync) {
        long updated = 0;

        if(globalId > 0 && dataSync != null) {
            ContentValues values = new ContentValues();
            values.put(WellAppSQLiteHelper.COLUMN_USER_PUBLIC_KEY, dataSync.getPublicKey());
            // The global id column is rewritten too, so if getUid differs from globalId the row
            // moves to the new id.
            values.put(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID, dataSync.getUid());
            values.put(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_PHONE, dataSync.getPhone());
            values.put(WellAppSQLiteHelper.COLUMN_USER_STATUS, dataSync.getStatus());
            values.put(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_EMAIL, dataSync.getEmail());
            values.put(WellAppSQLiteHelper.COLUMN_USER_GLOBAL_NICKNAME, dataSync.getNickname());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PERSONAL_NAME, dataSync.getName());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_ID, dataSync.getPhotoId());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_SHA1, dataSync.getPhotoSHA1());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PREVIEW_ID, dataSync.getPhotoId());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PREVIEW_SHA1, dataSync.getPreviewSHA1());
            values.put(WellAppSQLiteHelper.COLUMN_USER_PHONE_HASH, dataSync.getHash());
            String[] args = new String[] { String.valueOf(globalId) };

            try {
                updated = database.update(WellAppSQLiteHelper.TABLE_USER, values, WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID + " =?", args);
            } catch (Exception e) {
                Log.e(TAG, "Cannot create user");
                e.printStackTrace();
                updated = -1;
            }
        }

        return updated;
    }

    /**
     * Stores a photo path for each row with the given global id and leaves the other columns
     * unchanged; a non-positive id or an empty path returns 0 without touching the database.
     */
    public long updatePhotoPath(long globalId, String photoPath) {
        long updated = 0;

        if(globalId > 0 && !TextUtils.isEmpty(photoPath)) {
            String[] args = new String[] { String.valueOf(globalId) };

            ContentValues userValues = new ContentValues();
            userValues.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PATH, photoPath);

            try {
                updated = database.update(WellAppSQLiteHelper.TABLE_USER, userValues, WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID + " =?", args);
            } catch (Exception e) {
                Log.e(TAG, "Cannot update user photo path");
                e.printStackTrace();
                updated = -1;
            }
        }

        return updated;
    }

    /**
     * Same as updatePhotoPath but for the preview path column, with the same 0 and -1 results.
     */
    public long updatePhotoPreviewPath(long globalId, String photoPreviewPath) {
        long updated = 0;

        if(globalId > 0 && !TextUtils.isEmpty(photoPreviewPath)) {
            String[] args = new String[] { String.valueOf(globalId) };

            ContentValues userValues = new ContentValues();
            userValues.put(WellAppSQLiteHelper.COLUMN_USER_PHOTO_PREVIEW_PATH, photoPreviewPath);

            try {
                updated = database.update(WellAppSQLiteHelper.TABLE_USER, userValues, WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID + " =?", args);
            } catch (Exception e) {
                Log.e(TAG, "Cannot update user photo preview path");
                e.printStackTrace();
                updated = -1;
            }
        }

        return updated;
    }

    /**
     * Sets the blacklist flag to 1 for each row with this global id, which cursorToUserList then
     * reads back as true; a non-positive id returns 0.
     */
    public long addUserToBlaskList(long globalId) {
        long updated = 0;

        if(globalId > 0) {
            String[] args = new String[] { String.valueOf(globalId) };

            ContentValues userValues = new ContentValues();
            userValues.put(WellAppSQLiteHelper.COLUMN_USER_IN_BLACK_LIST, 1);

            try {
                updated = database.update(WellAppSQLiteHelper.TABLE_USER, userValues, WellAppSQLiteHelper.COLUMN_USER_GLOBAL_ID + " =?", args);
            } catch (Exception e) {
                Log.e(TAG, "Cannot add user to black list");
                e.printStackTrace();
                updated = -1;
            }
        }

        return updated;
    }

}
