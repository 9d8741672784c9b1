/*
 * Shared string keys and request codes: an action name, the extra keys that carry the picked
 * country's name and code, and request codes for activity results.
 */
package com.velvitia.wellappmessenger.actions;

/**
 * Class hold the action names
 * which the application will responds
 */
public class Actions {
    public final static String ACTION_GETCOUNTRIES="custom.ACTION_GETCOUNTRIES";
    public final static String COUNTRY_NAME="country_name";
    public final static String COUNTRY_CODE="country_code";
    @SuppressWarnings("unused")
    public final static String ACTION_SYNCEND="custom.SYNCEND";
    public final static int REQUEST_GETCOUNTRIES=20;
    public final static int REQUEST_TAKEPICTURE=23;
    public final static int REQUEST_CROPPICTURE=25;
    public final static int REQUEST_EDITPROFILE=27;
}
