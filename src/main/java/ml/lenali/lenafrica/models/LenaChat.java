/*
 * Summarises one conversation: its key, the peer's uid, the last message text, a timestamp, an
 * unread map and a free detail string. All of these are exposed as plain getters and setters.
 */
package ml.lenali.lenafrica.models;

import java.util.Map;

public class LenaChat {

    private String key;
    private String peerUid;
    private String lastMessage;
    /**
     * Untyped, so any object the caller supplies is kept and returned unchanged.
     */
    private Object timestamp;
    /**
     * Neither constructor sets unread or detail; both stay null until their setters run.
     */
    private Map<String,Object> unread;
    private String detail;

    public LenaChat() {
    }

    public LenaChat(String key, String peerUid, String lastMessage, Object timestamp)  {
        this.key = key;
        this.peerUid = peerUid;
        this.lastMessage = lastMessage;
        this.timestamp = timestamp;
    }

    public String getDetail() {
        return detail;
    }

    public String getKey() {
        return key;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getPeerUid() {
        return peerUid;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the held map itself, so changes made through it alter this chat.
     */
    public Map<String, Object> getUnread() {
        return unread;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setPeerUid(String peerUid) {
        this.peerUid = peerUid;
    }

    public void setTimestamp(Object timestamp) {
        this.timestamp = timestamp;
    }

    public void setUnread(Map<String, Object> unread) {
        this.unread = unread;
    }


}
