/*
 * Fetches one incoming audio message by its server id, checks it, and stores it locally. run first
 * requests the message metadata as JSON and parses it with Gson into a Response of
 * DataGetAudioMessage. It continues only when isSuccess and validateSignature both return true and
 * the data list is non-empty. It then downloads the encrypted file to a temporary path, compares
 * its SHA-1 with the metadata value, decrypts it into private storage and copies the result under
 * WellApp/WellAppAudio. Only after that copy succeeds is a WellMessage built, added through
 * WellMessageData and, when it gets a local id, announced by a notification; every other outcome
 * ends at a log line.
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
import com.velvitia.wellappmessenger.gson.DataGetAudioMessage;
import com.velvitia.wellcrypto.NativeUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Each instance is bound to one messageId, fixed in the constructor, so one task handles exactly
 * one message.
 */
public class LoadAudioMessageTask extends RunnableBasePriority {
    /**
     * TAG is also the wake lock tag, so the acquire and the release in run name the same lock.
     */
    private final static String TAG = LoadAudioMessageTask.class.getSimpleName();

    private final Context context;
    private final long messageId;

    public LoadAudioMessageTask(Context context, long messageId) {
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        // The wake lock is held for the whole download and decrypt. The finally block releases it
        // after every branch, a return or an exception.
        WakeLocker.acquire(context, TAG);
        try {
            String result = WellHttpsClient.getInstance(context).BaseRequest("GET", "api.messenger.example/messages/get/audio/"+messageId, null, true);
            // A null or empty body from the metadata request ends the task at the "Request return
            // null" log.
            if(!TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                // Response<DataGetAudioMessage> rather than a Response with untyped data.
                Type type = new TypeToken<com.velvitia.wellappmessenger.gson.Response<DataGetAudioMessage>>(){}.getType();
                com.velvitia.wellappmessenger.gson.Response<DataGetAudioMessage> response = null;
                // Malformed JSON makes fromJson throw; catching it leaves response null, so the
                // flow reaches the null-response log instead of leaving run early.
                try {
                    response = gson.fromJson(result, type);
                } catch(Exception e) {
                    Log.e(TAG, e.toString());
                }
                if(response != null) {
                    // Both flags are computed before the test, so validateSignature runs even when
                    // isSuccess is already false.
                    boolean isSuccess = response.isSuccess();
                    boolean signatureValidate = response.validateSignature(context, true);
                    if(isSuccess && signatureValidate) {
                        if(response.getData() != null && response.getData().size() > 0) {
                            Log.i(TAG, "Response is valid and not empty");
                            // Only the first data entry is used; any further entries are ignored.
                            DataGetAudioMessage message = response.getData().get(0);

                            WellHttpsClient client = WellHttpsClient.getInstance(context);
                            // A second request, to the file sub-path of the same message, writes
                            // the encrypted audio to a temporary file; an empty path means the
                            // download failed.
                            String filePath = client.LoadFileToTemp("GET", "api.messenger.example/messages/get/audio/" + messageId +"/file", new HashMap<>(), true);
                            if(!TextUtils.isEmpty(filePath)) {
                                File tempFile = new File(filePath);
                                if(tempFile != null && tempFile.exists()) {
                                    String sha1 = NativeUtils.fileSHA1(filePath);
                                    // The metadata SHA-1 is the receiver of equals, so it must be
                                    // non-null here; a mismatch skips decryption but still reaches
                                    // the temp file deletion below.
                                    if(message.getFileSHA1().equals(sha1)) {
                                        Log.i(TAG, "SHA1 SUCCESS");
                                        // The hex key and IV from the metadata decrypt the temp
                                        // file into the private storage directory; an empty return
                                        // marks a failed decryption.
                                        String decryptedFile = NativeUtils.aesDecryptFile(tempFile.getAbsolutePath(),
                                                                                          message.getKeyHex(),
                                                                                          message.getIvHex(),
                                                                                          Helpers.getPrivateFileStoragePath(context));
                                        if(!TextUtils.isEmpty(decryptedFile)) {
                                            File privateDecryptedFile = new File(decryptedFile);
                                            // The pattern gives eight date digits, an underscore
                                            // and six time digits, so the prefix looks like AUDIO_
                                            // followed by that stamp and a trailing underscore.
                                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                                            String audioFileName = "AUDIO_" + timeStamp + "_";
                                            File albumF = Helpers.FileHelper.createTempFile("WellApp/WellAppAudio", audioFileName, ".raw");
                                            boolean isCopyFile = true;
                                            // The decrypted private copy is deleted only after
                                            // copy returns; if copy throws, isCopyFile becomes
                                            // false and no message is saved.
                                            try {
                                                Helpers.FileHelper.copy(privateDecryptedFile, albumF);
                                                if(!privateDecryptedFile.delete()) {
                                                    Log.e(TAG, "Cannot delete temp decrypted file");
                                                } else {
                                                    Log.i(TAG, "Delete temp decrypted file success");
                                                }
                                            } catch (Exception e) {
                                                isCopyFile = false;
                                                Log.e(TAG, "Cannot copy file: " + e.toString());
                                            }
                                            if(albumF != null && isCopyFile) {
                                                WellApp app = WellApp.getInstance(context.getApplicationContext());
                                                User recipient = app.getMyUserInstance();
                                                User sender = app.getUserById(message.getSender());

                                                // The message records the device's current time in
                                                // milliseconds, not a server time, and keeps the
                                                // file SHA-1 alongside the copied file path.
                                                WellMessage wellMessage = new WellMessage();
                                                wellMessage.setIncomingMessage(true);
                                                wellMessage.setFileSHA1(message.getFileSHA1());
                                                wellMessage.setMessageGlobalId(messageId);
                                                wellMessage.setSender(sender);
                                                wellMessage.setRecipient(recipient);
                                                wellMessage.setCreatedAt("" + System.currentTimeMillis());
                                                wellMessage.setDeliveryStatus(WellMessage.DELIVERY_STATUS.NO_STATUS);
                                                wellMessage.setMessageType(WellMessage.MESSAGE_TYPE.AUDIO_INCOMING);
                                                wellMessage.setFilePath(albumF.getAbsolutePath());

                                                WellMessageData wellMessageData = WellMessageData.getInstance(context);
                                                wellMessageData.open();
                                                // The database is opened just for this insert and
                                                // closed right after it.
                                                long localId = wellMessageData.addMessage(wellMessage, true);
                                                wellMessageData.close();
                                                // addMessage's return value gates the notification:
                                                // only a positive local id is stored on the message
                                                // and notified, while the success log below runs
                                                // either way.
                                                if(localId > 0) {
                                                    wellMessage.setMessageLocalId(localId);
                                                    NotificationUtility.getInstance(context).createInfoNotificationIfNecessary(wellMessage);
                                                }
                                                Log.i(TAG, "Load audio message success");
                                            } else {
                                                Log.e(TAG, "Error while copy file");
                                            }
                                        } else {
                                            Log.e(TAG, "File decryption file");
                                        }
                                    } else {
                                        Log.e(TAG, "SHA1 FAIL");
                                    }
                                    // The encrypted download is deleted whether the SHA-1 matched,
                                    // decryption worked or the copy failed; this runs only when
                                    // the temp file existed.
                                    if(tempFile.delete()) {
                                        Log.i(TAG, "Temp file deleted");
                                    } else {
                                        Log.e(TAG, "Error while delete temp file");
                                    }
                                } else {
                                    Log.e(TAG, "Result ok but file not exist");
                                }
                            } else {
                                Log.e(TAG, "Load message file error");
                            }

                        } else {
                            Log.e(TAG, "Response data empty");
                        }

                    } else {
                        // When the response failed or its signature did not validate, the server
                        // error message is logged if one was sent.
                        if (response.getError() != null) {
                            com.velvitia.wellappmessenger.gson.Error error = response.getError();
                            Log.e(TAG, error.getMessage());
                        } else {
                            Log.e(TAG, "Invalid response");
                        }
                    }
                } else {
                    Log.e(TAG, "Audio message response is null");
                }
            } else {
                Log.e(TAG, "Request return null");
            }
        } finally {
            // Releasing in finally keeps the lock from outliving the task even when a call above
            // throws.
            WakeLocker.release(TAG);
        }
    }
}
