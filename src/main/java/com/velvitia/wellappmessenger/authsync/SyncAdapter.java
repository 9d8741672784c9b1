/*
 * Runs the contacts sync for the first account of the app's account type and returns a result
 * code. It sets the account's in-sync flag, gathers device contacts, posts their deduplicated
 * phone numbers to the server and, when the reply is successful and its signature verifies,
 * rebuilds this account's raw contacts in one batch. The reply also updates the local user store,
 * deleting users it did not return, and refreshes the app's in-memory contact list and map. Once
 * the in-sync flag is set, a finally block clears it, so a failed run does not block later syncs.
 */
package com.velvitia.wellappmessenger.authsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.WellApp;
import com.velvitia.wellappmessenger.WellHttpsClient;
import com.velvitia.wellappmessenger.classes.ContactUtils;
import com.velvitia.wellappmessenger.classes.User;
import com.velvitia.wellappmessenger.classes.UserData;
import com.velvitia.wellappmessenger.gson.DataSync;
import com.velvitia.wellappmessenger.gson.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Define an Adapter and Syncing to WellApp
 * sync contacts only for user with WellApp account
 */
public final class SyncAdapter extends AbstractThreadedSyncAdapter {

    // -- Logging --
    private static final String TAG = SyncAdapter.class.getSimpleName();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Ignores the account, extras, provider and sync result it is given; it runs perfomeSync with
     * the adapter's context and only logs the outcome.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        int result = perfomeSync(getContext());

