/*
 * Holds a full name and profile picture plus following and posts maps; the underscored field names
 * give getters such as getFull_name. Only getters exist, and nothing here assigns following or
 * posts.
 */
package ml.lenali.lenafrica.models;

import java.util.Map;

public class Person {
    private String full_name, profile_picture;
    private Map<String, Object> following;
    private Map<String, Boolean> posts;

    public Person() {
    }

    public Person(String full_name, String profile_picture) {
        this.full_name = full_name;
        this.profile_picture = profile_picture;
    }

    public Map<String, Object> getFollowing() {
        return following;
    }

    public String getFull_name() {
        return full_name;
    }

    public Map<String, Boolean> getPosts() {
        return posts;
    }

    public String getProfile_picture() {
        return profile_picture;
    }
}
