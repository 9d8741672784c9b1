/*
 * Deletes a set of messages from the local store and then removes the files they point to. run
 * reads the rows before calling removeAllMessagesWithIdsIn, because the file and preview paths are
 * taken from those rows once they are gone from the store. Audio files are always deleted. Image
 * files and their previews are deleted only for incoming images, and only when withFiles is set.
 * Files of other message types are left alone.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

public class RemoveMessagesRunnable implements Runnable {
    private final List<Long> ids;
    private final Context context;
    /**
     * When false, image files stay on disk even though their messages are removed from the store.
     */
    private final boolean withFiles;
    private static final String TAG = RemoveMessagesRunnable.class.getSimpleName();

    public RemoveMessagesRunnable(Context context, List<Long> ids, boolean withFiles) {
        this.ids = ids;
        this.context = context;
        this.withFiles = withFiles;
    }

    @Override
    public void run() {
        WellMessageData wellMessageData = WellMessageData.getInstance(context);
        wellMessageData.open();
        List<WellMessage> messages = wellMessageData.getAllMessagesWhereIdsIn(ids);
        wellMessageData.removeAllMessagesWithIdsIn(ids);
        wellMessageData.close();
        for (WellMessage message : messages) {
            // Try to remove file
            WellMessage.MESSAGE_TYPE type = message.getMessageType();
            // If type audio - remove
            // If type photo - remove incoming files only when requested
            if (type == WellMessage.MESSAGE_TYPE.AUDIO || type == WellMessage.MESSAGE_TYPE.AUDIO_INCOMING) {
                deleteFile(message.getFilePath(), message.getMessageLocalId());
            } else if (type == WellMessage.MESSAGE_TYPE.IMAGE || type == WellMessage.MESSAGE_TYPE.IMAGE_INCOMING) {
                // An outgoing image keeps its files even when withFiles is set; an incoming one
                // loses both the full image and its preview.
                if (withFiles && message.isIncomingMessage()) {
                    deleteFile(message.getFilePath(), message.getMessageLocalId());
                    deleteFile(message.getImagePreviewPath(), message.getMessageLocalId());
                }

            }
        }
    }

    /**
     * Null or empty paths and files that no longer exist are skipped, and a failed delete is only
     * logged with the message id. After a successful delete the media system is told. From
     * ICE_CREAM_SANDWICH on, just that path is rescanned so the media index drops it. On older
     * releases ACTION_MEDIA_MOUNTED is broadcast for the whole external storage root instead.
     */
    protected void deleteFile(final String path, final long id) {
        if (!TextUtils.isEmpty(path)) {
            final File file = new File(path);
            if (file.exists()) {
                if (!file.delete()) {
                    Log.w(TAG, "Cannot delete message file(or preview) for message " + id);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    MediaScannerConnection.scanFile(context,
                            new String[]{file.getAbsolutePath()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });
                } else {
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory()))
                    );
                }
            }
        }
    }
}
