/*
 * Fetches one incoming text message by its server id, decrypts its text and stores it locally. run
 * requests the metadata, parses it with Gson into Response<DataGetTextMessage>, and continues only
 * when isSuccess and validateSignature are both true and the data list is non-empty. The encrypted
 * text, key and IV of the first entry go to aesDecryptString. A non-empty result with a known
 * sender becomes a TEXT_INCOMING WellMessage added through WellMessageData, followed by a
 * notification when a positive local id comes back. No file is downloaded, and the wake lock is
 * held from the request to the end of run.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.NotificationUtility;
import com.velvitia.wellappmessenger.classes.User;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.gson.DataGetTextMessage;
import com.velvitia.wellcrypto.NativeUtils;

import java.lang.reflect.Type;

/**
 * Each instance handles the single messageId given to its constructor.
 */
public class LoadTextMessageTask extends RunnableBasePriority {
    /**
     * TAG doubles as the wake lock tag, so the acquire and release in run match.
     */
    private final static String TAG = LoadTextMessageTask.class.getSimpleName();

    private final Context context;
    private final long messageId;

    public LoadTextMessageTask(Context context, long messageId) {
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        // The finally block releases the wake lock after every branch, and after an exception.
        WakeLocker.acquire(context, TAG);
        try {
            String result = WellHttpsClient.getInstance(context).BaseRequest("GET", "api.messenger.example/messages/get/text/"+messageId, null, true);
            // A null or empty body ends the task at the "Request return null" log.
            if(!TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                Type type = new TypeToken<com.velvitia.wellappmessenger.gson.Response<DataGetTextMessage>>(){}.getType();
                com.velvitia.wellappmessenger.gson.Response<DataGetTextMessage> response = null;
                try {
                    // A parse failure is caught and leaves response null, which leads to the
                    // null-response log.
                    response = gson.fromJson(result, type);
                } catch(Exception e) {
                    Log.e(TAG, e.toString());
                }
                if(response != null) {
                    boolean isSuccess = response.isSuccess();
                    // Both checks run before the test, so the signature is validated even for a
                    // failed response.
                    boolean signatureValidate = response.validateSignature(context, true);
                    if (isSuccess && signatureValidate) {
                        if (response.getData() != null && response.getData().size() > 0) {
                            // Only the first entry of the data list is decrypted and saved.
                            DataGetTextMessage textMessage = response.getData().get(0);

                            // The decryption takes the hex key and IV from the same entry; an
                            // empty result skips saving without any log line.
                            String decryptedBytesString = NativeUtils.aesDecryptString(textMessage.getEncryptedText(),
                                                                                       textMessage.getKeyHex(),
                                                                                       textMessage.getIvHex(),
                                                                                       Helpers.getPrivateFileStoragePath(context));
                            if(!TextUtils.isEmpty(decryptedBytesString)) {
                                WellApp app = WellApp.getInstance(context.getApplicationContext());
                                User recipient = app.getMyUserInstance();
                                User sender = app.getUserById(textMessage.getSender());

                                // When getUserById returns null the message is dropped and only
                                // logged; the audio and image loaders save without this check.
                                if(sender != null) {
                                    WellMessage wellMessage = new WellMessage();
                                    wellMessage.setIncomingMessage(true);
                                    wellMessage.setSender(sender);
                                    wellMessage.setRecipient(recipient);
                                    wellMessage.setMessageType(WellMessage.MESSAGE_TYPE.TEXT_INCOMING);
                                    // The creation time is the device's current time in
                                    // milliseconds, not a value from the server.
                                    wellMessage.setCreatedAt("" + System.currentTimeMillis());
                                    wellMessage.setDeliveryStatus(WellMessage.DELIVERY_STATUS.NO_STATUS);
                                    wellMessage.setMessageTextData(decryptedBytesString);
                                    wellMessage.setMessageGlobalId(messageId);

                                    WellMessageData wellMessageData = WellMessageData.getInstance(context);
                                    wellMessageData.open();
                                    // The database is opened only for this insert; the
                                    // notification follows only when addMessage returns a positive
                                    // local id.
                                    long localId = wellMessageData.addMessage(wellMessage, true);
                                    wellMessageData.close();
                                    if(localId > 0) {
                                        wellMessage.setMessageLocalId(localId);
                                        NotificationUtility.getInstance(context).createInfoNotificationIfNecessary(wellMessage);
                                    }
                                } else {
                                    Log.e(TAG, "User not found. Message cannot be saved");
                                }
                            }
                        } else {
                            Log.e(TAG, "Response data empty");
                        }
                    } else {
                        if (response.getError() != null) {
                            com.velvitia.wellappmessenger.gson.Error error = response.getError();
                            // When the response failed or its signature did not validate, the
                            // server error message is logged if one was sent.
                            Log.e(TAG, error.getMessage());
                        } else {
                            Log.e(TAG, "Invalid response");
                        }
                    }
                } else {
                    Log.e(TAG, "Text message response null");
                }
            } else {
                Log.e(TAG, "Request return null");
            }
        } finally {
            WakeLocker.release(TAG);
        }
    }
}