        // Only code 1 counts as success; 0 and every negative code are logged as failures.
        if(result > 0){
            Log.i(TAG, "Sync success");
        } else {
            Log.e(TAG, "Sync fail with reason code: " + result);
        }
    }

    /**
     * Perform sync contacts with account
     * sync contacts only WellApp account contacts
     *
     * @param context app context
     * @return success code or error code
     * VALUES:
     * 1 sync was successfully finished
     * <1 some error occurs
     * -1 response data is null
     * -2 no numbers to sync
     * -3 no accounts match account_type
     * -4 sync is already performing
     * -5 some error during sync
     * 0 request is failed or wrong signature or incorrect data
     */
    public static int perfomeSync(Context context){
        AccountManager accountManager = AccountManager.get(context);
        // Only the first account of this type is synced; any further accounts are ignored.
        Account[] accounts = accountManager.getAccountsByType("com.velvitia.wellappmessenger");
        // Stays 0 when the reply reports failure or its signature does not verify, because that
        // branch only logs.
        int resultCode = 0;
        boolean inSync = false;
        if (accounts.length > 0){
            Account account = accounts[0];
            // If another run already holds the flag, this returns -4 without changing the flag, so
            // that run keeps ownership of it.
            inSync = Authenticator.isAccountInSync(accountManager, account);
            if(inSync){
                resultCode = -4; // sync is already performing
            } else {
                Authenticator.setAccountInSync(accountManager, account, true);
                try {
                    List<Contact> contactList = ContactUtils.suggestContactsOptimized(context);

                    // An empty list takes the else branch, which still deletes the account's
                    // existing raw contacts and returns -2.
                    if(contactList.size() > 0){

                        // For contacts whose global phones are A, B and A, this sends "A,B".
                        String phoneList = buildRequestString(contactList);
                        HashMap<String, String> data = new HashMap<>();
                        data.put("phones", phoneList);
                        WellHttpsClient wellHttpsClient = WellHttpsClient.getInstance(context);
                        // A null result gives -1; any exception from the request, parsing or
                        // provider writes is caught below and gives -5.
                        String result = wellHttpsClient.BaseRequest("POST", "api.messenger.example/sync", data, true);

                        if(result != null){
                            Gson gson = new Gson();
                            Type type = new TypeToken<Response<DataSync>>(){}.getType();
                            Response<DataSync> response = gson.fromJson(result, type);

                            boolean resStatus = response.isSuccess();
                            boolean verified = response.validateSignature(context, true);

                            if(resStatus && verified){
                                // Operations are only queued here; nothing reaches the provider
                                // until execute is called.
                                BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());

                                // delete all exists raw contacts
                                ContactOperations contactOperations = ContactOperations.deleteAllExistingContacts(
                                        context, account, true, batchOperation);


                                // The delete of all this account's raw contacts is queued first,
                                // so the inserts that follow rebuild them in the same batch. If
                                // the data list is null or empty, the batch still runs and removes
                                // them all, and the result is still 1.
                                List<DataSync> dataSyncsList = response.getData();

                                if(dataSyncsList != null && dataSyncsList.size() > 0){
                                    User.UserMap<Long, String, User> userMap = new User.UserMap<>();
                                    List<Long> usersIds = new ArrayList<>();
                                    UserData userData = UserData.getInstance(context);
                                    userData.open();

                                    for(DataSync dataSync : dataSyncsList){
                                        // A user not stored yet is added and gets its local id
                                        // from addUser; a stored user whose hash differs is
                                        // updated and rebuilt from the reply; otherwise the stored
                                        // user is kept as is.
                                        User user = userData.getUserByGlobalId(dataSync.getUid());
                                        if(user == null){
                                            user = new User(dataSync);
                                            // add user to db and get localId
                                            user.setLocalId(userData.addUser(dataSync));
                                        } else if(!user.getHash().equals(dataSync.getHash())){
                                            userData.updateUser(user.getGlobalId(), dataSync);
                                            user = new User(dataSync);
                                        }
                                        // The map is keyed by both global id and phone; the lookup
                                        // further down passes a null id and uses the phone alone.
                                        userMap.put(user.getGlobalId(), user.getGlobalPhone(), user);
                                        usersIds.add(user.getGlobalId());
                                    }
                                    // remove users that were not returned by the server
                                    userData.deleteAllUserWhereIdsNotIn(usersIds);
                                    // The user store is closed before the contact loops, which do
                                    // not read it.
                                    userData.close();

                                    // add profile to contacts
                                    for(Contact contact : contactList){
                                        for(DataSync dataSync : dataSyncsList){
                                            // Every pairing of a contact with a reply entry that
                                            // has the same phone creates its own raw contact, so a
                                            // contact matched by two entries gets two; the loop
                                            // costs contacts times entries comparisons.
                                            if(contact.getGlobalPhone().equals(dataSync.getPhone())){
                                                // createNewContact queues the raw contact insert and
                                                // records its batch position, so the name, profile
                                                // and aggregation rows that follow can
                                                // back-reference that raw contact before it has an
                                                // id.
                                                contactOperations = ContactOperations.createNewContact(
                                                        context, account, true, batchOperation);
                                                contactOperations.addName(
                                                        contact.getDisplayName(),
                                                        contact.getGivenName(),
                                                        contact.getFamilyName(),
                                                        contact.getMiddleName())
                                                        .addProfileData(
                                                                dataSync.getUid(),
                                                                contact.getInternationalPhone(),
                                                                contact.getDisplayName())
                                                        .mergeWith(contact.getRawContactId());

                                                // update contact
                                                contact.setUser(userMap.get(null, contact.getGlobalPhone()));
                                                // Each matched contact is also given its user from
                                                // the map and marked as a WELL contact before the
                                                // list is handed on.
                                                contact.setType(Contact.TYPE.WELL);
                                            }
                                        }
                                    }
                                    // update contact map
                                    WellApp wellApp = WellApp.getInstance(context.getApplicationContext());
                                    // If no app instance is returned, the in-memory list and map
                                    // are simply not refreshed.
                                    if(wellApp != null){
                                        wellApp.updateContactListAndMap(contactList, userMap);
                                    }
                                }

                                batchOperation.execute();
                                resultCode = 1;
                                // The account is made visible only after the batch has executed
                                // without throwing.
                                Authenticator.setAccountVisible(context, accountManager, account);
                            } else {
                                Log.e(TAG, "Request return error or invalid data");
                            }
                        } else {
                            resultCode = -1; // json is null
                            Log.e(TAG, "No json data");
                        }
                    } else {
                        // no numbers to sync
                        // clear all well contacts and remove it if not sync with server
                        // it might exists and we must delete it before sync
                        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
                        // delete all exists raw contacts
                        ContactOperations.deleteAllExistingContacts(
                                context, account, true, batchOperation);
                        batchOperation.execute();
                        resultCode = -2;
                        Log.w(TAG, "No numbers to sync. All well raw contacts was removed");
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                    // Any exception, including one from execute, makes the whole run report -5.
                    resultCode = -5;
                } finally {
                    // Runs on every exit from the try, so the flag set above is always reset.
                    Authenticator.setAccountInSync(accountManager, account, false);
                }
            }
        } else {
            Log.e(TAG, "No accounts match wellaccount type");
            // Returns directly, since no account exists whose flag could need resetting.
            return -3; // no accounts match account_type
        }
        return resultCode;
    }


    /**
     * Create formatted string of contact device phones
     *
     * @param contactList list of parsed contacts
     * @return string - 'phone1,phone2...' with filtered duplicates
     */
    @NonNull
    protected static String buildRequestString(List<Contact> contactList) {
        // Duplicates are skipped by wrapping both sides in commas, so "12" is not mistaken for
        // part of "123": with phoneList "123", the test looks for ",12," in ",123,", finds
        // nothing, and "12" is appended. Each check scans the whole string, so cost grows with the
        // square of the contact count.
        String phoneList = "";
        for(Contact contact : contactList){
            if(TextUtils.isEmpty(phoneList)){
                phoneList += contact.getGlobalPhone();
            } else if(!("," + phoneList + ",").contains("," + contact.getGlobalPhone() + ",")){
                phoneList += "," + contact.getGlobalPhone();
            }
        }
        return phoneList;
    }
}
