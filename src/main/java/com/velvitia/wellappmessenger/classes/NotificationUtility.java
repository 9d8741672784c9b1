/*
 * Builds the app's single new-message notification and keeps the launcher badge count in step with
 * it. A process-wide singleton holds per-sender tallies in sendersNotifications and the total in
 * numberOfMessages. createInfoNotificationIfNecessary asks checkSettingsNotifications whether a
 * visible notification is wanted, updates the tallies, then reposts notification id 0 with text
 * from setNotificationTextAndTitle. checkAndClearNotificationsFromSender removes one sender's
 * tally and redraws for the rest, or clears everything when that sender was the only one. The text
 * and title are fields written by setNotificationTextAndTitle and read right after by the builder,
 * so that order must hold.
 */
package com.velvitia.wellappmessenger.classes;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.IntentCompat;
import android.util.Log;

import com.velvitia.wellappmessenger.EditProfileActivity;
import com.velvitia.wellappmessenger.MainActivity;
import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.WellApp;
import com.velvitia.wellappmessenger.WellChatActivity;
import com.velvitia.wellappmessenger.WellChatsActivity;
import com.velvitia.wellappmessenger.WellContactsActivity;
import com.velvitia.wellappmessenger.authsync.Contact;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationUtility {
    private static NotificationUtility instance = null;
    /**
     * Static context shared by the singleton. The constructor sets it from the first caller's
     * context.
     */
    private static Context context;
    private NotificationManager manager;
    private static final String TAG = NotificationUtility.class.getSimpleName();
    private String notificationText;
    private String notificationTitle;
    /**
     * Total pending messages across all senders. It appears in the multi-message text and is
     * pushed to the launcher badge.
     */
    public int numberOfMessages = 0;
    /**
     * One entry per sender uid, in arrival order. Entry 0 supplies the uid when a redraw leaves a
     * single chat.
     */
    private  ArrayList<NotificationsFromSenders> sendersNotifications;

    private NotificationUtility(Context context)
    {
        this.context = context;
        manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sendersNotifications = new ArrayList<NotificationsFromSenders>();
    }

    /**
     * Synchronized so concurrent first calls build only one instance. The context passed on later
     * calls is ignored.
     */
    public static synchronized NotificationUtility getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new NotificationUtility(context);
        }
        return instance;
    }

    /**
     * Resets both tallies and cancels every notification from this manager, including the
     * vibration-only one with id 1.
     */
    public void clearAllNotifications()
    {
        numberOfMessages = 0;
        sendersNotifications.clear();
        manager.cancelAll();
    }

    /**
     * Counts a new message and reposts notification 0. Passing null skips the counting and only
     * redraws from the current tallies, which is how checkAndClearNotificationsFromSender
     * refreshes the text.
     */
    public void createInfoNotificationIfNecessary(WellMessage newMessage)
    {
        long newSenderUid = 0;
        if (newMessage != null) {
            // When no visible notification is needed, the message is not counted, so it never adds
            // to the badge.
            if (!checkSettingsNotifications(newMessage))
                return;
            newSenderUid = newMessage.getSender().getGlobalId();
            ++numberOfMessages;
            Boolean isHave = false;
            if (sendersNotifications.size() > 0) {
                // For a known sender only the count grows, and textFirstMessage keeps the first
                // message's preview.
                for (NotificationsFromSenders senderNotif : sendersNotifications) {
                    if (senderNotif.senderUID == newSenderUid) {
                        ++senderNotif.numberOfNotifications;
                        Log.i(TAG, "one more notif with senderUID=" + newSenderUid);
                        isHave = true;
                    }
                }
            }
            if(!isHave) {
                // A sender's first message starts its entry at 1, with that message's text as
                // preview.
                NotificationsFromSenders newNotification = new NotificationsFromSenders(newSenderUid, 1, getTextForOneMessage(newMessage));
                sendersNotifications.add(newNotification);
                Log.i(TAG, "new notif with senderUID=" + newSenderUid);
            }
        }
        Boolean isMultipleChats = setNotificationTextAndTitle();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        ComponentName cn = notificationIntent.getComponent();
        // makeRestartActivityTask gives an intent that clears the existing task and starts
        // MainActivity as its root.
        Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
        // With one pending sender, the intent carries that sender's uid and the title as
        // displayName. With several senders, neither extra is set.
        if(!isMultipleChats) {
            long sendUid = newSenderUid;
            // On a redraw newSenderUid is still 0, so the uid comes from the only remaining entry.
            if (newMessage == null) {
                sendUid = sendersNotifications.get(0).senderUID;
            }
            Log.i(TAG, "!isMultipleChats senderUID" + sendUid);
            restartIntent.putExtra("uid", sendUid);
            restartIntent.putExtra("displayName", notificationTitle);
        }
        restartIntent.putExtra("isFromNotification",true);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Boolean isVibrate = true;
        // The user's ringtone and vibrate preferences override the system sound and the default of
        // true. A failed read keeps those defaults.
        try {
            notificationSound = Uri.parse(sharedPrefs.getString("notifications_new_message_ringtone", notificationSound.toString()));
            isVibrate = sharedPrefs.getBoolean("notifications_new_message_vibrate", true);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.getMessage());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest uid and displayName.
        builder.setSmallIcon(R.drawable.ic_logo_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setTicker(context.getResources().getString(R.string.app_name))
                .setContentText(notificationText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(notificationTitle)
                .setContentIntent(PendingIntent.getActivity(context,0,restartIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDefaults(Notification.DEFAULT_LIGHTS);
       // Sound and vibration apply only to a real new message, so a redraw after clearing a sender
       // updates the notification silently.
       if(newMessage != null) {
            builder.setSound(notificationSound);
            if (!isVibrate)
                builder.setVibrate(null);
            else
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        Notification finalNotification = builder.build();
        // The fixed id 0 makes each call replace the previous notification instead of stacking a
        // new one.
        manager.notify(0,finalNotification);
        ShortcutBadger.applyCount(context, numberOfMessages);
    }
    /**
     * Returns true when notifications are enabled and any of these holds: the first entry from the
     * package retriever is not this app, the screen is locked, no current activity is tracked, a
     * chats, contacts or profile screen is showing, or an open chat is with a different sender.
     */
    private Boolean checkSettingsNotifications(WellMessage newMessage)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean isNeesCreateNotification = false;
        Boolean isNotify = true;
        try {isNotify = sharedPrefs.getBoolean("notifications_new_message", true);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.getMessage());
        }
        if(isNotify) {
            CurrentApplicationPackageRetriever p = new CurrentApplicationPackageRetriever(context);
            String[] currentActivities = p.get();
            // Only the first entry is compared with the package name. An empty result leaves this
            // check without effect.
            if (currentActivities.length > 0) {

                if(!currentActivities[0].equals("com.velvitia.wellappmessenger"))
                    isNeesCreateNotification = true;
                for(String current: currentActivities)
                {
                    Log.i(TAG, "stack activity=" + current);
                }
            }
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if(myKM.inKeyguardRestrictedInputMode()) {
                //screen is locked
                isNeesCreateNotification = true;
            }
            WellApp app = (WellApp)context.getApplicationContext();
            Activity activity = WellApp.getCurrentActivity();
            Log.i(TAG, "currentActivity=" + activity);
            if(activity == null)
            {
                isNeesCreateNotification = true;
            }
            else {

                if(activity.getClass() == WellChatsActivity.class ||
                        activity.getClass() == EditProfileActivity.class ||
                        activity.getClass() == WellContactsActivity.class ){
                    isNeesCreateNotification = true;
                }
                if(activity.getClass() == WellChatActivity.class)
                {
                    WellChatActivity well = (WellChatActivity)activity;
                    User recipient = well.getRecipient();
                    Log.i(TAG, "recipient=" + recipient);
                    // newMessage is dereferenced here, so this path relies on the caller passing a
                    // non-null message, as createInfoNotificationIfNecessary does.
                    if(newMessage.getSender().getGlobalId() != recipient.getGlobalId())
                        isNeesCreateNotification = true;
                }
            }
        }
        // Notifications are on but the app is in front on a screen not listed above, such as the
        // chat with this sender. A short vibration is posted under id 1, apart from the message
        // notification id 0, with the pattern alternating 110 ms pauses and buzzes.
        if(isNotify && !isNeesCreateNotification) {
            Boolean isVibrate = true;
            try {
                isVibrate = sharedPrefs.getBoolean("notifications_new_message_vibrate", true);
            }
            catch (Exception e)
            {
                Log.i(TAG, e.getMessage());
            }
            if(isVibrate) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                long[] pattern = {110, 110, 110, 110};
                builder.setSmallIcon(R.drawable.ic_logo_notification).setVibrate(pattern);
                Notification finalNotification = builder.build();
                manager.notify(1, finalNotification);
            }
        }
        return isNeesCreateNotification;
    }

    /**
     * Returns true when more than one sender is pending. Example: one sender with 1 message shows
     * its text; one sender with 3 shows "3" plus the plural suffix, with the sender's name as
     * title; two senders show the total and the app name as title.
     */
    private Boolean setNotificationTextAndTitle()
    {
        Boolean isMultipleChats = false;
        Log.i("setNotificationTextAndTitle","sendersNotifications size="+sendersNotifications.size());
        if(sendersNotifications.size() == 1)
        {
            NotificationsFromSenders notif = sendersNotifications.get(0);
            if(notif.numberOfNotifications == 1) {
                notificationText = notif.textFirstMessage;
            }
            else
            {
                String messages = getStringForMessages();
                notificationText = numberOfMessages + messages;
            }
            // The title is an empty string when no contact matches the uid.
            notificationTitle = getPossibleSenderNames(notif.senderUID);
        }
        else
        {
            isMultipleChats = true;
            String messages = getStringForMessages();
            notificationText = numberOfMessages + messages;
            notificationTitle = context.getResources().getString(R.string.app_name);
        }
        return isMultipleChats;
    }

    /**
     * Gives the message text for incoming text, a fixed resource string for incoming audio or
     * image, and empty for any other type.
     */
    private String getTextForOneMessage(WellMessage newMessage)
    {
        String message = "";
        if(newMessage.getMessageType() == WellMessage.MESSAGE_TYPE.TEXT_INCOMING) {
            message = newMessage.getMessageTextData();
        }
        if(newMessage.getMessageType() == WellMessage.MESSAGE_TYPE.AUDIO_INCOMING){
            message = context.getResources().getString(R.string.new_audio_message);
        }
        if(newMessage.getMessageType() == WellMessage.MESSAGE_TYPE.IMAGE_INCOMING){
            message = context.getResources().getString(R.string.new_image_message);
        }
        return message;

    }
    private String getPossibleSenderNames(long senderUID)
    {
        String names = "";
        List<Contact> possibleSenderNames = WellApp.getInstance(context.getApplicationContext()).getAllContactsWithUserId(senderUID);
        if(possibleSenderNames.size() > 0){
            names = possibleSenderNames.get(0).getDisplayName();
        }
        return names;
    }

    /**
     * Builds the suffix appended to the count. Non-"ru" locales use the new_messages resource. For
     * "ru" the last two digits pick the ending: 21 gives the singular form, 23 the form for 2 to
     * 4, and 12 and 25 keep the default.
     */
    private String getStringForMessages()
    {
        String result = " новых сообщений";
        Configuration c= new Configuration(context.getResources().getConfiguration());
        if (!c.locale.getLanguage().equals("ru"))
            result = context.getResources().getString(R.string.new_messages);
        else {
            String s = String.valueOf(numberOfMessages);
            char last = s.charAt(s.length() - 1);
            if (s.length() >=2 && s.charAt(s.length() - 2) == '1') {
                // 10..19 keep the default plural form
            } else if (last == '1') {
                result = " новое сообщение";
            } else if (last == '2' || last == '3' || last == '4') {
                result = " новых сообщения";
            }
        }
        return result;
    }

    /**
     * With several senders, it subtracts the matching sender's count from the total, cancels the
     * notification and redraws for the rest. With one matching sender, it clears everything and
     * removes the badge. An unknown uid still triggers the redraw when several senders are
     * pending, and does nothing when only one is.
     */
    public void checkAndClearNotificationsFromSender(long senderUID)
    {
        if(sendersNotifications.size() > 1) {
            Log.i(TAG, "checkAndClear sendersNotifications.size=" + sendersNotifications.size()+" senderUID="+senderUID);
            int removedIndex=0;
            Boolean isRemoved=false;
            for (NotificationsFromSenders senderNotif : sendersNotifications) {
                Log.i(TAG, "senderNotif.senderUID=" + senderNotif.senderUID);
                if (senderNotif.senderUID == senderUID) {
                    // The index is recorded and removal waits until after the loop, since removing
                    // inside the for-each would throw ConcurrentModificationException.
                    removedIndex=sendersNotifications.indexOf(senderNotif);
                    numberOfMessages -= senderNotif.numberOfNotifications;
                    isRemoved=true;
                    manager.cancelAll();
                }
            }
            if(isRemoved){
                sendersNotifications.remove(removedIndex);
            }
            // A null message redraws silently from the remaining tallies.
            createInfoNotificationIfNecessary(null);
            ShortcutBadger.applyCount(context, numberOfMessages);

        }
        else if(sendersNotifications.size() == 1)
        {
            if(sendersNotifications.get(0).senderUID == senderUID)
            {
                clearAllNotifications();
                ShortcutBadger.removeCount(context);
            }
        }
    }

    /**
     * Per-sender tally: the uid, how many of its messages are pending, and the preview text of the
     * first one.
     */
    private class NotificationsFromSenders
    {
        long senderUID;
        int numberOfNotifications;
        String textFirstMessage;
        NotificationsFromSenders(long uid, int number, String text)
        {
            senderUID = uid;
            numberOfNotifications = number;
            textFirstMessage = text;
        }
    }
}
