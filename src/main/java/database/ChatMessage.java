package database;

/**
 * One IM message as DialerService stores it. direction 0 is own, 1 received. groupId is "" for a
 * one-to-one chat.
 */
public class ChatMessage {
    public String content;
    public String sender;
    public int status;
    public long timestamp;
    public int direction;
    public String groupId;
    public short read;
    public String callId;
}
