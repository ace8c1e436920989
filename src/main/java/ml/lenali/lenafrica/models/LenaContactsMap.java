/*
 * Wraps a map of LenaPerson entries keyed by string. It starts as an empty HashMap, and
 * setContactsMap replaces the reference outright, null included.
 */
package ml.lenali.lenafrica.models;

import java.util.HashMap;
import java.util.Map;

public class LenaContactsMap {

    private Map<String, LenaPerson> mContactsMap;

    public LenaContactsMap() {
        mContactsMap = new HashMap<>();
    }

    public Map<String, LenaPerson> getContactsMap() {
        return mContactsMap;
    }

    public void setContactsMap(Map<String, LenaPerson> contactsMap) {
        mContactsMap = contactsMap;
    }

}
