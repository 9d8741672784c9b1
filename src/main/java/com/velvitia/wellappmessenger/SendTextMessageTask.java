/*
 * Sends a text message. The outer thread inserts the message into the local database when it has
 * no local id, then queues SendTextMessagePriority on RunnableThreadManager. The worker encrypts
 * the message text with the recipient's public key and posts the ciphertext, key, IV and the
 * sender and recipient ids through WellHttpsClient.BaseRequest. It parses the reply as a Response
 * of DataSendMessage. When the reply is successful, its signature validates and it carries at
 * least one entry, the row is marked as sent with the server id and a "messageStatus" local
 * broadcast goes out. Unlike the file tasks, no hash is stored before the insert.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.gson.DataSendMessage;
import com.velvitia.wellappmessenger.gson.Response;
import com.velvitia.wellcrypto.AESString;
import com.velvitia.wellcrypto.NativeUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

public class SendTextMessageTask extends Thread {
    private static final String TAG = SendTextMessageTask.class.getSimpleName();

    private final Context context;
    private final WellMessage message;

    /**
     * Takes the message first and the context second, the reverse order of the other send tasks.
     */
    public SendTextMessageTask(WellMessage message, Context context) {
        this.message = message;
        this.context = context;
    }

    @Override
    public void run() {
        WakeLocker.acquire(context, TAG);
        // Only an unsaved message, with an id of zero or below, is inserted; a retry keeps its id.
        if (message.getMessageLocalId() <= 0) {
            WellMessageData wellMessageData = WellMessageData.getInstance(context);
            wellMessageData.open();
            // addMessage returns the new row id. Zero or below falls through to the error log and
            // nothing is queued.
            message.setMessageLocalId(wellMessageData.addMessage(message, true));
            wellMessageData.close();
        }

        if (message.getMessageLocalId() > 0) {
            // The wake lock is released right after queueing; the worker takes its own lock.
            RunnableThreadManager.getInstance().startSendMessage(new SendTextMessagePriority(message, context));
        } else {
            Log.e(TAG, "Save message fail with result: " + message.getMessageLocalId());
        }
        WakeLocker.release(TAG);
    }

    private static final class SendTextMessagePriority extends RunnableBasePriority {

        private static final String TAG = SendTextMessagePriority.class.getSimpleName();

        private final Context context;
        private final WellMessage message;

        private SendTextMessagePriority(WellMessage message, Context context) {
            this.message = message;
            this.context = context;
        }

        @Override
        public void run() {
            WakeLocker.acquire(context, TAG);
            // Only the text is encrypted; the sender and recipient ids go as plain form fields.
            AESString aesString = NativeUtils.aesEncryptString(
                    message.getMessageTextData(),
                    message.getRecipient().getPublicKey()
            );
            if (aesString.getResult() == AESString.RESULT.OK) {
                // "text" carries the encrypted data from getData(), and the key and IV hex follow
                // in their own fields.
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("text", aesString.getData());
                requestParams.put("key_hex", aesString.getKeyHex());
                requestParams.put("iv_hex", aesString.getIvHex());

                requestParams.put("sender", String.valueOf(message.getSender().getGlobalId()));
                requestParams.put("recipient", String.valueOf(message.getRecipient().getGlobalId()));

                // The response body comes back as a string. TextUtils.isEmpty below treats both
                // null and "" as a failed request.
                String data = WellHttpsClient.getInstance(context).BaseRequest(
                        "POST",
                        "api.chatservice.example/messages/send/text",
                        requestParams,
                        true
                );
                if (!TextUtils.isEmpty(data)) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<Response<DataSendMessage>>() {
                    }.getType();
                    Response<DataSendMessage> dataSendMessageResponse = null;
                    // A parse failure leaves the response null, which the check below handles as
                    // failure.
                    try {
                        dataSendMessageResponse = gson.fromJson(data, type);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }

                    // validateSignature is called only when isSuccess is true, because of the
                    // short-circuit. Both must pass before any data is used.
                    if (dataSendMessageResponse != null && dataSendMessageResponse.isSuccess()
                            && dataSendMessageResponse.validateSignature(context, true)) {
                        Log.i(TAG, "Send text message success");

                        // An empty or missing data list is logged rather than indexed.
                        if (dataSendMessageResponse.getData() != null && dataSendMessageResponse.getData().size() > 0) {
                            DataSendMessage dataSendMessage = dataSendMessageResponse.getData().get(0);
                            // Set messageServerId from server and change message status to "send"
                            WellMessageData wellMessageData = WellMessageData.getInstance(context);
                            wellMessageData.open();
                            wellMessageData.setMessageSend(
                                    message.getMessageLocalId(),
                                    dataSendMessage.getMessageId()
                            );
                            wellMessageData.close();
                            // Same broadcast as the other send tasks, with the SEND status, the
                            // local id and the server id.
                            Intent intent = new Intent("messageStatus");
                            intent.putExtra("deliveryStatus", WellMessage.DELIVERY_STATUS.SEND.getValue());
                            intent.putExtra("messageLocalId", message.getMessageLocalId());
                            intent.putExtra("messageGlobalId", dataSendMessage.getMessageId());

                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            Log.e(TAG, "Data empty");
                        }
                    } else {
                        Log.e(TAG, "Send text message response has invalid data or not success");
                    }

                } else {
                    Log.e(TAG, "Send text message request return empty data");
                }
            } else {
                Log.e(TAG, aesString.getError() == null ? "Encryption error with undefined reason" : aesString.getError());
            }
            WakeLocker.release(TAG);
        }
    }
}
