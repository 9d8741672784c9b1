/*
 * Saves an audio message to the local database and hands its upload to a prioritized worker. The
 * outer thread stores the SHA1 of the plain file and inserts the row only when the message has no
 * local id yet. It queues SendAudioMessagePriority through RunnableThreadManager only once a
 * positive id exists. The worker encrypts the file with the recipient's public key and posts it as
 * multipart with the key, IV, hash and auth fields; on a successful, signature-valid reply it
 * marks the row as sent and broadcasts the new status. Both run methods hold a wake lock named by
 * their TAG from start to end.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.gson.DataSendMessage;
import com.velvitia.wellappmessenger.gson.Response;
import com.velvitia.wellcrypto.AESFile;
import com.velvitia.wellcrypto.NativeUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class SendAudioMessageTask extends Thread {
    /**
     * Also used as the wake lock tag, so acquire and release in run must pass this same value.
     */
    private static final String TAG = SendAudioMessageTask.class.getSimpleName();

    /**
     * Multipart field names for the upload. PARAM_FILE is used twice: once as a text field holding
     * the file name and once for the file part itself.
     */
    private static final String PARAM_FILE_SHA1 = "filesha1";
    private static final String PARAM_SENDER = "sender";
    private static final String PARAM_RECIPIENT = "recipient";
    private static final String PARAM_KEY_HEX = "key_hex";
    private static final String PARAM_IV_HEX = "iv_hex";
    private static final String PARAM_FILE = "file";

    private final Context context;
    private final WellMessage message;

    public SendAudioMessageTask(Context context, WellMessage message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        WakeLocker.acquire(context, TAG);
        // A local id of zero or below means the message has not been stored yet. A retry with an
        // existing id skips the hashing and the insert and goes straight to queueing.
        if (message.getMessageLocalId() <= 0) {
            // The hash is taken before the insert so the stored row holds the plain file's hash;
            // the uploaded hash is computed later over the encrypted copy.
            message.setFileSHA1(NativeUtils.fileSHA1(message.getFilePath())); // Set sha1 of unencrypted file

            WellMessageData wellMessageData = WellMessageData.getInstance(context);
            wellMessageData.open();
            // addMessage returns the new row id. A result of zero or below is reported by the else
            // branch below, and the upload is never queued.
            message.setMessageLocalId(wellMessageData.addMessage(message, true));
            wellMessageData.close();
        }

        // The upload needs a real id, because setMessageSend and the status broadcast both key on
        // it.
        if (message.getMessageLocalId() > 0) {
            RunnableThreadManager.getInstance().startSendMessage(new SendAudioMessagePriority(context, message));
        } else {
            Log.e(TAG, "Save message fail with result: " + message.getMessageLocalId());
        }
        // Released on both branches, so the lock taken at the start does not outlive this thread.
        WakeLocker.release(TAG);
    }

    /**
     * Performs the network upload on RunnableThreadManager's send queue. It works on the same
     * WellMessage instance as the outer thread, which has already filled in the local id.
     */
    private static final class SendAudioMessagePriority extends RunnableBasePriority {
        private static final String TAG = SendAudioMessagePriority.class.getSimpleName();

        private final Context context;
        private final WellMessage message;

        private SendAudioMessagePriority(Context context, WellMessage message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            WakeLocker.acquire(context, TAG);
            // getData() of the result is used as the path of a temporary encrypted copy. getKeyHex
            // and getIvHex give the key and IV that travel with the request.
            AESFile aesFile = NativeUtils.aesEncryptFile(
                    message.getFilePath(),
                    message.getRecipient().getPublicKey()
            );
            if (aesFile.getResult() == AESFile.RESULT.OK) {

                Log.i(TAG, "TODO Send  audio message");

                // Server time passed to addAuthFileds. A null value skips the request entirely,
                // but the temporary file is still removed below.
                String microTime = WellHttpsClient.getInstance(context).getMicrotimeSSL();
                Log.i(TAG, "Microtime: " + microTime);
                if (microTime != null) {
                    try {
                        String requestUrl = "https://api.chatservice.example/messages/send/audio";
                        WellHttpsClientMultipart multipart = new WellHttpsClientMultipart(context, requestUrl, "UTF-8");

                        // Hash of the encrypted file, unlike the hash of the plain file stored
                        // before the insert.
                        multipart.addFormField(PARAM_FILE_SHA1, NativeUtils.fileSHA1(aesFile.getData()));
                        multipart.addFormField(PARAM_SENDER, String.valueOf(message.getSender().getGlobalId()));
                        multipart.addFormField(PARAM_RECIPIENT, String.valueOf(message.getRecipient().getGlobalId()));

                        multipart.addFormField(PARAM_KEY_HEX, aesFile.getKeyHex());
                        multipart.addFormField(PARAM_IV_HEX, aesFile.getIvHex());

                        // Auth fields are added after all message fields and before the file part.
                        multipart.addAuthFileds(context, microTime);

                        File audioFile = new File(aesFile.getData());
                        multipart.addFormField(PARAM_FILE, audioFile.getName());
                        multipart.addFilePart(PARAM_FILE, audioFile);

                        // finish sends the request and returns the response lines; only the first
                        // line is parsed as the JSON body.
                        List<String> responseJson = multipart.finish();
                        if (responseJson != null && responseJson.size() > 0) {
                            String json = responseJson.get(0);
                            Log.i(TAG, "JSON: " + json);
                            Gson gson = new Gson();
                            Type type = new TypeToken<Response<DataSendMessage>>() {
                            }.getType();
                            Response<DataSendMessage> messages = null;
                            boolean isResponseSuccess = false;
                            boolean isSignatureValid = false;
                            // A parse failure leaves messages null and both flags false, so the
                            // check below short-circuits before messages.getData() is reached.
                            try {
                                messages = gson.fromJson(json, type);
                                isResponseSuccess = messages.isSuccess();
                                isSignatureValid = messages.validateSignature(context, true);
                            } catch (Exception exc) {
                                Log.e(TAG, "Cannot parse json");
                                exc.printStackTrace();
                            }

                            // Only the first entry of the data list is used; its message id
                            // becomes the server id of the local row.
                            if (isResponseSuccess && isSignatureValid && messages.getData() != null) {
                                DataSendMessage dataSendMessage = messages.getData().get(0);
                                // Set messageServerId from server and change message status to "send"
                                WellMessageData wellMessageData = WellMessageData.getInstance(context);
                                wellMessageData.open();
                                wellMessageData.setMessageSend(
                                        message.getMessageLocalId(),
                                        dataSendMessage.getMessageId()
                                );
                                wellMessageData.close();
                                // Local broadcast on action "messageStatus" carrying the SEND
                                // status, the local id and the server id, so listeners can update
                                // the matching row.
                                Intent intent = new Intent("messageStatus");
                                intent.putExtra("deliveryStatus", WellMessage.DELIVERY_STATUS.SEND.getValue());
                                intent.putExtra("messageLocalId", message.getMessageLocalId());
                                intent.putExtra("messageGlobalId", dataSendMessage.getMessageId());

                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }

                    } catch (Exception e) {
                        // Any network or I/O failure ends here. The row keeps its unsent state,
                        // and the temporary file cleanup below still runs.
                        e.printStackTrace();
                    }
                }

                // Remove temp encrypted audio message file
                if (!aesFile.clean()) {
                    Log.e(TAG, "Cannot remove temporary encrypted file");
                }

            } else {
                // On encryption failure nothing is sent and there is no temporary file to clean. A
                // null error text is replaced with a fixed message.
                Log.e(TAG, aesFile.getError() == null ? "Encryption error with undefined reason" : aesFile.getError());
            }
            WakeLocker.release(TAG);
        }
    }
}
