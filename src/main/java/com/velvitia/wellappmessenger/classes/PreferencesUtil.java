/*
 * Typed wrapper over one named, app-private SharedPreferences file. Each write opens the file,
 * puts one value and commits synchronously, returning whether the commit succeeded. Each read
 * returns a fixed default when the key is absent: null, false, 0 or 0L. The public constants are
 * key names for callers, and the class never uses them itself.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    public final static String IMAGE = "image";
    public final static String PRIVATE_KEY = "pkey";
    public final static String OPEN_KEY = "okey";
    public final static String AUTH_KEY = "authkey";
    public final static String IS_INIT = "is_init";
    public final static String IS_AUTH = "is_auth";
    public final static String IS_REGISTERED = "is_registered";
    public final static String IS_PROFILE = "is_profile";
    public final static String UNAME = "username";
    public final static String USTATUS = "userstatus";
    public final static String WELLPROFILE = "wellprofile";
    public final static String WELLDATA = "welldata";
    public final static String LINKPREVIEW = "linkpreview";
    public final static String LINKPREVIEW_TWITTER_TOKEN = "linkpreview_twitter_token";
    public final static String GLOBAL_PHONE = "global_phone";
    public final static String GLOBAL_EMAIL = "global_email";
    public final static String GLOBAL_NICKNAME = "global_nickname";
    public final static String PREFER_ISO_CODE = "prefer_iso";
    public final static String USER_ID = "userid";


    private final Context cntx;
    /**
     * Always MODE_PRIVATE, so only this app can read the file.
     */
    private final int mode;
    /**
     * Name of the preferences file. Instances built with the same name read and write the same
     * stored values.
     */
    private final String file;

    public PreferencesUtil(Context context, String file) {
        this.cntx = context;
        this.mode = Context.MODE_PRIVATE;
        this.file = file;
    }


        /**
         * commit() writes to storage before returning, so this blocks the calling thread. It
         * returns false if the write failed.
         */
        public boolean writePreference(final String KEY, final String VALUE)
    {
        SharedPreferences p = cntx.getSharedPreferences(file, mode);
        SharedPreferences.Editor e = p.edit();
        return e.putString(KEY, VALUE).commit();
    }
    /**
     * Returns null for a missing key. A key stored with another type makes getString throw
     * ClassCastException.
     */
    public String getPreference(final String KEY)
    {
        SharedPreferences p = cntx.getSharedPreferences(file, mode);
        return p.getString(KEY, null);
    }

    /**
     * VALUE must not be null, because it is unboxed for putBoolean.
     */
    public boolean writePreferenceBoolean(final String KEY, final Boolean VALUE)
    {
        SharedPreferences p = cntx.getSharedPreferences(file, mode);
        SharedPreferences.Editor e = p.edit();
        return e.putBoolean(KEY, VALUE).commit();
    }
    /**
     * A missing key reads as false, the same as a stored false.
     */
    public boolean getPreferenceBoolean(final String KEY)
    {
        SharedPreferences p = cntx.getSharedPreferences(file, mode);
        return p.getBoolean(KEY, false);
    }

    public boolean writePreferenceInt(final String KEY, final int VALUE)
    {
        SharedPreferences p = cntx.getSharedPreferences(file, mode);
        SharedPreferences.Editor e = p.edit();
        return e.putInt(KEY, VALUE).commit();
    }
    /**
     * A missing key reads as 0, the same as a stored 0.
     */
    public int getPreferenceInt(final String KEY)
    {
        SharedPreferences p = cntx.getSharedPreferences(file, mode);
        return p.getInt(KEY, 0);
    }

    public boolean writePreferenceLong(final String KEY, final long VALUE)
    {
        SharedPreferences p = cntx.getSharedPreferences(file, mode);
        SharedPreferences.Editor e = p.edit();
        return e.putLong(KEY, VALUE).commit();
    }
    /**
     * A missing key reads as 0L, the same as a stored 0.
     */
    public long getPreferenceLong(final String KEY)
    {
        SharedPreferences p = cntx.getSharedPreferences(file, mode);
        return p.getLong(KEY, 0L);
    }
}
