/*
 * Holds one entry of a chat list: the last message, the peer's User and Contact, message counts,
 * and phone and display strings that are filled in after construction. Sorting a list of these
 * with compareTo puts the chats with the highest last-message local id first.
 */
package com.velvitia.wellappmessenger.classes;

import com.velvitia.wellappmessenger.authsync.Contact;

public class WellChat implements Comparable<WellChat> {
    private WellMessage lastMessage;
    private User user;
    private Contact contact;
    /**
     * The two counts are only set by the four-argument constructor and have no setters; the
     * no-argument constructor leaves both at 0.
     */
    private int count;
    private int countUnread;
    private String globalPhone;
    private String stdPhone;
    private String displayName;

    public WellChat() {
    }

    public WellChat(WellMessage message, User user, int count, int countUnread) {
        this.lastMessage = message;
        this.user = user;
        this.count = count;
        this.countUnread = countUnread;
    }

    public int getCount() {
        return count;
    }

    public int getCountUnread() {
        return countUnread;
    }

    public WellMessage getLastMessage() {
        return lastMessage;
    }

    public User getUser() {
        return user;
    }

    public void setStdPhone(String stdPhone) {
        this.stdPhone = stdPhone;
    }

    public String getStdPhone() {
        return stdPhone;
    }

    public void setLastMessage(WellMessage message) {
        this.lastMessage = message;
    }

    public String getGlobalPhone() {
        return globalPhone;
    }

    public void setGlobalPhone(String globalPhone) {
        this.globalPhone = globalPhone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }


    /**
     * Orders by last message local id, descending; if this chat's id is 10 and the other's is 7,
     * then 7 < 10 gives -1, so this chat sorts before the other. Both chats need a last message,
     * because the id is read from each one.
     */
    @Override
    public int compareTo(WellChat wellChat) {
        return wellChat.getLastMessage().getMessageLocalId() < this.lastMessage.getMessageLocalId() ? -1: wellChat.getLastMessage().getMessageLocalId() > this.lastMessage.getMessageLocalId() ? 1 : 0;
    }

}
