/*
 * Completes call user lists for ids the app has no record of.
 */
package ml.lenali.lenafrica.call.audiovideo.utils;

import android.text.TextUtils;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for call users known only by their QuickBlox id.
 */
public class UsersUtils {

    /**
     * The known users plus a stand-in user (full name = id) for every id not among them.
     */
    public static ArrayList<QBUser> getListAllUsersFromIds(ArrayList<QBUser> knownUsers, List<Integer> ids) {
        // Unknown ids come first in id order, then all known users, including any not in ids.
        // Example: known [user 3] and ids [1, 3] give [user 1 named "1", user 3]. Each id scans
        // the whole known list.
        ArrayList<QBUser> users = new ArrayList<>();
        for (Integer id : ids) {
            boolean known = false;
            for (QBUser user : knownUsers) {
                if (id.equals(user.getId())) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                QBUser user = new QBUser();
                user.setId(id);
                user.setFullName(String.valueOf(id));
                users.add(user);
            }
        }
        users.addAll(knownUsers);
        return users;
    }

    public static String getUserNameOrId(QBUser user, Integer id) {
        // An empty full name also falls back to the id.
        if (user == null || TextUtils.isEmpty(user.getFullName())) {
            return String.valueOf(id);
        }
        return user.getFullName();
    }
}
