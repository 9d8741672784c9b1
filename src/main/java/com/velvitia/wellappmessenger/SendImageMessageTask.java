/*
 * Saves an image message locally, then makes two scaled JPEG copies of the picture. The full copy
 * is decoded with a bound of 512 and the preview with 90. Each copy is encrypted with the
 * recipient's public key, and both are uploaded in one multipart request. Unlike the audio and
 * music tasks, all of this runs on this thread rather than being queued through
 * RunnableThreadManager. A successful, signature-valid reply marks the row as sent with the server
 * id and broadcasts the status. After the attempt, the encrypted copies and the scaled JPEGs are
 * deleted whatever the outcome, and a wake lock is held for the whole run.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.gson.DataSendMessage;
import com.velvitia.wellappmessenger.gson.Response;
import com.velvitia.wellcrypto.AESFile;
import com.velvitia.wellcrypto.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class SendImageMessageTask extends Thread {

    /**
     * Also the wake lock tag; acquire and release in run must use the same value.
     */
    private static final String TAG = SendImageMessageTask.class.getSimpleName();

    /**
     * Field names for the multipart upload. The image and the preview each get their own hash, key
     * and IV fields. PARAM_IMAGE and PARAM_PREVIEW each name both a text field holding the file
     * name and the file part.
     */
    private static final String PARAM_IMAGE_SHA1 = "imagesha1";
    private static final String PARAM_SENDER = "sender";
    private static final String PARAM_RECIPIENT = "recipient";
    private static final String PARAM_PREVIEW_SHA1 = "previewsha1";
    private static final String PARAM_KEY_HEX = "key_hex";
    private static final String PARAM_IV_HEX = "iv_hex";
    private static final String PARAM_KEY_HEX_PREVIEW = "key_hex_preview";
    private static final String PARAM_IV_HEX_PREVIEW = "iv_hex_preview";
    private static final String PARAM_IMAGE = "image";
    private static final String PARAM_PREVIEW = "preview";

    private final Context context;
    private final WellMessage message;

    public SendImageMessageTask(Context context, WellMessage message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        WakeLocker.acquire(context, TAG);
        // Only a message without a positive local id is hashed and inserted; a retry keeps its
        // existing id.
        if (message.getMessageLocalId() < 1) {
            // Hash over the original file at getFilePath, not over the scaled copies that are
            // encrypted later.
            message.setFileSHA1(NativeUtils.fileSHA1(message.getFilePath())); //Set sha1 of unencrypted file

            WellMessageData wellMessageData = WellMessageData.getInstance(context);
            wellMessageData.open();
            message.setMessageLocalId(wellMessageData.addMessage(message, true));
            wellMessageData.close();
        }

        // Without a positive id, the method only releases the wake lock.
        if (message.getMessageLocalId() > 0) {
            String imagePath = message.getFilePath();
            // Both copies are decoded from the same source. Either may be null if decoding, temp
            // file creation or writing fails.
            File outputFileFullImage = prepareImage(imagePath, false);
            File outputFilePreview = prepareImage(imagePath, true);

            // exists() is checked as well, because the encryption step reads these cache files
            // back from disk.
            if (outputFileFullImage != null && outputFilePreview != null
                    && outputFilePreview.exists() && outputFileFullImage.exists()) {
                // Each copy gets its own encryption result with its own key and IV, and both sets
                // are sent.
                AESFile fullImageEnc = NativeUtils.aesEncryptFile(outputFileFullImage.getAbsolutePath(), message.getRecipient().getPublicKey());
                AESFile previewImageEnc = NativeUtils.aesEncryptFile(outputFilePreview.getAbsolutePath(), message.getRecipient().getPublicKey());

                // Both encryptions must succeed. If only one did, nothing is sent, but both
                // results are still cleaned below.
                boolean isEncryptedSuccess = fullImageEnc.getResult() == AESFile.RESULT.OK
                        && previewImageEnc.getResult() == AESFile.RESULT.OK;

                if (isEncryptedSuccess) {
                    // Hashes of the encrypted files, taken before the request is built.
                    String fullImageEncSHA1 = NativeUtils.fileSHA1(fullImageEnc.getData());
                    String previewImageEncSHA1 = NativeUtils.fileSHA1(previewImageEnc.getData());
                    try {
                        String requestUrl = "https://api.chatservice.example/messages/send/image";
                        WellHttpsClientMultipart multipart = new WellHttpsClientMultipart(context, requestUrl, "UTF-8");
                        multipart.addFormField(PARAM_SENDER, String.valueOf(message.getSender().getGlobalId()));
                        multipart.addFormField(PARAM_RECIPIENT, String.valueOf(message.getRecipient().getGlobalId()));
                        multipart.addFormField(PARAM_IMAGE_SHA1, fullImageEncSHA1);
                        multipart.addFormField(PARAM_KEY_HEX, fullImageEnc.getKeyHex());
                        multipart.addFormField(PARAM_IV_HEX, fullImageEnc.getIvHex());
                        multipart.addFormField(PARAM_PREVIEW_SHA1, previewImageEncSHA1);
                        multipart.addFormField(PARAM_KEY_HEX_PREVIEW, previewImageEnc.getKeyHex());
                        multipart.addFormField(PARAM_IV_HEX_PREVIEW, previewImageEnc.getIvHex());

                        // Unlike the audio task, the server time is fetched after the message
                        // fields are added. A null value logs an error and skips the request.
                        String microTime = WellHttpsClient.getInstance(context).getMicrotimeSSL();
                        Log.i(TAG, "Microtime: " + microTime);
                        if (microTime != null) {

                            // Auth fields go after the message fields and before the file parts.
                            multipart.addAuthFileds(context, microTime);

                            File image = new File(fullImageEnc.getData());
                            File imagePreview = new File(previewImageEnc.getData());
                            multipart.addFormField(PARAM_IMAGE, image.getName());
                            multipart.addFormField(PARAM_PREVIEW, imagePreview.getName());

                            multipart.addFilePart(PARAM_IMAGE, image);
                            multipart.addFilePart(PARAM_PREVIEW, imagePreview);

                            // finish sends the request; only the first returned line is parsed as
                            // the JSON body.
                            List<String> responseJson = multipart.finish();

                            if (responseJson != null && responseJson.size() > 0) {
                                String json = responseJson.get(0);
                                Log.i(TAG, "JSON: " + json);
                                Gson gson = new Gson();
                                Type type = new TypeToken<Response<DataSendMessage>>() {
                                }.getType();
                                // Parsing has no try of its own here. A parse error or a null
                                // result is caught by the outer catch, and the message stays
                                // unsent.
                                Response<DataSendMessage> messages = gson.fromJson(json, type);
                                boolean isResponseSuccess = messages.isSuccess();
                                boolean isSignatureValid = messages.validateSignature(context, true);

                                if (isResponseSuccess && isSignatureValid && messages.getData() != null) {
                                    // Only the first entry of the data list is used; its message
                                    // id becomes the row's server id.
                                    DataSendMessage dataSendMessage = messages.getData().get(0);
                                    // Create/modify db
                                    WellMessageData wellMessageData = WellMessageData.getInstance(context);
                                    wellMessageData.open();
                                    wellMessageData.setMessageSend(
                                            message.getMessageLocalId(),
                                            dataSendMessage.getMessageId()
                                    );
                                    wellMessageData.close();
                                    // Same "messageStatus" broadcast as the other send tasks, with
                                    // the SEND status, the local id and the server id.
                                    Intent intent = new Intent("messageStatus");
                                    intent.putExtra("deliveryStatus", WellMessage.DELIVERY_STATUS.SEND.getValue());
                                    intent.putExtra("messageLocalId", message.getMessageLocalId());
                                    intent.putExtra("messageGlobalId", dataSendMessage.getMessageId());

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                            } else {
                                Log.e(TAG, "Empty response");
                            }
                        } else {
                            Log.e(TAG, "Error while get microtime");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Error encrypt image with preview");
                }
                // Remove temp encrypted files
                if (!fullImageEnc.clean()) {
                    Log.w(TAG, "Cannot remove encrypted image");
                }
                // Each result is cleaned separately, so failing to remove one encrypted file does
                // not stop removal of the other.
                if (!previewImageEnc.clean()) {
                    Log.w(TAG, "Cannot delete encrypted image preview");
                }
            } else {
                // Reached when either scaled copy could not be produced; encryption and upload are
                // skipped.
                Log.e(TAG, "Image or preview file not exist");
            }
            // Once the id exists, the scaled JPEGs are deleted on every path, including failed
            // encryption or upload. The null checks cover copies that were never created.
            if (outputFileFullImage != null && !outputFileFullImage.delete()) {
                Log.w(TAG, "Cannot remove temporary image");
            }
            if (outputFilePreview != null && !outputFilePreview.delete()) {
                Log.w(TAG, "Cannot remove temporary image preview");
            }
        }

        WakeLocker.release(TAG);
    }

    /**
     * Decodes the image with Helpers.Image.decodeBitmapFromFile, passing whMax as both width and
     * height. It writes the bitmap as JPEG at quality 60 to a new temp file in the app cache
     * directory and returns that file. It returns null if decoding, file creation or writing
     * fails, or if the written file is empty. For example, preview=true gives a bound of 90 and a
     * name starting "PREVIEW_" followed by the current time in milliseconds; createTempFile then
     * adds its own unique characters before ".JPEG".
     */
    @Nullable
    protected File prepareImage(@NonNull String imagePath, boolean preview) {
        File outputFile = null;

        int whMax = 512;
        if (preview) {
            whMax = 90;
        }

        String prefix = preview ? "preview_" : "fullimage_";

        prefix = prefix.toUpperCase();
        Bitmap bitmap = Helpers.Image.decodeBitmapFromFile(imagePath, whMax, whMax);
        if (bitmap != null) {
            // Set only after compress returns without an IOException; the length check below is
            // what rejects an empty file.
            boolean isSaveSuccess = false;
            File storageDir = context.getCacheDir();
            File imageFile = null;
            try {
                imageFile = File.createTempFile(
                        prefix + System.currentTimeMillis(),  /* prefix */
                        ".JPEG",         /* suffix */
                        storageDir      /* directory */
                );
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            // If createTempFile threw, imageFile stays null and the method returns null.
            if (imageFile != null) {
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(imageFile));
                    isSaveSuccess = true;
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
                if (isSaveSuccess && imageFile.length() > 0) {
                    outputFile = imageFile;
                }
            }
        }
        return outputFile;
    }
}
