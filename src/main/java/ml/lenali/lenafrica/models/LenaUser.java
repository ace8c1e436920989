/*
 * Holds a user's uid and username along with string-keyed maps for following, channels, chats,
 * groups, invites, blacklist and posts, where posts holds Boolean values. The two-argument
 * constructor sets only uid and username, so every map stays null until a setter assigns it.
 */
package ml.lenali.lenafrica.models;

import java.util.Map;

public class LenaUser {

    //attributes
    protected String uid, username;
    protected Map<String, Object> following, channels, chats, groups;
    protected Map<String, Object> invites;
    protected Map<String, Object> blacklist;
    protected Map<String, Boolean> posts;

    public LenaUser() {
    }

    public LenaUser(String uid, String username) {
        this.uid = uid;
        this.username = username;
    }

    /**
     * Returns the stored map itself, so changes a caller makes through it are seen by this object.
     */
    public Map<String, Object> getChannels() {
        return channels;
    }

    public Map<String, Object> getChats() {
        return chats;
    }

    public Map<String, Object> getFollowing() {
        return following;
    }

    public Map<String, Object> getGroups() {
        return groups;
    }

    /**
     * May be null, since neither constructor creates this map.
     */
    public Map<String, Boolean> getPosts() {
        return posts;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public void setChannels(Map<String, Object> channels) {
        this.channels = channels;
    }

    public void setChats(Map<String, Object> chats) {
        this.chats = chats;
    }

    public void setFollowing(Map<String, Object> following) {
        this.following = following;
    }

    public void setGroups(Map<String, Object> groups) {
        this.groups = groups;
    }

    /**
     * Stores the given map reference, so later changes to that map show through getPosts.
     */
    public void setPosts(Map<String, Boolean> posts) {
        this.posts = posts;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
