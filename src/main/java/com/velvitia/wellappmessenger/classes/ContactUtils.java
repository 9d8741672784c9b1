/*
 * Reads every phone number from the device address book and turns each row into a Contact, keeping
 * only numbers the phone number library accepts as valid and as mobile (or fixed line or mobile).
 * A number is parsed against the region code stored under "prefer_iso" in the "welldata"
 * preferences, which decides how numbers written without a country code are read.
 * getNormalizedContacts builds on that list: it loads every stored User, marks each contact whose
 * global phone matches a user as a WELL contact linked to that user, and sorts the result by the
 * Contact's natural order.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.velvitia.wellappmessenger.authsync.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContactUtils {
    private static final String TAG = ContactUtils.class.getSimpleName();

    /**
     *
     * @return All Contacts in the phone (stored in a List) without logical 'blocks' such as normalized, block, well, phone, etc.
     */
    @NonNull
    public static List<Contact> suggestContactsOptimized(final Context context) {
        List<Contact> result = new ArrayList<>();

        PreferencesUtil preferencesUtil = new PreferencesUtil(context, "welldata");
        // Used as the default region for parsing, so a local number such as one with no leading
        // plus sign is read as belonging to this region; a number that already carries a country
        // code keeps its own.
        String sppISO = preferencesUtil.getPreference("prefer_iso");

        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        };

        Cursor cursor = context.getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);

        // Maps a contact id to the global phone last stored for it, used below to drop repeated
        // numbers on the same contact.
        Map<Long, String> tmp = new HashMap<>();

        if (cursor != null) {
            //Moving the cursor to the first item
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String numberOriginal;
                    boolean isValid;
                    Phonenumber.PhoneNumber phoneNumber;

                    numberOriginal = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumber = null;

                    try {
                        // A number the library cannot parse leaves phoneNumber null, so that row
                        // is logged and skipped rather than ending the loop.
                        phoneNumber = Helpers.phoneNumberUtil.parseAndKeepRawInput(numberOriginal, sppISO);
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot parse number: " + numberOriginal);
                        e.printStackTrace();
                    }

                    if (phoneNumber != null) {
                        isValid = Helpers.phoneNumberUtil.isValidNumber(phoneNumber);
                        if (isValid) {
                            // The phone number is valid, we proceed to get its type
                            PhoneNumberUtil.PhoneNumberType phoneType = Helpers.phoneNumberUtil.getNumberType(phoneNumber);
                            // Numbers that are valid but of another type, such as fixed line only,
                            // are logged and left out.
                            if (phoneType == PhoneNumberUtil.PhoneNumberType.MOBILE || phoneType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                                //It is valid mobile format
                                Contact contact = new Contact();
                                contact.setRawPhone(phoneNumber);
                                contact.setType(Contact.TYPE.PHONE);

                                //Most of the time, we will want this one
                                contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

                                //HomeMobileWork{1,2,3}
                                contact.setPhoneType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                                //Custom label of the phone
                                contact.setPhoneLabel(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));

                                //Please take notice that there is a different between RAW_CONTACT_ID and CONTACT_ID
                                contact.setRawContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
                                contact.setContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));

                                //Here begin to verify if there is duplicate contacts
                                boolean isDuplicate = false;
                                // A row counts as a duplicate only when its contact id is already
                                // in the map and the stored phone equals its global phone. Only
                                // the phone most recently stored for that id is compared: rows
                                // with phones A, B, A on contact 7 are all kept, because the map
                                // holds B when the second A arrives.
                                if (tmp.containsKey(contact.getContactId()) && tmp.get(contact.getContactId()).equals(contact.getGlobalPhone())) {
                                    isDuplicate = true;
                                } else {
                                    tmp.put(contact.getContactId(), contact.getGlobalPhone());
                                }

                                if (!isDuplicate) {
                                    result.add(contact);
                                }

                            } else {
                                Log.e(TAG, numberOriginal + " has unsupported phone type");
                            }
                        } else {
                            Log.e(TAG, numberOriginal + " is invalid phone number");
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        return result;
    }



    @NonNull
    public static List<Contact> getNormalizedContacts(Context context){
        List<Contact> allContacts = suggestContactsOptimized(context);

        // The user store is opened only for the single getAllUsers call, so it is not held open
        // during the matching loop.
        UserData userData = UserData.getInstance(context);
        userData.open();
        List<User> allUsers = userData.getAllUsers();
        userData.close();

        // Compares every contact with every user, so the work grows with contacts times users; if
        // two users share a global phone, the later one in the list is the user set on the
        // contact.
        for(Contact contact : allContacts){
            for(User user : allUsers){
                if(contact.getGlobalPhone().equals(user.getGlobalPhone())){
                    contact.setType(Contact.TYPE.WELL);
                    contact.setUser(user);
                }
            }
        }


        // Sorting relies on Contact being Comparable; the order is whatever its compareTo defines.
        Collections.sort(allContacts);

        return allContacts;
    }
}
