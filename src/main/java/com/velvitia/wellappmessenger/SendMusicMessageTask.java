/*
 * Stores a music message locally in the same way as the audio task, then queues
 * SendMusicMessagePriority on RunnableThreadManager once a positive local id exists. That worker
 * encrypts the file with the recipient's public key, requests the server microtime and logs it,
 * and then removes the temporary encrypted copy. The message row's status is not changed by this
 * file. A wake lock named by each class's TAG is held around both run methods.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellcrypto.AESFile;
import com.velvitia.wellcrypto.NativeUtils;

public class SendMusicMessageTask extends Thread {
    private static final String TAG = SendMusicMessageTask.class.getSimpleName();

    private static final String PARAM_FILE_SHA1 = "filesha1";
    private static final String PARAM_SENDER = "sender";
    private static final String PARAM_RECIPIENT = "recipient";
    private static final String PARAM_KEY_HEX = "key_hex";
    private static final String PARAM_IV_HEX = "iv_hex";
    private static final String PARAM_FILE = "file";

    private final Context context;
    private final WellMessage message;

    public SendMusicMessageTask(Context context, WellMessage message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        WakeLocker.acquire(context, TAG);
        // With no positive id, the plain file is hashed and inserted; an existing id skips
        // straight to queueing.
        if (message.getMessageLocalId() <= 0) {
            message.setFileSHA1(NativeUtils.fileSHA1(message.getFilePath())); // Set sha1 of unencrypted file

            WellMessageData wellMessageData = WellMessageData.getInstance(context);
            wellMessageData.open();
            // addMessage returns the new row id. Zero or below leads to the error log instead of
            // queueing.
            message.setMessageLocalId(wellMessageData.addMessage(message, true));
            wellMessageData.close();
        }

        if (message.getMessageLocalId() > 0) {
            RunnableThreadManager.getInstance().startSendMessage(new SendMusicMessagePriority(context, message));
        } else {
            Log.e(TAG, "Save message fail with result: " + message.getMessageLocalId());
        }
        WakeLocker.release(TAG);
    }

    private static final class SendMusicMessagePriority extends RunnableBasePriority {
        private static final String TAG = SendMusicMessagePriority.class.getSimpleName();

        private final Context context;
        private final WellMessage message;

        private SendMusicMessagePriority(Context context, WellMessage message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            WakeLocker.acquire(context, TAG);
            // The encrypted copy is temporary and is removed below once the time request returns.
            AESFile aesFile = NativeUtils.aesEncryptFile(
                    message.getFilePath(),
                    message.getRecipient().getPublicKey()
            );
            if (aesFile.getResult() == AESFile.RESULT.OK) {

                Log.i(TAG, "TODO Send  audio message");

                String microTime = WellHttpsClient.getInstance(context).getMicrotimeSSL();
                Log.i(TAG, "Microtime: " + microTime);
                // Removal happens right after the time request, whatever that request returned.
                if (!aesFile.clean()) {
                    Log.e(TAG, "Cannot remove temporary encrypted file");
                }

            } else {
                // A null error text is replaced with a fixed message.
                Log.e(TAG, aesFile.getError() == null ? "Encryption error with undefined reason" : aesFile.getError());
            }
            WakeLocker.release(TAG);
        }
    }
}
