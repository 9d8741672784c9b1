package com.velvitia.wellappmessenger.classes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.velvitia.wellcrypto.NativeUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: the owner's credentials and request signatures, storage paths, files, images
 * and text parsing.
 */
public class Helpers {
    private static final String TAG = Helpers.class.getSimpleName();

    public static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static long getUid(Context context) {
        PreferencesUtil preferences = new PreferencesUtil(context, "welldata");
        return preferences.getPreferenceLong("userid");
    }

    /**
     * Authenticates the user for one microtime: md5(sha3_256(authkey + microtime)).
     */
    public static String getHmac(Context context, String microtime) {
        PreferencesUtil preferences = new PreferencesUtil(context, "welldata");
        return NativeUtils.md5String(NativeUtils.sha3256String(preferences.getPreference("authkey") + microtime));
    }

    /**
     * Signs the request parameters the way the server signs its responses:
     * md5(sha3_256(data + authkey + microtime)).
     */
    public static String sign(Context context, String data, String microtime) {
        PreferencesUtil preferences = new PreferencesUtil(context, "welldata");
        return NativeUtils.md5String(NativeUtils.sha3256String(data + preferences.getPreference("authkey") + microtime));
    }

    /**
     * The whole text of the PEM file the native key generation writes into private storage.
     */
    public static String getPublicKey(Context context) throws IOException {
        File file = new File(getPrivateFileStoragePath(context), "public.pem");
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int count;
            while (offset < bytes.length && (count = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += count;
            }
        } finally {
            in.close();
        }
        return new String(bytes, "UTF-8");
    }

    public static String getPrivateFileStoragePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    // Ends with a separator, so callers append a file name directly.
    public static String getPublicFileStoragePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "WellApp");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOwnerGlobalPhone(Context context) {
        PreferencesUtil preferences = new PreferencesUtil(context, "welldata");
        return preferences.getPreference("global_phone");
    }

    /**
     * Builds the owner's User from the stored credentials and profile.
     */
    public static User loadUserLocalUserData(Context context) {
        PreferencesUtil profile = new PreferencesUtil(context, "wellprofile");
        User user = new User();
        user.setGlobalId(getUid(context));
        user.setGlobalPhone(getOwnerGlobalPhone(context));
        user.setPersonalName(profile.getPreference("username"));
        user.setStatus(profile.getPreference("userstatus"));
        try {
            user.setPublicKey(getPublicKey(context));
        } catch (IOException e) {
            Log.e(TAG, "Cannot read public key: " + e.toString());
        }
        return user;
    }

    /**
     * Asks the media store for the file path of a content Uri. When there is no row to read, the
     * path part of the Uri is used as the file path.
     */
    public static String getRealPathImageUri(Uri contentUri, Context context) {
        String res = null;
        String[] proj = { MediaStore.MediaColumns.DATA };
        try {
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(proj[0]);
                if (idx != -1) res = cursor.getString(idx);
            } else {
                res = contentUri.getPath();
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Get path from uri: " + e.toString());
        }
        return res;
    }

    public static class FileHelper {

        /**
         * Makes a new file in the public directory dir, creating the directory first. Returns null
         * when the directory cannot be created or the file cannot be made. File.createTempFile puts
         * random digits between the prefix and the extension.
         */
        public static File createTempFile(String dir, String fileName, String fileExt) {
            File storageDir = Environment.getExternalStoragePublicDirectory(dir);
            File outputFile = null;
            boolean isDirectoryAvailable = true;
            if (!storageDir.exists())
                isDirectoryAvailable = storageDir.mkdirs();

            if (isDirectoryAvailable) {
                try {
                    outputFile = File.createTempFile(fileName, fileExt, storageDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return outputFile;
        }

        // A null destination throws, so callers treat it as a failed copy.
        public static void copy(File src, File dst) throws IOException {
            if (dst == null)
                throw new IOException("No destination file");
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    public static class Image {

        /**
         * Decodes the file scaled down by a power of two so that it still covers reqWidth x
         * reqHeight. Returns null when the file cannot be decoded.
         */
        public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int inSampleSize = 1;
            while (options.outHeight / (inSampleSize * 2) >= reqHeight
                    && options.outWidth / (inSampleSize * 2) >= reqWidth) {
                inSampleSize *= 2;
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }
    }

    public static class Parser {

        /**
         * Returns the first match of regex in input, or "" when there is none.
         */
        public static String parseData(String input, String regex) {
            Matcher matcher = Pattern.compile(regex).matcher(input);
            return matcher.find() ? matcher.group() : "";
        }

        /**
         * The global phone: digits only, country code then national number, e.g. "+44 (0)7700
         * 900-123" gives "447700900123". A trunk prefix typed after the country code is dropped,
         * so the result equals Contact.getGlobalPhone() for the same number.
         */
        public static String cleanPhoneNumber(String phone) {
            String digits = phone.replaceAll("\\D", "");
            try {
                Phonenumber.PhoneNumber number = phoneNumberUtil.parse("+" + digits, null);
                return phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
            } catch (NumberParseException e) {
                return digits;
            }
        }
    }

    public static class Photo {

        // The owner's profile JPEG in private storage.
        public static String getProfileFotoPath(Context context) {
            return new File(getPrivateFileStoragePath(context), "profile.jpg").getAbsolutePath();
        }

        // The profile picture's crop: 1:1, scaled to 512x512, answered as JPEG bytes under "byte".
        public static Intent getProfileCropIntent(Context context, Uri picture) {
            Intent intent = new Intent(context, CropImage.class);
            intent.putExtra("image-path", getRealPathImageUri(picture, context));
            intent.putExtra("scale", true);

            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            intent.putExtra("outputX", 512);
            intent.putExtra("outputY", 512);
            intent.putExtra("return-data", true);
            intent.putExtra("byte", true);
            intent.putExtra("circleCrop", "true");
            return intent;
        }
    }
}
