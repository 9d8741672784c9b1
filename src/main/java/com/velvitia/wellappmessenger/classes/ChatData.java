/*
 * Keeps a single shared instance of this class that hands out chat data backed by the app's SQLite
 * helper. Callers bracket database work with open() and close(), which keep a usage count so that
 * only the first open gets a writable database and only the last close closes the helper.
 * getAllChatsOptimized builds the chat list: it walks the phone's app contacts, asks
 * WellMessageData for the last message with each one, and wraps every contact that has both a last
 * message and a known User into a WellChat.
 */
package com.velvitia.wellappmessenger.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velvitia.wellappmessenger.WellApp;
import com.velvitia.wellappmessenger.authsync.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ChatData{
    private static final String TAG = "ChatData";

    /**
     * Created lazily by getInstance; the Context passed on that first call is the one kept for the
     * life of the process, and later Context arguments are ignored.
     */
    private static ChatData instance;
    private static WellAppSQLiteHelper helper;
    private SQLiteDatabase database;
    /**
     * Number of open() calls not yet matched by close(); the database is opened when it goes 0 to
     * 1 and the helper closed when it goes 1 to 0.
     */
    private int openCounter;
    private Context context;

    /**
     * Synchronized so two threads that call this at the same time cannot each build their own
     * instance.
     */
    public static synchronized ChatData getInstance(Context context){
        if(instance == null){
            instance = new ChatData(context);
        }
        return instance;
    }

    /*
    *  PRIVATE CONSTRUCTOR
    * */
    private ChatData(){

    }
    private ChatData(Context context) {
        helper = WellAppSQLiteHelper.getInstance(context);
        this.context = context;
        this.openCounter = 0;
    }

    /**
     * Synchronized together with close() so the count and the open or close action change as one
     * step, e.g. open, open, close leaves the count at 1 and the database still open.
     */
    public synchronized void open() throws SQLException {
        openCounter++;
        if(openCounter == 1) {
            //Opening new database
            database = helper.getWritableDatabase();
        }
    }
    /**
     * Every close() must pair with an earlier open(); an extra call drives the count below zero,
     * after which no later close reaches zero.
     */
    public synchronized void close() {
        openCounter--;
        if(openCounter == 0) {
            //Closing database
            helper.close();
        }
    }



    /*
    * MESSAGES
    * */

    @SuppressLint("SimpleDateFormat")
    public long addMessage(WellMessage wellMessage) {
        // A message without a creation time gets the current local time as text in the form
        // year-month-day hour:minute:second.
        if(wellMessage.created == null){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            wellMessage.created = format.format(new Date());
        }

        return 0;
    }
    public boolean setMessageAsSent(long id){
        return false;
    }
    public boolean updateMessageText(String text, long timestamp){
        return false;
    }
    public List<WellMessage> getAllMessagesByUserId(long userId){
        List<WellMessage> messages = new ArrayList<>();
        return messages;
    }
    public List<WellMessage> getAllMessagesByStdPhone(String phone){
        List<WellMessage> messages = new ArrayList<>();
        return messages;
    }



    /**
     * Returns an empty list, never null, when the owner phone is empty or the app has no contacts;
     * otherwise the chats follow the order of the contact list.
     */
    @NonNull
    public List<WellChat> getAllChatsOptimized(@NonNull String phoneOwner) {

        List<WellChat> result = new ArrayList<>();



        if(!TextUtils.isEmpty(phoneOwner)) {

            //GET ALL ONLY WELL CONTACTS IN THE PHONE
            WellApp wellApp = WellApp.getInstance(context.getApplicationContext());
            List<Contact> onlyWellContacts = wellApp.getOnlyWellContacts();


            //GET ALL THE LAST MESSAGES FOR EVERY ONLY WELL CONTACT
            if(onlyWellContacts.size() > 0) {
                // The message store is opened once for the whole loop rather than once per
                // contact, and is closed after it.
                WellMessageData messageData = WellMessageData.getInstance(context);
                messageData.open();

                for(Contact localContact : onlyWellContacts){
                    String phone = localContact.getGlobalPhone();
                    if(!TextUtils.isEmpty(phone)){

                        WellMessage lastMessage = messageData.getLastChatMessagesByGlobalPhone(phoneOwner, phone);
                        // A contact with no message history, or one whose phone matches no stored
                        // User, gets no chat entry.
                        if(lastMessage != null) {
                            User user = wellApp.getUserByGlobalPhone(phone);
                            if (user != null) {
                                //Update the user within the contact
                                localContact.setUser(user);

                                //Create the chat wrapper object
                                WellChat wellChat = new WellChat();
                                wellChat.setDisplayName(localContact.getDisplayName());
                                wellChat.setGlobalPhone(phone);
                                wellChat.setContact(localContact);
                                wellChat.setLastMessage(lastMessage);

                                //Add
                                result.add(wellChat);
                            }
                        }
                    }
                }
                // Reached only when the contact list was non-empty, which is exactly when the
                // store was opened above, so open and close stay paired.
                messageData.close();
            }
        }
        return result;
    }
}
