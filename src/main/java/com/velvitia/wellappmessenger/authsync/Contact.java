package com.velvitia.wellappmessenger.authsync;

import android.support.annotation.NonNull;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.User;

/**
 * One phone number of a device contact. A WELL contact also carries the messenger user with the
 * same global phone.
 */
public class Contact implements Comparable<Contact> {

    public enum TYPE {PHONE, WELL}

    private long contactId;
    private long rawContactId;
    private String displayName;
    private int phoneType;
    private String phoneLabel;
    private Phonenumber.PhoneNumber rawPhone;
    private TYPE type;
    private User user;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(long rawContactId) {
        this.rawContactId = rawContactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    // Only the display name is read from the device, so the name parts stay empty.
    public String getGivenName() {
        return "";
    }

    public String getFamilyName() {
        return "";
    }

    public String getMiddleName() {
        return "";
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public void setPhoneLabel(String phoneLabel) {
        this.phoneLabel = phoneLabel;
    }

    public void setRawPhone(Phonenumber.PhoneNumber rawPhone) {
        this.rawPhone = rawPhone;
    }

    /**
     * The app-wide phone key: E.164 without the "+", e.g. "447700900123". Null without a number.
     */
    public String getGlobalPhone() {
        if (rawPhone == null)
            return null;
        return Helpers.phoneNumberUtil.format(rawPhone, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
    }

    // For display, e.g. "+44 7700 900123".
    public String getInternationalPhone() {
        if (rawPhone == null)
            return null;
        return Helpers.phoneNumberUtil.format(rawPhone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Alphabetical by display name, ignoring case. A missing name sorts as empty.
     */
    @Override
    public int compareTo(@NonNull Contact another) {
        String name = displayName != null ? displayName : "";
        String anotherName = another.displayName != null ? another.displayName : "";
        return name.compareToIgnoreCase(anotherName);
    }
}
