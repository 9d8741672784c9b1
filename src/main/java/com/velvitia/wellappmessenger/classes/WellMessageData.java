/*
 * Stores, updates, queries and deletes chat messages in the "wellmessage" SQLite table, turning
 * WellMessage objects and their sender and recipient User data into columns and back. There is one
 * shared instance, obtained through getInstance. Callers must call open before any data method,
 * because only open sets the database field, and must pair each open with a close, since a counter
 * decides when the helper is opened and closed. Writes do not throw: they return row ids, row
 * counts or negative codes, and an insert can also announce the new message through a local
 * broadcast. Every query passes its cursor to cursorToMessageList, which builds the messages and
 * closes the cursor.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class WellMessageData {
    private static final String TAG = WellMessageData.class.getSimpleName();

    /**
     * Shared helper, assigned each time the constructor runs; open and close go through it.
     */
    private static WellAppSQLiteHelper helper;

    /**
     * Stays null until the first open, so any data method called before open fails on a null
     * database.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Number of open calls not yet matched by a close; the database is acquired when this goes
     * from 0 to 1 and the helper is closed when it returns to 0.
     */
    private int openCounter;

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static WellMessageData instace;

    /**
     * Synchronized, so two threads calling this for the first time still create only one instance;
     * the context from that first call is kept and later contexts are ignored.
     */
    public synchronized static WellMessageData getInstance(Context context) {
        if (instace == null) {
            instace = new WellMessageData(context);
        }
        return instace;
    }

    private WellMessageData() {
    }

    private WellMessageData(Context context) {
        this.context = context;
        helper = WellAppSQLiteHelper.getInstance(context);
        this.openCounter = 0;
    }

    /**
     * Nested opens share one connection: open, open, close leaves the counter at 1 and the
     * database still usable, and only the first open calls getWritableDatabase.
     */
    public synchronized void open() throws SQLException {
        openCounter++;
        if(openCounter == 1) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * After the helper closes, the database field still points at the closed connection; the next
     * open moves the counter from 0 to 1 and fetches a fresh one.
     */
    public synchronized void close() {
        openCounter--;
        if(openCounter == 0) {
            helper.close();
        }
    }

    /**
     * Returns the new row id from insert, -1 if the insert throws, -2 when sender or recipient is
     * null, and 0 when message is null.
     */
    public long addMessage(WellMessage message, boolean doSendBroadcast) {
        long messageLocalId = 0;
        if(message != null) {
            User sender = message.getSender();
            User recipient = message.getRecipient();
            if(sender != null && recipient != null) {
                ContentValues contentValues = new ContentValues();
                // Delivery status and message type are dereferenced here, outside the try block,
                // so a null value throws to the caller instead of producing -1.
                contentValues.put("message_delivery_status", message.getDeliveryStatus().getValue());
                contentValues.put("file_id", message.getFileId());
                contentValues.put("file_path", message.getFilePath());
                contentValues.put("file_sha1", message.getFileSHA1());
                contentValues.put("image_preview_id", message.getImagePreviewId());
                contentValues.put("image_preview_path", message.getImagePreviewPath());
                contentValues.put("image_preview_sha1", message.getImagePreviewSHA1());
                contentValues.put("link_preview_loaded", message.isLinkPreviewLoaded());
                contentValues.put("is_incoming", message.isIncomingMessage());
                contentValues.put("message_global_id", message.getMessageGlobalId());
                contentValues.put("message_text_data", message.getMessageTextData());
                contentValues.put("message_type", message.getMessageType().getValue());
                contentValues.put("recipient_global_email", recipient.getGlobalEmail());
                contentValues.put("recipient_global_id", recipient.getGlobalId());
                contentValues.put("recipient_global_nickname", recipient.getGlobalNickName());
                contentValues.put("recipient_global_phone", recipient.getGlobalPhone());
                contentValues.put("sender_global_email", sender.getGlobalEmail());
                contentValues.put("sender_global_id", sender.getGlobalId());
                contentValues.put("sender_global_nickname", sender.getGlobalNickName());
                contentValues.put("sender_global_phone", sender.getGlobalPhone());
                contentValues.put("created_at", message.getCreatedAt());
                contentValues.put("file_key_hex", message.getFileKeyHex());
                contentValues.put("file_iv_hex", message.getFileIvHex());
                contentValues.put("preview_key_hex", message.getPreviewKeyHex());
                contentValues.put("preview_iv_hex", message.getPreviewIvHex());
                contentValues.put("public_key_sha1", message.getPublicKeySHA1());
                try {
                    messageLocalId = this.database.insert("wellmessage", null, contentValues);
                    if (doSendBroadcast) {
                        // The local id is written back into the message only on the broadcast
                        // path, so the receiver gets it inside the intent; callers that skip the
                        // broadcast must use the return value.
                        message.setMessageLocalId(messageLocalId);
                        // Send broadcast for insert a new message
                        Intent messageInsert = new Intent("messageInsert");
                        messageInsert.putExtra("message", message);
                        // LocalBroadcastManager delivers the intent only to receivers registered
                        // inside this app's process.
                        LocalBroadcastManager.getInstance(this.context).sendBroadcast(messageInsert);
                    }
                } catch (Exception e) {
                    messageLocalId = -1;
                    Log.w(TAG, "Cannot save message in SQLite");
                    e.printStackTrace();
                }
            } else {
                messageLocalId = -2;
                Log.e(TAG, "Sender or Recipient data empty");
            }
        }
        return messageLocalId;
    }

    /**
     * Records the server id and marks the row sent. The condition "status < SEND" keeps a row
     * whose stored status value is already at SEND's or above from being changed. Because it
     * matches on _id, the result is 0 or 1 rows updated, 0 when either id is not positive, and -1
     * on an exception.
     */
    public long setMessageSend(long localId, long globalId) {
        long result = 0;
        if(localId > 0 && globalId > 0) {
            String where = "_id =? AND message_delivery_status <?";
            String[] whereArgs = { String.valueOf(localId), String.valueOf(WellMessage.DELIVERY_STATUS.SEND.getValue()) };
            ContentValues updateData = new ContentValues();
            updateData.put("message_delivery_status", WellMessage.DELIVERY_STATUS.SEND.getValue());
            updateData.put("message_global_id", globalId);
            try {
                result = this.database.update("wellmessage", updateData, where, whereArgs);
            } catch (Exception e) {
                result = -1;
                Log.e(TAG, "Cannot update message with id: " + localId);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Matches on global id and type, not on local id, so every row sharing that pair gets the
     * path; an empty path, or a non-positive id or type, updates nothing and returns 0.
     */
    public long setMessageFilePath(long globalId, int messageType, String path) {
        long result = 0;
        if(globalId > 0 && messageType > 0 && !TextUtils.isEmpty(path)) {
            String where = "message_global_id =? AND message_type =?";
            String[] whereArgs = { String.valueOf(globalId), String.valueOf(messageType) };
            ContentValues updateData = new ContentValues();
            updateData.put("file_path", path);
            try {
                result = this.database.update("wellmessage", updateData, where, whereArgs);
            } catch (Exception e) {
                result = -1;
                Log.e(TAG, "Cannot update message with id: " + globalId);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same matching and return values as setMessageFilePath, but writes the image preview path
     * instead.
     */
    public long setMessagePreviewPath(long globalId, int messageType, String path) {
        long result = 0;
        if(globalId > 0 && messageType > 0 && !TextUtils.isEmpty(path)) {
            String where = "message_global_id =? AND message_type =?";
            String[] whereArgs = { String.valueOf(globalId), String.valueOf(messageType) };
            ContentValues updateData = new ContentValues();
            updateData.put("image_preview_path", path);
            try {
                result = this.database.update("wellmessage", updateData, where, whereArgs);
            } catch (Exception e) {
                result = -1;
                Log.e(TAG, "Cannot update message with id: " + globalId);
                e.printStackTrace();
            }
        }
        return result;
    }

    public long setMessageDelivered(long globalId, int messageType) {
        return setMessageDeliveryStatusExcludeSend(globalId, messageType, WellMessage.DELIVERY_STATUS.DELIVERED.getValue());
    }

    public long setMessageRead(long globalId, int messageType) {
        return setMessageDeliveryStatusExcludeSend(globalId, messageType, WellMessage.DELIVERY_STATUS.READ.getValue());
    }

    public long setMessagePlayback(long globalId, int messageType) {
        return setMessageDeliveryStatusExcludeSend(globalId, messageType, WellMessage.DELIVERY_STATUS.PLAYBACK.getValue());
    }

    /**
     * Only raises the status: a row matches only while its stored value is below newStatus, so
     * repeating the call, or a call with a lower status, matches nothing and returns 0. Unlike the
     * path setters, messageType is not range-checked; only globalId must be positive.
     */
    protected long setMessageDeliveryStatusExcludeSend(long globalId, int messageType, int newStatus) {
        long result = 0;
        if(globalId > 0) {
            String where = "message_global_id =? AND message_delivery_status <? AND message_type =?";
            String[] whereArgs = { String.valueOf(globalId), String.valueOf(newStatus), String.valueOf(messageType) };
            ContentValues updateData = new ContentValues();
            updateData.put("message_delivery_status", newStatus);
            try {
                result = this.database.update("wellmessage", updateData, where, whereArgs);
            } catch (Exception e) {
                result = -1;
                Log.e(TAG, "Cannot update message with id: " + globalId);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns messages in both directions between two phone numbers, excluding group-type rows, in
     * no set order because no ORDER BY is given. If the query throws, the cursor stays null and an
     * empty list is returned.
     */
    @NonNull
    public List<WellMessage> getAllChatMessagesByGlobalPhone(String senderGlobalPhone, String recipientGlobalPhone) {
        List<WellMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        String where = "((recipient_global_phone =? AND sender_global_phone =?) OR ";
        where += "(recipient_global_phone =? AND sender_global_phone =?)) ";
        where += "AND message_type <>?"; // Filter ignore group chat
        // In the first clause, senderGlobalPhone is bound to the recipient column and
        // recipientGlobalPhone to the sender column, and the second clause reverses them. Because
        // the OR covers both directions, swapping the two arguments gives the same rows.
        String[] whereArgs = { senderGlobalPhone, recipientGlobalPhone, recipientGlobalPhone, senderGlobalPhone, String.valueOf(WellMessage.MESSAGE_TYPE.GROUP.getValue()) };
        try {
            cursor = this.database.query(
                    "wellmessage",
                    null,
                    where,
                    whereArgs,
                    null,
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing false builds each recipient from the columns stored in the row, with no user
        // lookup.
        messages = cursorToMessageList(cursor, this.context, false);
        return messages;
    }

    /**
     * Returns the matching row with the highest local _id, so the most recently inserted one, or
     * null if there is none. Its recipient is loaded from user storage rather than from the row.
     */
    @Nullable
    public WellMessage getLastChatMessagesByGlobalPhone(String senderGlobalPhone, String recipientGlobalPhone) {
        List<WellMessage> messages = new ArrayList<>();
        WellMessage result = null;
        Cursor cursor = null;
        String where = "((recipient_global_phone =? AND sender_global_phone =?) OR ";
        where += "(recipient_global_phone =? AND sender_global_phone =?)) ";
        where += "AND message_type <>?"; // Filter ignore group chat
        String[] whereArgs = { senderGlobalPhone, recipientGlobalPhone, recipientGlobalPhone, senderGlobalPhone, String.valueOf(WellMessage.MESSAGE_TYPE.GROUP.getValue()) };
        // "_id DESC" together with the limit "1" on the next call reads a single row from the top.
        String sortBy = "_id DESC";
        try {
            cursor = this.database.query(
                    "wellmessage",
                    null,
                    where,
                    whereArgs,
                    null,
                    null,
                    sortBy,
                    "1"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A cursor with rows is closed inside cursorToMessageList, so only the empty one needs to
        // be closed here.
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                messages = cursorToMessageList(cursor, this.context, true);
                if(messages.size() == 1) {
                    result = messages.get(0);
                }
            } else {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Deletes the same two-way, non-group set that getAllChatMessagesByGlobalPhone reads. Failures
     * are only logged, and the caller cannot learn how many rows were removed.
     */
    public void removeAllMessagesByGlobalPhone(String senderGlobalPhone, String recipientGlobalPhone) {
        String where = "((recipient_global_phone =? AND sender_global_phone =?) OR ";
        where += "(recipient_global_phone =? AND sender_global_phone =?)) ";
        where += "AND message_type <>?"; // Remove all non group messages
        String[] whereArgs = { senderGlobalPhone, recipientGlobalPhone, recipientGlobalPhone, senderGlobalPhone, String.valueOf(WellMessage.MESSAGE_TYPE.GROUP.getValue()) };
        try {
            this.database.delete(
                    "wellmessage",
                    where,
                    whereArgs
            );
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Builds one placeholder per id. For example, ids [5, 9, 12] give "?,?,?,", which is trimmed
     * to "_id IN(?,?,?)" with the arguments "5", "9" and "12". An empty list returns an empty
     * result without running a query.
     */
    public List<WellMessage> getAllMessagesWhereIdsIn(@NonNull List<Long> ids) {
        Cursor cursor = null;
        List<WellMessage> result = new ArrayList<>();
        if(ids.size() > 0) {
            String[] messageIds = new String[ids.size()];
            StringBuilder patternsString = new StringBuilder();
            int counter = 0;
            for (long messageId : ids) {
                messageIds[counter++] = String.valueOf(messageId);
                patternsString.append("?,");
            }
            // Safe only because the size check guarantees at least one "?," was appended; on an
            // empty builder, deleteCharAt(-1) would throw.
            patternsString.deleteCharAt(patternsString.length() - 1);
            String where = "_id IN(" + patternsString.toString() + ")";
            try {
                cursor = this.database.query(
                        "wellmessage",
                        null,
                        where,
                        messageIds,
                        null,
                        null,
                        null
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = cursorToMessageList(cursor, this.context, false);
        }
        return result;
    }

    /**
     * Returns the number of rows deleted. An exception leaves the result at 0 rather than -1, so a
     * failure looks the same as finding no matching ids.
     */
    public long removeAllMessagesWithIdsIn(@NonNull List<Long> ids) {
        long result = 0;
        if(ids.size() > 0) {
            String[] messageIds = new String[ids.size()];
            StringBuilder patternsString = new StringBuilder();
            int counter = 0;
            for (long messageId : ids) {
                messageIds[counter++] = String.valueOf(messageId);
                patternsString.append("?,");
            }
            patternsString.deleteCharAt(patternsString.length() - 1);
            String where = "_id IN(" + patternsString.toString() + ")";
            try {
                result = this.database.delete(
                        "wellmessage",
                        where,
                        messageIds
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sets READ on the listed rows that are incoming, without the "only raise the status"
     * comparison that setMessageDeliveryStatusExcludeSend uses. Outgoing ids in the list are
     * skipped, and the return value counts only the rows changed.
     */
    public long setIncomingMessagesAsReadByIds(List<Long> ids) {
        long result = 0;
        if(ids.size() > 0) {
            String[] messageIds = new String[ids.size()];
            StringBuilder patternsString = new StringBuilder();
            int counter = 0;
            for (long messageId : ids) {
                messageIds[counter++] = String.valueOf(messageId);
                patternsString.append("?,");
            }
            patternsString.deleteCharAt(patternsString.length() - 1);
            String where = "_id IN(" + patternsString.toString() + ") AND is_incoming =1";

            ContentValues contentValues = new ContentValues();
            contentValues.put("message_delivery_status", WellMessage.DELIVERY_STATUS.READ.getValue());
            try {
                result = this.database.update("wellmessage", contentValues, where, messageIds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads all rows of the cursor into messages and closes the cursor.
     */
    @NonNull
    protected static List<WellMessage> cursorToMessageList(Cursor cursor, Context context, boolean withRecipientData) {
        // Callers query with a null projection, so all the columns read below exist;
        // getColumnIndex is looked up again on every row.
        List<WellMessage> messages = new ArrayList<>();
        if(cursor != null) {
            if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    WellMessage message = new WellMessage();
                    message.setMessageLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
                    message.setMessageGlobalId(cursor.getLong(cursor.getColumnIndex("message_global_id")));
                    message.setMessageTextData(cursor.getString(cursor.getColumnIndex("message_text_data")));
                    // Booleans written through ContentValues are stored as integers, so any
                    // positive value reads back as true.
                    message.setIncomingMessage(cursor.getInt(cursor.getColumnIndex("is_incoming")) > 0);
                    message.setFileId(cursor.getLong(cursor.getColumnIndex("file_id")));
                    message.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                    message.setFileSHA1(cursor.getString(cursor.getColumnIndex("file_sha1")));
                    message.setImagePreviewId(cursor.getLong(cursor.getColumnIndex("image_preview_id")));
                    message.setImagePreviewPath(cursor.getString(cursor.getColumnIndex("image_preview_path")));
                    message.setImagePreviewSHA1(cursor.getString(cursor.getColumnIndex("image_preview_sha1")));
                    message.setDeliveryStatus(WellMessage.DELIVERY_STATUS.fromInt(cursor.getInt(cursor.getColumnIndex("message_delivery_status"))));
                    message.setMessageType(WellMessage.MESSAGE_TYPE.fromInt(cursor.getInt(cursor.getColumnIndex("message_type"))));
                    message.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                    message.setLinkPreviewLoaded(cursor.getInt(cursor.getColumnIndex("link_preview_loaded")) > 0);
                    // Key, IV and public key hash columns are read as blobs and decoded as UTF-8;
                    // a null column becomes an empty string, not null.
                    byte[] fileKeyHexBytes = cursor.getBlob(cursor.getColumnIndex("file_key_hex"));
                    byte[] fileIvHexBytes = cursor.getBlob(cursor.getColumnIndex("file_iv_hex"));
                    byte[] previewKeyHexBytes = cursor.getBlob(cursor.getColumnIndex("preview_key_hex"));
                    byte[] previewIvHexBytes = cursor.getBlob(cursor.getColumnIndex("preview_iv_hex"));
                    byte[] publicKeySHA1Bytes = cursor.getBlob(cursor.getColumnIndex("public_key_sha1"));
                    try {
                        message.setFileKeyHex(fileKeyHexBytes == null ? "" : new String(fileKeyHexBytes, "UTF-8"));
                        message.setFileIvHex(fileIvHexBytes == null ? "" : new String(fileIvHexBytes, "UTF-8"));
                        message.setPreviewKeyHex(previewKeyHexBytes == null ? "" : new String(previewKeyHexBytes, "UTF-8"));
                        message.setPreviewIvHex(previewIvHexBytes == null ? "" : new String(previewIvHexBytes, "UTF-8"));
                        message.setPublicKeySHA1(publicKeySHA1Bytes == null ? "" : new String(publicKeySHA1Bytes, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, e.toString());
                    }

                    // With recipient data requested, the recipient is a full User looked up by
                    // global id. If the id is not positive or no user is found, the message gets
                    // no recipient at all.
                    if(withRecipientData) {
                        // Recipient
                        long recipientId = cursor.getLong(cursor.getColumnIndex("recipient_global_id"));
                        if(recipientId > 0) {
                            // UserData is opened and closed around each row's lookup, so a cursor
                            // with many rows does one lookup and one open/close pair per row.
                            UserData userData = UserData.getInstance(context);
                            userData.open();
                            User recipient = userData.getUserByGlobalId(recipientId);
                            if (recipient != null) {
                                message.setRecipient(recipient);
                            }
                            userData.close();
                        }
                    } else {
                        // Otherwise the recipient holds only the four identity fields stored in
                        // the message row.
                        User recipient = new User();
                        recipient.setGlobalEmail(cursor.getString(cursor.getColumnIndex("recipient_global_email")));
                        recipient.setGlobalPhone(cursor.getString(cursor.getColumnIndex("recipient_global_phone")));
                        recipient.setGlobalNickName(cursor.getString(cursor.getColumnIndex("recipient_global_nickname")));
                        recipient.setGlobalId(cursor.getLong(cursor.getColumnIndex("recipient_global_id")));
                        message.setRecipient(recipient);
                    }

                    // Sender
                    User sender = new User();
                    // The sender is always rebuilt from the stored columns, even when the
                    // recipient was looked up.
                    sender.setGlobalEmail(cursor.getString(cursor.getColumnIndex("sender_global_email")));
                    sender.setGlobalPhone(cursor.getString(cursor.getColumnIndex("sender_global_phone")));
                    sender.setGlobalNickName(cursor.getString(cursor.getColumnIndex("sender_global_nickname")));
                    sender.setGlobalId(cursor.getLong(cursor.getColumnIndex("sender_global_id")));

                    message.setSender(sender);

                    messages.add(message);
                } while (cursor.moveToNext());
            }
        }
        // Closes the cursor for the non-empty and empty cases alike; a null cursor yields an empty
        // list.
        if(cursor != null) {
            cursor.close();
        }
        return messages;
    }
}
