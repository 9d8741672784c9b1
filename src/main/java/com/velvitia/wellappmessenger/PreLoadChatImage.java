/*
 * Decides how a chat image message gets its bitmap and, when needed, hands the work to a
 * background task whose result returns to the view through the view's Handler.
 * PreLoadChatImage.run chooses between a cached bitmap, decoding a stored file, or downloading,
 * verifying and decrypting the image from the server; LoadChatImageRunnable does the last two and
 * is started through RunnableThreadManager. The static loadingNow map, guarded by lock, holds each
 * running load under its message global id so that callers skip a second load of the same message.
 * Each finished load sends one Message whose Bundle carries a type tag, cache key, view key, image
 * kind and saved file path.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;
import com.velvitia.wellappmessenger.customviews.CustomViewImageMessage;
import com.velvitia.wellcrypto.NativeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PreLoadChatImage implements Runnable{
    private static final String TAG = PreLoadChatImage.class.getSimpleName();

    /**
     * Keys of the Bundle that LoadChatImageRunnable sends to the view's Handler; TYPE is always
     * set to TYPE_CHAT_IMAGE.
     */
    public static final String TYPE = "type";
    public static final String TYPE_CHAT_IMAGE = "type_chat_image";
    public static final String BITMAP_KEY = "bitmap_key";
    /**
     * Carries the message local id, which is what LoadChatImageRunnable receives as its key.
     */
    public static final String VIEW_STORAGE_KEY = "view_position";
    public static final String IMAGE_TYPE = "image_type";

    public static final String FILE_PATH = "file_path";

    /**
     * Values sent under IMAGE_TYPE: LOST when no bitmap was decoded, PREVIEW or FULL for which
     * image now sits in GlobalCache under BITMAP_KEY.
     */
    public static final int IMAGE_TYPE_LOST = 0;
    public static final int IMAGE_TYPE_PREVIEW = 1;
    public static final int IMAGE_TYPE_FULL = 2;


    /**
     * A plain HashMap shared by the caller's thread and background tasks, so every read and write
     * goes through lock; an entry exists from the start of a task's run until its result has been
     * sent.
     */
    private static final Map<Long, LoadChatImageRunnable> loadingNow = new HashMap<>();
    private static final Object lock = new Object();

    private final CustomViewImageMessage customViewImageMessage;
    private final WellMessage message;
    private final int position;
    /**
     * When true, an incoming message ignores its stored files and the request goes to the server
     * instead.
     */
    private final boolean isUserCall;

    public PreLoadChatImage(CustomViewImageMessage customViewImageMessage, WellMessage message, int position, boolean isUserCall) {
        this.customViewImageMessage = customViewImageMessage;
        this.message = message;
        this.position = position;
        this.isUserCall = isUserCall;
    }

    /**
     * Branch order matters: for an incoming message with isUserCall false, a stored full file wins
     * over a stored preview. For example, if filePath is empty, the preview path is set and
     * isUserCall is true, the third branch downloads the full image; with isUserCall true and
     * filePath set, the else branch is taken.
     */
    @Override
    public void run() {
        if (message.isIncomingMessage()) {
            if (!TextUtils.isEmpty(message.getFilePath()) && !isUserCall) {
                //start preload from file system
                startPreloadFromFileSystem(false);
            } else if (!TextUtils.isEmpty(message.getImagePreviewPath()) && !isUserCall) {
                startPreloadFromFileSystem(true);
            } else if (TextUtils.isEmpty(message.getFilePath()) && !TextUtils.isEmpty(message.getImagePreviewPath()) && isUserCall) {
                //local preview exists, download the full image
                boolean isLoading ;
                synchronized (lock) {
                    isLoading = loadingNow.containsKey(message.getMessageGlobalId());
                }
                if (!isLoading) {
                    customViewImageMessage.setImageLoading(false);
                    RunnableThreadManager.getInstance().startLoadChatImage(new LoadChatImageRunnable(customViewImageMessage.getContext(), customViewImageMessage.getHandler(), message, message.getMessageLocalId(), false, false));
                }
            } else {
                //start download
                customViewImageMessage.setImageLoading(true);
                // Reached for an incoming message with isUserCall false and neither file stored,
                // or with isUserCall true unless only the preview is stored; either way the task
                // downloads the preview (isPreview true, isLocalLoad false).
                boolean isLoading;
                synchronized (lock) {
                    isLoading = loadingNow.containsKey(message.getMessageGlobalId());
                }
                if (!isLoading) {
                    RunnableThreadManager.getInstance().startLoadChatImage(new LoadChatImageRunnable(customViewImageMessage.getContext(), customViewImageMessage.getHandler(), message, message.getMessageLocalId(), true, false));
                }
            }
        } else {
            //outgoing message
            if (!TextUtils.isEmpty(message.getFilePath())) {
                //start preload from file system
                startPreloadFromFileSystem(false);
            }
        }
    }



    /**
     * Serves the bitmap from GlobalCache when possible, keyed by the preview or full file SHA1;
     * otherwise it starts a local decode of the matching stored path.
     */
    protected void startPreloadFromFileSystem(boolean isPreview) {
        String sha1;
        if (isPreview) {
            sha1 = message.getImagePreviewSHA1();
        } else {
            sha1 = message.getFileSHA1();
        }

        Log.v(TAG, "Try get bitmap from cache");
        Bitmap bitmap = GlobalCache.getBitmapFromMemCache(sha1);
        if (bitmap == null) {
            Log.v(TAG, "Bitmap not found - load from file system");
            String filePath = (isPreview ? message.getImagePreviewPath() : message.getFilePath());
            // With no stored path nothing happens: the loading state is left unchanged and no task
            // starts.
            if (!TextUtils.isEmpty(filePath)) {
                customViewImageMessage.setImageLoading(true);
                boolean isLoading;
                synchronized (lock) {
                    isLoading = loadingNow.containsKey(message.getMessageGlobalId());
                }
                if (!isLoading) {
                    RunnableThreadManager.getInstance().startLoadChatImage(new LoadChatImageRunnable(customViewImageMessage.getContext(), customViewImageMessage.getHandler(), message, message.getMessageLocalId(), isPreview, true));
                }
            }
        } else {
            Log.v(TAG, "Bitmap found - just set");
            // A cached preview is shown at once; if a download for this message is still running,
            // the loading state is turned off here.
            if (isPreview) {
                customViewImageMessage.setImagePreview(bitmap);
                boolean isLoading;
                synchronized (lock) {
                    isLoading = loadingNow.containsKey(message.getMessageGlobalId());
                }
                if (isLoading) {
                    customViewImageMessage.setImageLoading(false);
                }
            } else {
                customViewImageMessage.setImage(bitmap);
            }
        }
    }


    /**
     * Background task that produces one bitmap, either by decoding a stored file (isLocalLoad) or
     * by downloading and decrypting it. It caches the bitmap and always reports back through the
     * handler.
     */
    private static class LoadChatImageRunnable implements Runnable {
        private static final String TAG = LoadChatImageRunnable.class.getSimpleName();

        private final Context context;
        /**
         * Message local id, sent back under VIEW_STORAGE_KEY; inside run it is shadowed by a local
         * String key and read as this.key.
         */
        private final long key;
        private final WellMessage message;
        private final boolean isPreview;
        private final boolean isLocalLoad;
        private Handler handler;

        public LoadChatImageRunnable(Context context, Handler handler, WellMessage message, long key, boolean isPreview, boolean isLocalLoad) {
            this.context = context;
            this.handler = handler;
            this.message = message;
            this.key = key;
            this.isPreview = isPreview;
            this.isLocalLoad = isLocalLoad;
        }

        @Override
        public void run() {
            // Registering here, not at creation, means a check made before this line does not yet
            // see the task.
            synchronized (lock) {
                loadingNow.put(message.getMessageGlobalId(), this);
            }
            String key = null;
            int imageType = IMAGE_TYPE_LOST;
            String filePath = "";
            if (isLocalLoad) {
                Bitmap bitmap;
                if (isPreview) {
                    // Both preview and full images are decoded with the same 90 by 90 arguments.
                    bitmap = Helpers.Image.decodeBitmapFromFile(message.getImagePreviewPath(), 90, 90);
                    if (bitmap != null) {
                        key = message.getImagePreviewSHA1();
                        GlobalCache.addBitmapToMemoryCache(key, bitmap);
                        imageType = IMAGE_TYPE_PREVIEW;
                    }
                } else {
                    bitmap = Helpers.Image.decodeBitmapFromFile(message.getFilePath(), 90, 90);
                    if (bitmap != null) {
                        key = message.getFileSHA1();
                        GlobalCache.addBitmapToMemoryCache(key, bitmap);
                        imageType = IMAGE_TYPE_FULL;
                        //the full image replaces the cached preview
                        Bitmap bitmapToRemove = GlobalCache.removeBitmapFromMemCache(message.getImagePreviewSHA1());
                        if(bitmapToRemove != null) {
                            // The preview bitmap is taken out of the cache before it is recycled,
                            // so the cache no longer hands it out.
                            bitmapToRemove.recycle();
                        }
                    }
                }
            } else {
                if (isPreview) {
                    // Server path: the downloaded file is checked against the preview SHA1 and
                    // decrypted with the preview key and IV before decoding.
                    String filePathPreview = loadImageFileAndDecrypt(message.getMessageGlobalId(), true, message.getImagePreviewSHA1(), message.getPreviewKeyHex(), message.getPreviewIvHex());
                    if (!TextUtils.isEmpty(filePathPreview)) {
                        Bitmap bitmap = Helpers.Image.decodeBitmapFromFile(filePathPreview, 90, 90);
                        if (bitmap != null) {
                            key = message.getImagePreviewSHA1();
                            GlobalCache.addBitmapToMemoryCache(key, bitmap);
                            imageType = IMAGE_TYPE_PREVIEW;
                            filePath = filePathPreview;
                            // Records the new file path for this message global id and type; open
                            // and close bracket that single update. The full image branch below
                            // does the same with setMessageFilePath.
                            WellMessageData wellMessageData = WellMessageData.getInstance(context);
                            wellMessageData.open();
                            wellMessageData.setMessagePreviewPath(message.getMessageGlobalId(), message.getMessageType().getValue(), filePathPreview);
                            wellMessageData.close();
                        }
                    }
                } else {
                    String filePathFull = loadImageFileAndDecrypt(message.getMessageGlobalId(), false, message.getFileSHA1(), message.getFileKeyHex(), message.getFileIvHex());
                    if (!TextUtils.isEmpty(filePathFull)) {
                        Bitmap bitmap = Helpers.Image.decodeBitmapFromFile(filePathFull, 90, 90);
                        if (bitmap != null) {
                            key = message.getFileSHA1();
                            GlobalCache.addBitmapToMemoryCache(key, bitmap);
                            imageType = IMAGE_TYPE_FULL;
                            filePath = filePathFull;
                            WellMessageData wellMessageData = WellMessageData.getInstance(context);
                            wellMessageData.open();
                            wellMessageData.setMessageFilePath(message.getMessageGlobalId(), message.getMessageType().getValue(), filePathFull);
                            wellMessageData.close();
                        }
                    }
                }
            }


            // The message is sent even when every step failed, then with an empty BITMAP_KEY and
            // IMAGE_TYPE_LOST. FILE_PATH stays empty for local loads, since only the server
            // branches set it.
            Bundle bundle = new Bundle();
            bundle.putString(TYPE, TYPE_CHAT_IMAGE);
            bundle.putString(BITMAP_KEY, key == null ? "" : key);
            bundle.putLong(VIEW_STORAGE_KEY, this.key);
            bundle.putInt(IMAGE_TYPE, imageType);
            bundle.putString(FILE_PATH, filePath);
            Message msg = new Message();
            msg.setData(bundle);
            // Sending and removing under the same lock means that any check which no longer finds
            // the entry runs after the result is already queued.
            synchronized (lock) {
                handler.sendMessage(msg);
                loadingNow.remove(message.getMessageGlobalId());
            }
        }

        /**
         * Downloads one encrypted image to a temp file, checks its SHA1, decrypts it and copies it
         * into a new JPEG file; it returns that file's absolute path, or null on any failure.
         */
        @Nullable
        protected String loadImageFileAndDecrypt(long messageId, boolean isPreview, String sha1, String keyHex, String ivHex) {
            String result = null;
            HashMap<String, String> headers = new HashMap<>();
            WellHttpsClient wellHttpsClient = WellHttpsClient.getInstance(context);
            // Request path is the message id plus "/preview" or "/file", sent with no extra
            // headers.
            String tempFilePath = wellHttpsClient.LoadFileToTemp("GET", "api.messenger.example/messages/get/image/" + messageId + (isPreview ? "/preview" : "/file"), headers, true);
            if (!TextUtils.isEmpty(tempFilePath)) {
                //check SHA1
                File tempFile = new File(tempFilePath);
                if (tempFile.exists()) {
                    String fileSHA1 = NativeUtils.fileSHA1(tempFilePath);
                    // On a SHA1 mismatch nothing is decrypted and the result stays null.
                    if (sha1.equals(fileSHA1)) {
                        Log.i(TAG, "SHA1 SUCCESS");

                        // The key and IV hex strings are passed on as given; the decrypted output
                        // goes to the app's private file storage.
                        String decryptedPath = NativeUtils.aesDecryptFile(tempFile.getAbsolutePath(),
                                keyHex,
                                ivHex,
                                Helpers.getPrivateFileStoragePath(context));
                        if (!TextUtils.isEmpty(decryptedPath)) {
                            File source = new File(decryptedPath);

                            String imageFileName;
                            File destination;
                            // Name is the prefix, the current time formatted as yyyyMMdd_HHmmss,
                            // then an underscore, with suffix .JPEG.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                            imageFileName = (isPreview ? "IMAGE_PREVIEW_" : "IMAGE_") + timeStamp + "_";
                            destination = Helpers.FileHelper.createTempFile("WellApp/WellAppImages", imageFileName, ".JPEG");
                            boolean isFileCopy = false;
                            try {
                                Helpers.FileHelper.copy(source, destination);
                                // The decrypted copy in private storage is deleted only after the
                                // copy succeeds; a failed delete is only logged.
                                if (!source.delete()) {
                                    Log.e(TAG, "Cannot delete temp decrypted file");
                                } else {
                                    Log.i(TAG, "Delete temp decrypted file success");
                                }
                                isFileCopy = true;
                            } catch (Exception e) {
                                Log.e(TAG, "Cannot copy file: " + e.toString());
                            }

                            // A path is returned only when the copy finished without an exception.
                            if (destination != null && isFileCopy) {
                                result = destination.getAbsolutePath();
                                if (!isPreview) {
                                    //make the full image visible to the media scanner
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri contentUri = Uri.fromFile(destination);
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
                    // The downloaded temp file is deleted whether or not the SHA1 matched.
                    if (tempFile.delete()) {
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
}
