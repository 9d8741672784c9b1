/*
 * Account authenticator for the app's account type. Only addAccount does anything: it hands back
 * an intent that opens MainActivity, and every other callback returns null. The static helpers
 * keep an in-sync flag in the account's user data and make the account's contacts visible and
 * synced automatically.
 */
package com.velvitia.wellappmessenger.authsync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.velvitia.wellappmessenger.MainActivity;

/**
 * Authenticator of the app's account. The account is only added by registration
 * (addAccountExplicitly), so "add account" opens the app and the other calls are not supported.
 * Also keeps the account's in-sync flag and its contacts visibility.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Stored as "1" or "0"; a missing value reads as not in sync.
     */
    private static final String IN_SYNC = "in_sync";

    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Registration creates the account, so the app's own setup is shown
        Intent intent = new Intent(context, MainActivity.class);
        // Passed on so that the opened activity can report its result back to AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // A bundle with KEY_INTENT tells AccountManager to start this activity instead of taking
        // the account from this bundle.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    public static boolean isAccountInSync(AccountManager accountManager, Account account) {
        // Comparing the constant with the value turns a null from getUserData into false.
        return "1".equals(accountManager.getUserData(account, IN_SYNC));
    }

    public static void setAccountInSync(AccountManager accountManager, Account account, boolean inSync) {
        accountManager.setUserData(account, IN_SYNC, inSync ? "1" : "0");
    }

    /**
     * Shows the account's raw contacts in the contacts app and lets the system sync them.
     */
    public static void setAccountVisible(Context context, AccountManager accountManager, Account account) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
        // Without a Settings row that has UNGROUPED_VISIBLE set, contacts outside any group stay
        // hidden in the contacts app.
        context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);

        // Syncable 1 and automatic sync let the system run the contacts sync for this account
        // without the user turning it on.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
    }
}
