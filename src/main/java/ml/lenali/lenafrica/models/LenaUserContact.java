/*
 * Pairs a contact's username with its uid, both fixed at construction; the no-argument constructor
 * leaves both fields null.
 */
package ml.lenali.lenafrica.models;

/**
 * A user linked through the address book: its username (phone number) and uid. Stored at
 * contacts/<username>/<otherUsername> and users/<uid>/contacts/<uid2>.
 */
public class LenaUserContact {

    private String username;
    private String uid;

    public LenaUserContact() {
    }

    public LenaUserContact(String username, String uid) {
        this.username = username;
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public String getUid() {
        return uid;
    }
}
