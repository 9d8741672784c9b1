/*
 * Application subclass holding process-wide static state: the init flag from preferences, the
 * local user, the contact list with its user map, and the socket connection. onCreate reads the
 * flag and, when it is set, loads the user, starts a background contact load and creates the
 * socket. afterInit builds the same state once first-time setup completes. contactsListLock guards
 * the contact list and the user map, which loadContacts and updateContactListAndMap replace and
 * the getters read.
 */
package com.velvitia.wellappmessenger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvitia.wellappmessenger.authsync.Contact;
import com.velvitia.wellappmessenger.classes.ContactUtils;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.classes.SocketConnection;
import com.velvitia.wellappmessenger.classes.User;
import com.velvitia.wellappmessenger.classes.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WellApp extends Application {

    private static final String TAG = WellApp.class.getSimpleName();
    private static boolean isInit;
    private static User myUser;
    public static Activity mCurrentActivity = null;
    private static final Object contactsListLock = new Object();
    private static List<Contact> contactsList = new ArrayList<>();
    private static User.UserMap<Long, String, User> userMap = new User.UserMap<>();
    private static SocketConnection socketConnection;


    /**
     * Returns the WellApp held by Holder, built with new on first access, and only when context is
     * itself a WellApp; any other context gets null.
     */
    public static WellApp getInstance(@NonNull Context context) {
        WellApp app = null;
        if (context instanceof WellApp) {
            if (Holder.wellApp == null) {
                Log.v(TAG, "Application instance null");
            } else {
                Log.v(TAG, "Application instance available in holder");
            }
            app = Holder.wellApp;
        }
        return app;
    }

    public boolean isAppInit() {
        return isInit;
    }

    /**
     * loadPreferences must run first because isInit decides whether the user, contacts and socket
     * are set up; GlobalCache.Init runs either way.
     */
    @Override
    public void onCreate() {
        Log.v(TAG, "App instance created");
        loadPreferences();
        if (isInit) {
            myUser = Helpers.loadUserLocalUserData(getApplicationContext());
            loadContacts();
            socketConnection = new SocketConnection(getApplicationContext());
        }
        GlobalCache.Init();
        super.onCreate();
    }

    protected void loadPreferences() {
        PreferencesUtil preferencesUtil = new PreferencesUtil(getApplicationContext(), "welldata");
        isInit = preferencesUtil.getPreferenceBoolean("is_init");
    }

    /**
     * Runs on a new thread that holds contactsListLock for the whole load, so the synchronized
     * getters wait until matching and sorting finish. Contacts whose global phone matches a stored
     * user get that user, the WELL type and an entry in userMap; the others stay as ContactUtils
     * returned them.
     */
    protected void loadContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (contactsListLock) {
                    contactsList = ContactUtils.suggestContactsOptimized(getApplicationContext());
                    if (contactsList.size() > 0) {
                        UserData userData = UserData.getInstance(getApplicationContext());
                        userData.open();
                        for (Contact contact : contactsList) {
                            User u = userData.getUserByGlobalPhone(contact.getGlobalPhone());
                            if (u != null) {
                                contact.setUser(u);
                                contact.setType(Contact.TYPE.WELL);
                                userMap.put(u.getGlobalId(), u.getGlobalPhone(), u);
                            }
                        }
                        userData.close();
                        Collections.sort(contactsList);
                    }
                }

            }
        }).start();
    }

    @NonNull
    public List<Contact> getContactList() {
        // Returns the shared list itself, not a copy; the lock covers only reading the field, so
        // callers iterate the list outside the lock.
        synchronized (contactsListLock) {
            return contactsList;
        }
    }

    @NonNull
    public List<Contact> getOnlyWellContacts() {
        List<Contact> wellContacts = new ArrayList<>();
        synchronized (contactsListLock) {
            for (Contact c : contactsList) {
                if (c.getType() == Contact.TYPE.WELL) {
                    wellContacts.add(c);
                }
            }
        }
        return wellContacts;
    }

    @NonNull
    public List<Contact> getAllContactsWithUserId(long uid) {
        List<Contact> wellContactsWithUid = new ArrayList<>();
        // Relies on every WELL contact having a user attached, as loadContacts arranges; a WELL
        // contact without one throws here.
        List<Contact> wellContacts = getOnlyWellContacts();
        for (Contact contact : wellContacts) {
            User user = contact.getUser();
            if (user.getGlobalId() == uid) wellContactsWithUid.add(contact);
        }
        return wellContactsWithUid;
    }

    /**
     * Replaces both references together under the lock and sorts the caller's list in place, so
     * the caller's list becomes the shared one.
     */
    public void updateContactListAndMap(@NonNull List<Contact> contactList, User.UserMap<Long, String, User> usMap) {
        synchronized (contactsListLock) {
            contactsList = contactList;
            userMap = usMap;
            Collections.sort(contactList);
        }
    }

    @Nullable
    public User getUserById(long uid) {
        synchronized (contactsListLock) {
            return userMap.get(uid, null);
        }
    }

    @Nullable
    public User getUserByGlobalPhone(String userPhone) {
        synchronized (contactsListLock) {
            return userMap.get(null, userPhone);
        }
    }

    /**
     * Brings up the same user and socket state that onCreate builds when the flag was already
     * stored, but does not load contacts.
     */
    public void afterInit(Context context) {
        isInit = true;
        myUser = Helpers.loadUserLocalUserData(context);
        socketConnection = new SocketConnection(context);
        socketConnection.schedule(false);
    }

    @Nullable
    public User getMyUserInstance() {
        return myUser;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void setCurrentActivity(Activity mCurrentActivity) {
        WellApp.mCurrentActivity = mCurrentActivity;
    }

    private static final class Holder {
        private static final WellApp wellApp = new WellApp();
    }

    /**
     * Does nothing until init. If no connection exists yet, one is created and scheduled with
     * false whatever now says.
     */
    public void scheduleSocketConnection(Context context, boolean now) {
        if (isInit) {
            if (socketConnection != null) {
                socketConnection.schedule(now);
            } else {
                socketConnection = new SocketConnection(context);
                socketConnection.schedule(false);
            }
        }

    }
}
