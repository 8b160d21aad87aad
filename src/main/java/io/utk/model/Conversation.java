/*
 * Holds one chat partner's uid, name and avatar together with the latest message exchanged, and
 * treats conversations as equal when the partner's uid matches. ConversationComparator orders
 * conversations by the time of their last messages.
 */
package io.utk.model;

import io.utk.util.Helper;

import java.util.Comparator;

public class Conversation {

    private long friendUid;
    private String friendName;
    private String friendAvatar;
    private Message lastMessage;

    public Conversation(long friendUid, String friendName, String friendAvatar, Message lastMessage) {
        this.friendUid = friendUid;
        this.friendName = friendName;
        this.friendAvatar = friendAvatar;
        this.lastMessage = lastMessage;
    }

    public long getFriendUid() {
        return friendUid;
    }

    public String getFriendName() {
        return friendName;
    }

    public String getFriendAvatar() {
        return friendAvatar;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Conversation conversation = (Conversation) o;

        // Name, avatar and last message are ignored, so an outdated and a fresh conversation with
        // the same friend count as equal.
        if (friendUid != conversation.friendUid) return false;

        return true;
    }

    /**
     * Only friendUid is hashed, as equals compares only it.
     */
    @Override
    public int hashCode() {
        return (int) (friendUid ^ (friendUid >>> 32));
    }

    @Override
    public String toString() {
        return "Conversation{" +
                "friendUid=" + friendUid +
                ", friendName='" + friendName + '\'' +
                ", friendAvatar='" + friendAvatar + '\'' +
                ", lastMessage=" + lastMessage +
                '}';
    }

    /**
     * Sort Conversations descending by Date.
     */
    public static class ConversationComparator implements Comparator<Conversation> {
        @Override
        public int compare(Conversation c1, Conversation c2) {
            // Passing c2 before c1 reverses the argument order used in Message.MessageComparator,
            // giving the descending order stated above. A null lastMessage in either conversation
            // throws NullPointerException.
            return Helper.compare(c2.getLastMessage().getTime(), c1.getLastMessage().getTime());
        }
    }
}
