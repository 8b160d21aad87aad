/*
 * Holds one chat message: its id, the sender and receiver uids and names, the text, an integer
 * status and a time value. Equality rests on the id alone. MessageComparator orders messages by
 * time through Helper.compare.
 */
package io.utk.model;

import io.utk.util.Helper;

import java.util.Comparator;

public class Message {

    private long id;
    private long senderUid;
    private String senderName;
    private long receiverUid;
    private String receiverName;
    private String text;
    private int status;
    /**
     * Read through getTime by both MessageComparator and Conversation.ConversationComparator.
     */
    private long time;

    public Message(long id, long senderUid, String senderName, long receiverUid, String receiverName, String text, int status, long time) {
        this.id = id;
        this.senderUid = senderUid;
        this.senderName = senderName;
        this.receiverUid = receiverUid;
        this.receiverName = receiverName;
        this.text = text;
        this.status = status;
        this.time = time;
    }

    public long getSenderUid() {
        return senderUid;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getText() {
        return text;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        // Text, status and time are ignored, so an updated copy of a message with the same id
        // counts as equal to the older one.
        if (id != message.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by xoring its upper and lower 32 bits, and the parts are
        // chained by multiply-by-31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (senderUid ^ (senderUid >>> 32));
        result = 31 * result + (int) (receiverUid ^ (receiverUid >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", senderUid=" + senderUid +
                ", senderName='" + senderName + '\'' +
                ", receiverUid=" + receiverUid +
                ", receiverName='" + receiverName + '\'' +
                ", text='" + text + '\'' +
                ", status=" + status +
                ", time=" + time +
                '}';
    }

    /** Sort Messages by date. */
    public static class MessageComparator implements Comparator<Message> {
        @Override
        public int compare(Message m1, Message m2) {
            // Passes m1 before m2, the reverse of Conversation.ConversationComparator, so the two
            // sorts run in opposite directions.
            return Helper.compare(m1.getTime(), m2.getTime());
        }
    }
}
