/*
 * Fetches one incoming image message by its server id and stores it locally, always with a preview
 * and, depending on a preference and the network, with the full image. run requests the metadata,
 * parses it into Response<DataGetImageMessage> and continues only when isSuccess and
 * validateSignature both return true and the data list is non-empty. loadImageFileAndDecrypt
 * performs each download: it fetches the encrypted preview or file, verifies its SHA-1, decrypts
 * it, copies it under WellApp/WellAppImages and returns the new path or null. The WellMessage is
 * saved even when a download fails, with an empty path in place of the missing file but with its
 * keys, IVs and SHA-1 values kept.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.NetworkStateChangedReceiver;
import com.velvitia.wellappmessenger.classes.NotificationUtility;
import com.velvitia.wellappmessenger.classes.User;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.gson.DataGetImageMessage;
import com.velvitia.wellcrypto.NativeUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Unlike the audio and text loaders this task is a Thread; each instance still handles one
 * messageId fixed in the constructor.
 */
public class LoadImageMessageTask extends Thread {
    private final static String TAG = LoadImageMessageTask.class.getSimpleName();

    private final Context context;
    private final long messageId;

    public LoadImageMessageTask(Context context, long messageId) {
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        // The wake lock covers the metadata request and both downloads; the finally block releases
        // it after any branch or exception.
        WakeLocker.acquire(context, TAG);
        try {
            String result = WellHttpsClient.getInstance(context).BaseRequest("GET", "api.messenger.example/messages/get/image/"+messageId, null, true);
            if(!TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                // The TypeToken subclass keeps DataGetImageMessage as the generic argument so Gson
                // can fill the typed data list.
                Type type = new TypeToken<com.velvitia.wellappmessenger.gson.Response<DataGetImageMessage>>(){}.getType();
                com.velvitia.wellappmessenger.gson.Response<DataGetImageMessage> response = null;
                try {
                    // Malformed JSON throws here; the catch leaves response null so the
                    // null-response branch handles it.
                    response = gson.fromJson(result, type);
                } catch(Exception e) {
                    Log.e(TAG, e.toString());
                }
                if(response != null) {
                    boolean isSuccess = response.isSuccess();
                    // validateSignature runs before the combined test, so it is called even when
                    // isSuccess is false.
                    boolean signatureValidate = response.validateSignature(context, true);
                    if(isSuccess && signatureValidate) {
                        if(response.getData() != null && response.getData().size() > 0) {
                            Log.i(TAG, "Response is valid and not empty");

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                            // Starting at 0 means any failure to read the preference falls back to
                            // network-dependent loading.
                            int downloadMediaPolicy = 0;
                            try {
                                String preloadContentPref = sharedPref.getString("preload_list", ""); // 0 -> load depending on network state ; 1 -> always load
                                // With the default empty string, Integer.valueOf throws
                                // NumberFormatException, the catch logs it, and
                                // downloadMediaPolicy stays 0; a non-numeric value ends the same
                                // way.
                                downloadMediaPolicy = Integer.valueOf(preloadContentPref);
                            } catch (Exception e) {
                                Log.v(TAG, e.toString());
                            }
                            // Only the first data entry is used.
                            DataGetImageMessage imageMessage = response.getData().get(0);

                            // The preview is fetched on every run, whatever the policy and network
                            // type; a null result becomes an empty preview path below.
                            String imageDecryptedFilePathPreview = loadImageFileAndDecrypt(messageId, true, imageMessage.getPreviewSHA1(), imageMessage.getKeyHexPreview(), imageMessage.getIvHexPreview());
                            String imageDecryptedFilePath = null;
                            // Policy 1 always fetches the full image. Policy 0 fetches it only when
                            // getConnectionInfo returns TYPE_WIFI. Any other value never fetches it, leaving
                            // the file path empty.
                            if(downloadMediaPolicy == 1) {
                                imageDecryptedFilePath = loadImageFileAndDecrypt(messageId, false, imageMessage.getFileSHA1(), imageMessage.getKeyHex(), imageMessage.getIvHex());
                            } else if(downloadMediaPolicy == 0) {
                                if(NetworkStateChangedReceiver.getConnectionInfo(context) == NetworkStateChangedReceiver.TYPE_WIFI) {
                                    imageDecryptedFilePath = loadImageFileAndDecrypt(messageId, false, imageMessage.getFileSHA1(), imageMessage.getKeyHex(), imageMessage.getIvHex());
                                }
                            }

                            // Unlike the text loader, no check is made here that the sender was
                            // found before saving.
                            WellApp app = WellApp.getInstance(context.getApplicationContext());
                            User recipient = app.getMyUserInstance();
                            User sender = app.getUserById(imageMessage.getSender());

                            WellMessage wellMessage = new WellMessage();
                            wellMessage.setIncomingMessage(true);
                            wellMessage.setMessageGlobalId(messageId);
                            wellMessage.setSender(sender);
                            wellMessage.setRecipient(recipient);
                            // The creation time is the device's current time in milliseconds as a
                            // string.
                            wellMessage.setCreatedAt("" + System.currentTimeMillis());
                            wellMessage.setDeliveryStatus(WellMessage.DELIVERY_STATUS.NO_STATUS);
                            wellMessage.setMessageType(WellMessage.MESSAGE_TYPE.IMAGE_INCOMING);

                            // Null results from the downloads are stored as empty strings, so
                            // neither path is ever set to null.
                            wellMessage.setImagePreviewPath(imageDecryptedFilePathPreview != null ? imageDecryptedFilePathPreview : "");
                            wellMessage.setImagePreviewSHA1(imageMessage.getPreviewSHA1());
                            wellMessage.setPreviewKeyHex(imageMessage.getKeyHexPreview());
                            wellMessage.setPreviewIvHex(imageMessage.getIvHexPreview());

                            // The full-image key, IV and SHA-1 are stored even when the file was
                            // skipped, so the record keeps every input loadImageFileAndDecrypt
                            // takes except the message id.
                            wellMessage.setFilePath(imageDecryptedFilePath != null ? imageDecryptedFilePath : "");
                            wellMessage.setFileSHA1(imageMessage.getFileSHA1());
                            wellMessage.setFileKeyHex(imageMessage.getKeyHex());
                            wellMessage.setFileIvHex(imageMessage.getIvHex());

                            // If reading the public key throws, publicKey stays empty and the stored SHA-1
                            // is taken over the empty string.
                            String publicKey = "";
                            try {
                                publicKey = Helpers.getPublicKey(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The stored value is the SHA-1 of the public key string read above.
                            wellMessage.setPublicKeySHA1(NativeUtils.stringSHA1(publicKey));

                            WellMessageData wellMessageData = WellMessageData.getInstance(context);
                            wellMessageData.open();
                            // The database is opened only around this insert; a positive local id
                            // is required before the message gets its id and a notification.
                            long localId = wellMessageData.addMessage(wellMessage, true);
                            wellMessageData.close();
                            if(localId > 0) {
                                wellMessage.setMessageLocalId(localId);
                                NotificationUtility.getInstance(context).createInfoNotificationIfNecessary(wellMessage);
                            }
                            Log.i(TAG, "Load image message success");
                        } else {
                            Log.e(TAG, "Response data empty");
                        }
                    } else {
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
            WakeLocker.release(TAG);
        }
    }

    /**
     * Downloads, verifies and decrypts either the preview or the full image for messageId and
     * returns the absolute path of its copy under WellApp/WellAppImages. Null is returned on an
     * empty download path, a missing temp file, a SHA-1 mismatch, an empty decryption result or a
     * failed copy. The preview flag picks both the server sub-path and the file name prefix.
     */
    protected @Nullable String loadImageFileAndDecrypt(long messageId, boolean preview, String sha1, String keyHex, String ivHex) {
        String result = null;
        WellHttpsClient client = WellHttpsClient.getInstance(context);
        // The preview flag selects the preview sub-path, otherwise the file sub-path, of the same
        // message.
        String filePath = client.LoadFileToTemp("GET", "api.messenger.example/messages/get/image/" + messageId + (preview ? "/preview" : "/file"), new HashMap<>(), true);
        if(!TextUtils.isEmpty(filePath)) {
            File tempFile = new File(filePath);
            if(tempFile != null && tempFile.exists()) {
                String sha1Local = NativeUtils.fileSHA1(filePath);
                // sha1 comes from the metadata and is the receiver of equals, so it must be
                // non-null.
                if(sha1.equals(sha1Local)) {
                    Log.i(TAG, "SHA1 SUCCESS");
                    // The hex key and IV decrypt the temp file into private storage; an empty
                    // return marks failure.
                    String decryptedFile = NativeUtils.aesDecryptFile(tempFile.getAbsolutePath(),
                            keyHex,
                            ivHex,
                            Helpers.getPrivateFileStoragePath(context));
                    if(!TextUtils.isEmpty(decryptedFile)) {
                        File privateDecryptedFile = new File(decryptedFile);
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                        // The name becomes IMAGE_PREVIEW_ or IMAGE_ followed by the
                        // yyyyMMdd_HHmmss stamp and an underscore, with a .JPEG suffix.
                        String imageFileName = (preview ? "IMAGE_PREVIEW" : "IMAGE") + "_" + timeStamp + "_";
                        File albumF = Helpers.FileHelper.createTempFile("WellApp/WellAppImages", imageFileName, ".JPEG");
                        boolean isCopyFile = true;
                        try {
                            Helpers.FileHelper.copy(privateDecryptedFile, albumF);
                            // The private decrypted file is removed only after the copy returns.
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
                            result = albumF.getAbsolutePath();
                            // Only the full image is announced to the Android media scanner so it
                            // can be indexed; previews are not broadcast.
                            if(!preview) {
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(albumF);
                                mediaScanIntent.setData(contentUri);
                                context.sendBroadcast(mediaScanIntent);
                            }
                        } else {
                            Log.e(TAG, "Error while copy file");
                        }
                    } else {
                        Log.e(TAG, "File decryption file");
                    }
                } else {
                    Log.e(TAG, "SHA1 FAIL");
                }
                // The encrypted temp download is deleted whenever it existed, whether or not
                // verification or decryption succeeded.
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
        return result;
    }
}
