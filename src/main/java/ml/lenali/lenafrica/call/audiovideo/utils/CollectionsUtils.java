/*
 * Formats call participants as one readable line.
 */
package ml.lenali.lenafrica.call.audiovideo.utils;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

/**
 * Text built from lists of call users.
 */
public class CollectionsUtils {

    /**
     * Full names joined with ", ". A user without a full name is shown by id.
     */
    public static String makeStringFromUsersFullNames(ArrayList<QBUser> users) {
        // Example: Ann (id 3) and a user with no full name (id 7) give "Ann, 7"; an empty list
        // gives an empty string. users must not be null.
        StringBuilder names = new StringBuilder();
        for (QBUser user : users) {
            String name = user.getFullName() != null ? user.getFullName() : String.valueOf(user.getId());
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(name);
        }
        return names.toString();
    }
}
