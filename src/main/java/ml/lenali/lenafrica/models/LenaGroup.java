/*
 * Describes a group built on LenaPerson, adding a member map, a last message, and its kind and
 * relationship stored as enum ordinals.
 */
package ml.lenali.lenafrica.models;

import java.util.Map;

public class LenaGroup extends LenaPerson {

    public enum GroupType {CONTACT, FRIEND, FAMILY, WORK, CITY, COUNTRY, MARKET, AROUND, ALL, ANY};

    public enum Relationship {ONE_TO_ONE, ONE_TO_MANY, MANY_TO_MANY};

    protected Map<String, Boolean> members;
    protected LenaMessage lastMessage;
    /**
     * These fields hold ordinals of Relationship and GroupType, so inserting or reordering
     * constants in either enum changes what stored numbers mean.
     */
    protected int relationship;
    protected int type;

    public LenaGroup() {
    }

    /**
     * Defaults to MANY_TO_MANY, ordinal 2, and ANY, ordinal 9.
     */
    public LenaGroup(String key, String name) {
        super(key, name);
        this.relationship = Relationship.MANY_TO_MANY.ordinal();
        this.type = GroupType.ANY.ordinal();
    }

    /**
     * Takes raw ints without range checks, so a value outside the enums' ordinals is stored as
     * given.
     */
    public LenaGroup(String key, String name, int relationship, int type) {
        super(key, name);
        this.relationship = relationship;
        this.type = type;
    }

    public LenaMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * Null until setMembers runs; no constructor creates the map.
     */
    public Map<String, Boolean> getMembers() {
        return members;
    }

    public int getRelationship() {
        return relationship;
    }

    public int getType() {
        return type;
    }

    public void setLastMessage(LenaMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setMembers(Map<String, Boolean> members) {
        this.members = members;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public void setType(int type) {
        this.type = type;
    }

}
