/*
 * Loads every message of one chat off the main thread and, as a side effect, reports that chat's
 * unread incoming messages as read to the server and then marks them read locally. The loader
 * reads the owner and user phones from its bundle and queries WellMessageData. It collects the
 * unread incoming messages and hands their ids to a SendReadRequest started on a new thread, so
 * the list is returned without waiting for the report. The static helper sends the same report for
 * a single message.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.classes.WellMessageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WellChatMessagesLoader extends AsyncTaskLoader<List<WellMessage>> {
    private static final String TAG = WellChatMessagesLoader.class.getSimpleName();
    private final Context context;
    private final Bundle bundle;
    /**
     * Wraps one message in the one-entry list and map that SendReadRequest expects, and runs the
     * report on its own thread so the caller does not wait on the network call.
     */
    static public void sendReadRequestFromChat(Context context, long messageLocalId, long messageGlobalId, int messageType) {
        List<Long> idsLocal = new ArrayList<Long>();
        idsLocal.add(messageLocalId);
        HashMap<Long, Integer> idsGlobal = new HashMap<>();
        idsGlobal.put(messageGlobalId, messageType);
        (new Thread(new SendReadRequest(context, idsLocal, idsGlobal))).start();
    }
    public WellChatMessagesLoader(Context context, Bundle bundle) {
        super(context);
        this.context = context;
        this.bundle = bundle;
    }

    /**
     * Returns an empty list, never null, when the bundle or either phone is missing. The returned
     * messages were read before any read report finishes, so unread ones still carry their old
     * delivery status.
     */
    @Override
    public List<WellMessage> loadInBackground() {
        WellMessageData wellMessageData;
        List<WellMessage> messages = new ArrayList<>();
        if (bundle != null) {
            String globalPhoneOwner = bundle.getString("owner");
            String globalPhoneUser = bundle.getString("user");
            if(!TextUtils.isEmpty(globalPhoneOwner) && !TextUtils.isEmpty(globalPhoneUser)) {
                wellMessageData = WellMessageData.getInstance(context);
                wellMessageData.open();
                messages = wellMessageData.getAllChatMessagesByGlobalPhone(globalPhoneOwner, globalPhoneUser);
                List<Long> unreadIdsLocal = new ArrayList<Long>();
                HashMap<Long, Integer> unreadIdsGlobal = new HashMap<>();
                for (WellMessage message : messages) {
                    if (message.isIncomingMessage() // incoming message
                            && message.getDeliveryStatus() != WellMessage.DELIVERY_STATUS.READ) { // is not read yet
                        // Local ids go into a list and global ids into a map, with the converted
                        // message type as the value. Two messages sharing a global id collapse to
                        // one map entry, which makes the sizes differ, and SendReadRequest then
                        // sends nothing.
                        unreadIdsLocal.add(message.getMessageLocalId());
                        unreadIdsGlobal.put(message.getMessageGlobalId(), message.getMessageType().getConvertedValue());
                    }
                }
                if (unreadIdsLocal.size() > 0 && unreadIdsGlobal.size() > 0) {
                    (new Thread(new SendReadRequest(context, unreadIdsLocal, unreadIdsGlobal))).start();
                }
                wellMessageData.close();
            } else {
                Log.e(TAG, "Owner or/and user phone required");
            }
        }else{
            Log.e(TAG, "Bundle null or empty");
        }
        return messages;
    }
    /**
     * Reports a batch of messages as read: global ids and types go to the server, and local ids
     * are marked read in the database once the server answers.
     */
    protected static class SendReadRequest implements Runnable {
        private final Context context;
        private final List<Long> idsLocal;
        private final HashMap<Long, Integer> idsGlobal;
        public SendReadRequest(Context context, List<Long> idsLocal, HashMap<Long, Integer> idsGlobal) {
            this.context = context;
            this.idsLocal = idsLocal;
            this.idsGlobal = idsGlobal;
        }

        @Override
        public void run() {
            // Both collections must be non-empty and the same size; otherwise nothing is sent or
            // marked.
            if (idsLocal.size() > 0 && idsGlobal.size() > 0 && idsLocal.size() == idsGlobal.size()) {
                HashMap<String, String> params = new HashMap<>();
                String globalIdsString = "";
                String globalTypesString = "";
                // Builds two parallel comma-separated strings in the map's iteration order, so the
                // n-th id and the n-th type belong to the same message. For example, entries
                // {101→1, 205→3} give ids "101,205" and types "1,3", in whatever order the HashMap
                // yields them.
                for (Map.Entry<Long, Integer> entry : idsGlobal.entrySet()) {
                    globalIdsString += String.valueOf(entry.getKey()) + ",";
                    globalTypesString += String.valueOf(entry.getValue()) + ",";
                }
                // Drops the trailing comma; the non-empty check above guarantees there is at least
                // one character to strip.
                globalIdsString = globalIdsString.substring(0, globalIdsString.length() - 1);
                globalTypesString = globalTypesString.substring(0, globalTypesString.length() - 1);
                params.put("ids", globalIdsString);
                params.put("types", globalTypesString);

                String result = WellHttpsClient.getInstance(context).BaseRequest("POST", "api.messenger.example/notifications/notify/read", params, true);
                // Local rows are marked read only on a non-null result, so a failed request leaves
                // them unread and the next load collects them again.
                if(result != null) {
                    WellMessageData wellMessageData = WellMessageData.getInstance(context);
                    wellMessageData.open();
                    wellMessageData.setIncomingMessagesAsReadByIds(idsLocal);
                    wellMessageData.close();
                }
            }
        }
    }
}
