package com.velvitia.wellappmessenger.classes;

import android.content.Context;

import com.velvitia.wellappmessenger.WellApp;

/**
 * Tells which application is in front, as far as this app can know it: its own package while one
 * of its screens is resumed, otherwise nothing.
 */
public class CurrentApplicationPackageRetriever {

    private final Context context;

    public CurrentApplicationPackageRetriever(Context context) {
        this.context = context;
    }

    /**
     * Never null. WellApp.getCurrentActivity is set only between onResume and onPause of a
     * WellAppCompatActivity.
     */
    public String[] get() {
        if (WellApp.getCurrentActivity() != null) {
            return new String[]{context.getPackageName()};
        }
        return new String[0];
    }
}
