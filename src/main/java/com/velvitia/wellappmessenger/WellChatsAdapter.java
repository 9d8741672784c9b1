/*
 * Backs the chats ListView with a mutable list of WellChat and changes it in place when messages
 * arrive, change delivery status or chats are removed. Rows are drawn by a CustomViewDialogItem
 * kept in a ViewHolder on each recycled view. Chats are matched by global phone, and one phone can
 * have several rows (one per contact linked to the user), so each update touches all matches.
 * After a last-message change the list is re-sorted by WellChat's natural order, and each mutator
 * calls notifyDataSetChanged itself.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velvitia.wellappmessenger.authsync.Contact;
import com.velvitia.wellappmessenger.classes.User;
import com.velvitia.wellappmessenger.classes.WellChat;
import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.customviews.CustomViewDialogItem;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WellChatsAdapter extends BaseAdapter {
    private static final String TAG = WellChatsAdapter.class.getSimpleName();
    /**
     * The same list the activity passes in, held without a copy; the methods below add to it,
     * remove from it and sort it directly.
     */
    private final List<WellChat> wellChats;
    private Context context;

    public WellChatsAdapter(Context context, List<WellChat> wellChats) {
        this.wellChats = wellChats;
        this.context = context;
    }

    @Override
    public int getCount() {
        return wellChats.size();
    }

    @Override
    public WellChat getItem(int position) {
        return wellChats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not survive the sorts and removals below.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final WellChat wellChat = getItem(position);

        ViewHolder viewHolder;
        // Inflates only when no recycled view is offered; the holder stored in the tag spares
        // findViewById on reuse.
        if (convertView == null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.item_dialogues, parent, false);

            viewHolder = new ViewHolder((CustomViewDialogItem) convertView.findViewById(R.id.custom_view_dialog_item));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.customViewDialogItem.chatProcessing(wellChat, position);

        return convertView;
    }

    /**
     * Picks the remote side from the message direction: the sender for incoming messages, the
     * recipient for outgoing ones. Every chat with that phone gets the message; if none matches,
     * new rows are added. The list is then sorted and refreshed in every case.
     */
    public void updateLastMessage(WellMessage message) {
        User remoteUser = null;
        if(message.isIncomingMessage()){
            remoteUser = message.getSender();
        }else{
            remoteUser = message.getRecipient();
        }

        boolean updateOnce = false;
        if(remoteUser != null) {
            for (WellChat chat : wellChats) {
                if(TextUtils.equals(chat.getGlobalPhone(), remoteUser.getGlobalPhone())) {
                    chat.setLastMessage(message);
                    updateOnce = true;
                }
            }
        }

        // if we didn't found chat we will add new chat; without the remote user there is none to add
        if(!updateOnce && remoteUser != null){
            WellApp wellApp = WellApp.getInstance(context.getApplicationContext());
            if(message.isIncomingMessage()) {
                // Adds one row per contact linked to the sender's global id, each titled with that
                // contact's display name. For example, two address-book entries for the same user
                // give two rows with the same phone.
                List<Contact> contacts = wellApp.getAllContactsWithUserId(message.getSender().getGlobalId());
                if(contacts.size() > 0){
                    for(Contact contact: contacts){
                        WellChat wellChat = new WellChat();
                        wellChat.setLastMessage(message);
                        wellChat.setGlobalPhone(message.getSender().getGlobalPhone());
                        wellChat.setDisplayName(contact.getDisplayName());
                        wellChat.setContact(contact);
                        wellChats.add(wellChat);
                    }
                }else{
                    // With no linked contact, the row is titled with the user's personal name and
                    // gets a new Contact wrapping that user.
                    WellChat wellChat = new WellChat();
                    wellChat.setLastMessage(message);
                    wellChat.setGlobalPhone(message.getSender().getGlobalPhone());
                    wellChat.setDisplayName(message.getSender().getPersonalName());
                    Contact contact = new Contact();
                    contact.setUser(message.getSender());
                    wellChat.setContact(contact);
                    wellChats.add(wellChat);
                }
            }else{
                // Same steps for an outgoing message, using the recipient.
                List<Contact> contacts = wellApp.getAllContactsWithUserId(message.getRecipient().getGlobalId());
                if(contacts.size() > 0){
                    for(Contact contact: contacts){
                        WellChat wellChat = new WellChat();
                        wellChat.setLastMessage(message);
                        wellChat.setGlobalPhone(message.getRecipient().getGlobalPhone());
                        wellChat.setDisplayName(contact.getDisplayName());
                        wellChat.setContact(contact);
                        wellChats.add(wellChat);
                    }
                }else{
                    WellChat wellChat = new WellChat();
                    wellChat.setLastMessage(message);
                    wellChat.setGlobalPhone(message.getRecipient().getGlobalPhone());
                    wellChat.setDisplayName(message.getRecipient().getPersonalName());
                    Contact contact = new Contact();
                    contact.setUser(message.getRecipient());
                    wellChat.setContact(contact);
                    wellChats.add(wellChat);
                }
            }
        }

        Collections.sort(wellChats);
        notifyDataSetChanged();
    }

    /**
     * Removes all rows with this phone through the iterator, which allows removal during the loop
     * without ConcurrentModificationException. The view refreshes only when a row was removed.
     */
    public void removeChat(String globalPhone) {
        boolean updateOnce = false;
        final Iterator<WellChat> iterator = wellChats.iterator();
        while (iterator.hasNext()) {
            WellChat wellChat = iterator.next();
            if(wellChat.getGlobalPhone().equals(globalPhone)) {
                iterator.remove();
                updateOnce = true;
            }
        }

        if (updateOnce) {
            notifyDataSetChanged();
        }
    }

    /**
     * A positive local id takes precedence, and the matched message also receives the given global
     * id. Rows are matched by global id only when the local id is 0 or less, and then only
     * outgoing last messages with the same type value. For example, local 0, global 88, type 1
     * updates a chat whose last sent message has global id 88 and type 1.
     */
    public void setMessageDeliveryStatus(long messageLocalId, long messageGlobalId, int deliveryStatus, int messageType) {
        boolean updateOnce = false;
        for (WellChat wellChat : wellChats) {
            if(messageLocalId > 0) {
                if (wellChat.getLastMessage() != null && wellChat.getLastMessage().getMessageLocalId() == messageLocalId) {
                    wellChat.getLastMessage().setDeliveryStatus(WellMessage.DELIVERY_STATUS.fromInt(deliveryStatus));
                    wellChat.getLastMessage().setMessageGlobalId(messageGlobalId);
                    updateOnce = true;
                }
            }else if(messageGlobalId > 0){
                if (wellChat.getLastMessage() != null
                        && !wellChat.getLastMessage().isIncomingMessage()
                        && wellChat.getLastMessage().getMessageGlobalId() == messageGlobalId
                        && wellChat.getLastMessage().getMessageType().getValue() == messageType) {
                    wellChat.getLastMessage().setDeliveryStatus(WellMessage.DELIVERY_STATUS.fromInt(deliveryStatus));
                    updateOnce = true;
                }
            }
        }

        if (updateOnce) {
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike the other overload, this updates only chats already listed and adds none; the sort
     * and refresh run only on a match.
     */
    public void updateLastMessage(@NonNull String globalPhone, @NonNull WellMessage message) {
        boolean updateOnce = false;
        for (WellChat chat : wellChats) {
            if (chat.getGlobalPhone().equals(globalPhone)) {
                chat.setLastMessage(message);
                updateOnce = true;
            }
        }

        if (updateOnce) {
            Collections.sort(wellChats);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the row's custom view so getView can reuse it from the view tag.
     */
    private static class ViewHolder {
        private final CustomViewDialogItem customViewDialogItem;

        public ViewHolder(CustomViewDialogItem customViewDialogItem) {
            this.customViewDialogItem = customViewDialogItem;
        }
    }
}
