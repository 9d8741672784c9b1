/*
 * Backs a chat ListView with a list of WellMessage objects that it shares by reference with the
 * caller. Each message's type value is its view type and picks one of seven row layouts. A
 * ViewHolder caches the row's BaseMessageLinearLayout, which draws the message through
 * messageProcessing. A map of selected positions supports choice mode, and the status setters find
 * a message by id and only ever raise its delivery status before refreshing the list.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.velvitia.wellappmessenger.classes.WellMessage;
import com.velvitia.wellappmessenger.customviews.BaseMessageLinearLayout;
import com.velvitia.wellappmessenger.customviews.CustomViewLinerLayoutMessageItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WellChatAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater layoutInflater;
    private List<WellMessage> values;
    private List<WellMessage> original;
    private boolean inChoiceMode;

    /**
     * Keys are list positions at selection time and values are the messages' local ids, so the
     * iterator hands callers the ids without looking the rows up again.
     */
    private final Map<Integer, Long> selectedItems = new HashMap<>();

    public void addSelectedItem(int position) {
        long messageId = this.getItem(position).getMessageLocalId();
        selectedItems.put(position, messageId);
        notifyDataSetChanged();
    }

    public boolean isItemSelected(int position) {
        return selectedItems.containsKey(position);
    }

    @Nullable
    public Iterator<Map.Entry<Integer, Long>> getSelectedItemsIterator() {
        // Returns null rather than an empty iterator when nothing is selected, so callers must
        // check for null.
        if (selectedItems.size() > 0) {
            return selectedItems.entrySet().iterator();
        }
        return null;
    }

    public void deselectItem(int position) {
        selectedItems.remove(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public void setInChoiceMode(boolean enable) {
        inChoiceMode = enable;
    }

    public boolean isInChoiceMode() {
        return inChoiceMode;
    }

    public WellChatAdapter(Context context, List<WellMessage> values) {
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.values = values;
        // Both fields and the caller hold the same list, so add and the remove methods change the
        // caller's list too.
        this.original = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public WellMessage getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a message is removed or inserted.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        WellMessage item = getItem(position);
        // The type value is used directly as the view type, so each value must lie between 0 and
        // getViewTypeCount() - 1 as BaseAdapter requires.
        return item.getMessageType().getValue();
    }

    @Override
    public int getViewTypeCount() {
        return WellMessage.getCountMessageTypes();
    }

    private static final class ViewHolder {
        BaseMessageLinearLayout baseMessageLinearLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int messageItemType = getItemViewType(position);

        ViewHolder holder;
        WellMessage message = getItem(position);

        // A recycled view is offered only for rows of the same view type, so its holder already
        // wraps the matching message layout.
        if (convertView == null) {
            holder = new ViewHolder();

            // A type value matching none of these seven branches leaves convertView null; the two
            // try blocks below catch the resulting exceptions and null is returned.
            if (messageItemType == WellMessage.MESSAGE_TYPE.TEXT.getValue()) {
                convertView = layoutInflater.inflate(R.layout.message_item, parent, false);
                holder.baseMessageLinearLayout = (BaseMessageLinearLayout) convertView.findViewById(R.id.textMessageItemOugoing);
            } else if (messageItemType == WellMessage.MESSAGE_TYPE.TEXT_INCOMING.getValue()) {
                convertView = layoutInflater.inflate(R.layout.message_item_in, parent, false);
                holder.baseMessageLinearLayout = (BaseMessageLinearLayout) convertView.findViewById(R.id.textMessageItemIncoming);
            } else if (messageItemType == WellMessage.MESSAGE_TYPE.AUDIO_INCOMING.getValue()) {
                convertView = layoutInflater.inflate(R.layout.audio_message_item_in, parent, false);
                holder.baseMessageLinearLayout = (BaseMessageLinearLayout) convertView.findViewById(R.id.audioMessageItemIncoming);
            } else if (messageItemType == WellMessage.MESSAGE_TYPE.AUDIO.getValue()) {
                convertView = layoutInflater.inflate(R.layout.audio_message_item, parent, false);
                holder.baseMessageLinearLayout = (BaseMessageLinearLayout) convertView.findViewById(R.id.audioMessageItemOutgoing);
            } else if (messageItemType == WellMessage.MESSAGE_TYPE.MUSIC.getValue()) {
                convertView = layoutInflater.inflate(R.layout.music_message_item, parent, false);
                holder.baseMessageLinearLayout = (BaseMessageLinearLayout) convertView.findViewById(R.id.musicMessageItemOutgoing);
            } else if (messageItemType == WellMessage.MESSAGE_TYPE.IMAGE_INCOMING.getValue()) {
                convertView = layoutInflater.inflate(R.layout.image_message_item_in, parent, false);
                holder.baseMessageLinearLayout = (BaseMessageLinearLayout) convertView.findViewById(R.id.imageMessageItemIncoming);
            } else if (messageItemType == WellMessage.MESSAGE_TYPE.IMAGE.getValue()) {
                convertView = layoutInflater.inflate(R.layout.image_message_item, parent, false);
                holder.baseMessageLinearLayout = (BaseMessageLinearLayout) convertView.findViewById(R.id.imageMessageItemOugoing);
            }

            try {
                convertView.setTag(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // Binds the message on every call, fresh or recycled, so the row shows this position's
            // data.
            holder.baseMessageLinearLayout.messageProcessing(message, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rows selected in choice mode are marked checked; the cast requires the row's root view
        // to be a CustomViewLinerLayoutMessageItem.
        if (inChoiceMode) {
            if (selectedItems.containsKey(position)) {
                ((CustomViewLinerLayoutMessageItem) convertView).setChecked(true);
            }
        }
        return convertView;
    }

    private ChatFilter chatFilter;

    @Override
    public Filter getFilter() {
        if (chatFilter == null) {
            chatFilter = new ChatFilter();
        }
        return chatFilter;
    }

    private class ChatFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

        }
    }

    public void add(WellMessage message) {
        values.add(message);
        notifyDataSetChanged();
    }

    /**
     * Matches the first message with this local id. The status becomes SEND only if its value is
     * below SEND's, so a status already at or above it is kept. The global id is set either way,
     * and the delivered and read setters later match on it.
     */
    public void setMessageAsSent(long messageLocalId, long messageGlobalId) {
        Iterator<WellMessage> iterator = values.iterator();
        while (iterator.hasNext()) {
            WellMessage wellMessage = iterator.next();
            if (wellMessage.getMessageLocalId() == messageLocalId) {
                if (wellMessage.getDeliveryStatus().getValue() < WellMessage.DELIVERY_STATUS.SEND.getValue()) {
                    wellMessage.setDeliveryStatus(WellMessage.DELIVERY_STATUS.SEND);
                }
                wellMessage.setMessageGlobalId(messageGlobalId);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The global id, an outgoing direction and the type value must all match. Only the first such
     * message changes, and its status rises to DELIVERED but never falls from a higher value.
     */
    public void setMessageAsDelivered(long messageGlobalId, int messageType) {
        Iterator<WellMessage> iterator = values.iterator();
        while (iterator.hasNext()) {
            WellMessage wellMessage = iterator.next();
            if ((wellMessage.getMessageGlobalId() == messageGlobalId)
                    && (!wellMessage.isIncomingMessage())
                    && (wellMessage.getMessageType().getValue() == messageType)) {
                if (wellMessage.getDeliveryStatus().getValue() < WellMessage.DELIVERY_STATUS.DELIVERED.getValue()) {
                    wellMessage.setDeliveryStatus(WellMessage.DELIVERY_STATUS.DELIVERED);
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Same matching as setMessageAsDelivered; the status rises to READ unless its value is already
     * at or above READ's.
     */
    public void setMessageAsRead(long messageGlobalId, int messageType) {
        Iterator<WellMessage> iterator = values.iterator();
        while (iterator.hasNext()) {
            WellMessage wellMessage = iterator.next();
            if ((wellMessage.getMessageGlobalId() == messageGlobalId)
                    && (!wellMessage.isIncomingMessage())
                    && (wellMessage.getMessageType().getValue() == messageType)) {
                if (wellMessage.getDeliveryStatus().getValue() < WellMessage.DELIVERY_STATUS.READ.getValue()) {
                    wellMessage.setDeliveryStatus(WellMessage.DELIVERY_STATUS.READ);
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    public long getMessageLocalIdAtPosition(int position) {
        return getItem(position).getMessageLocalId();
    }

    /**
     * Positions at or past the end are ignored. Passing updateUI false lets a caller remove
     * several rows and notify once.
     */
    public void removeItemAtPosition(int position, boolean updateUI) {
        if (values.size() > position) {
            values.remove(position);
            if (updateUI) notifyDataSetChanged();
        }
    }

    public void removeWhereMessageId(long messageLocalId, boolean updateUI) {
        // Removes through the iterator so the list can change while it is walked; only the first
        // message with the id is removed.
        Iterator<WellMessage> iterator = values.iterator();
        while (iterator.hasNext()) {
            WellMessage m = iterator.next();
            if (m.getMessageLocalId() == messageLocalId) {
                iterator.remove();
                if (updateUI) notifyDataSetChanged();
                break;
            }
        }
    }

    public WellMessage getLastMessage() {
        // Throws IndexOutOfBoundsException when the list is empty.
        return values.get(values.size() - 1);
    }
}
