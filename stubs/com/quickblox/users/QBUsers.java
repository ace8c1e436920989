// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-users): there is no
// server; the users signed up in this process are the only ones, kept in memory.
package com.quickblox.users;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sign-up, sign-in and user lists. The request runs when performAsync is called. */
public class QBUsers {
    // By login, in sign-up order (which is id order); each copy keeps its password.
    private static final Map<String, QBUser> USERS = new LinkedHashMap<>();
    private static int lastId;

    private QBUsers() {
    }

    /** Registers a copy of the user under a new id; a taken login is an error. */
    public static Performer<QBUser> signUp(final QBUser user) {
        return new Request<QBUser>() {
            @Override
            QBUser run(Bundle params) throws QBResponseException {
                if (isEmpty(user.getLogin()) || isEmpty(user.getPassword())) {
                    throw new QBResponseException("login and password are required");
                }
                synchronized (USERS) {
                    if (USERS.containsKey(user.getLogin())) {
                        throw new QBResponseException("login has already been taken");
                    }
                    QBUser stored = copyOf(user, true);
                    stored.setId(++lastId);
                    USERS.put(stored.getLogin(), stored);
                    return copyOf(stored, false);
                }
            }
        };
    }

    /** Answers the registered user for the right password and opens the REST session for it. */
    public static Performer<QBUser> signIn(final String login, final String password) {
        return new Request<QBUser>() {
            @Override
            QBUser run(Bundle params) throws QBResponseException {
                QBUser stored;
                synchronized (USERS) {
                    stored = USERS.get(login);
                }
                if (stored == null || password == null || !password.equals(stored.getPassword())) {
                    throw new QBResponseException("Unauthorized");
                }
                QBSessionManager.getInstance().setSessionParameters(
                        new QBSessionParameters(stored.getId(), password));
                return copyOf(stored, false);
            }
        };
    }

    /** One page of all registered users. */
    public static Performer<ArrayList<QBUser>> getUsers(final QBPagedRequestBuilder builder) {
        return new Request<ArrayList<QBUser>>() {
            @Override
            ArrayList<QBUser> run(Bundle params) {
                synchronized (USERS) {
                    return page(new ArrayList<>(USERS.values()), builder, params);
                }
            }
        };
    }

    /** One page of the registered users whose phone is in the collection. */
    public static Performer<ArrayList<QBUser>> getUsersByPhoneNumbers(final Collection<String> phones,
                                                                      final QBPagedRequestBuilder builder) {
        return new Request<ArrayList<QBUser>>() {
            @Override
            ArrayList<QBUser> run(Bundle params) {
                List<QBUser> found = new ArrayList<>();
                synchronized (USERS) {
                    for (QBUser user : USERS.values()) {
                        if (user.getPhone() != null && phones.contains(user.getPhone())) {
                            found.add(user);
                        }
                    }
                    return page(found, builder, params);
                }
            }
        };
    }

    /** Copies of the page's users, without passwords; params get the paging values. */
    private static ArrayList<QBUser> page(List<QBUser> users, QBPagedRequestBuilder builder, Bundle params) {
        int page = Math.max(1, builder.getPage());
        int perPage = Math.max(1, builder.getPerPage());
        params.putInt("current_page", page);
        params.putInt("per_page", perPage);
        params.putInt("total_entries", users.size());
        ArrayList<QBUser> result = new ArrayList<>();
        long from = (long) (page - 1) * perPage;
        for (long i = from; i < users.size() && i < from + perPage; i++) {
            result.add(copyOf(users.get((int) i), false));
        }
        return result;
    }

    private static QBUser copyOf(QBUser user, boolean withPassword) {
        QBUser copy = new QBUser(user.getLogin(), withPassword ? user.getPassword() : null);
        copy.setId(user.getId());
        copy.setPhone(user.getPhone());
        copy.setFullName(user.getFullName());
        copy.setCustomData(user.getCustomData());
        if (user.getTags() != null) {
            StringifyArrayList<String> tags = new StringifyArrayList<>();
            tags.addAll(user.getTags());
            copy.setTags(tags);
        }
        return copy;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Runs at once, then answers on the main thread; fails while QBSettings has no app id. */
    private abstract static class Request<T> implements Performer<T> {
        abstract T run(Bundle params) throws QBResponseException;

        @Override
        public void performAsync(final QBEntityCallback<T> callback) {
            final Bundle params = new Bundle();
            T result = null;
            QBResponseException error = null;
            try {
                if (QBSettings.getInstance().getApplicationId() == null) {
                    throw new QBResponseException("QuickBlox application id is not set");
                }
                // The request runs on the caller's thread before performAsync returns, whereas the
                // SDK runs it on a background thread and only the callback comes back on the main
                // thread.
                result = run(params);
            } catch (QBResponseException e) {
                error = e;
            }
            final T answer = result;
            final QBResponseException failure = error;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (failure != null) {
                        callback.onError(failure);
                    } else {
                        callback.onSuccess(answer, params);
                    }
                }
            });
        }
    }
}
