// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-core).
package com.quickblox.core.helper;

import java.util.ArrayList;

/** A list that is sent as one comma-separated string (used for user tags). */
public class StringifyArrayList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    @SafeVarargs
    public final void add(T... items) {
        for (T item : items) {
            add(item);
        }
    }

    /** The items joined with commas, e.g. "a,b"; "" when empty. */
    public String getItemsAsString() {
        StringBuilder sb = new StringBuilder();
        for (T item : this) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
