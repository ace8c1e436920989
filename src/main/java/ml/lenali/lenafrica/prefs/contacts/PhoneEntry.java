/*
 * Holds one phone number of a contact as the raw number, two derived codes and a tag; it is
 * serializable so it can travel inside ContactEntry's phone list.
 */
package ml.lenali.lenafrica.prefs.contacts;

import java.io.Serializable;

public class PhoneEntry implements Serializable {

    private String number = null;
    private String countryCode = null;
    private String internationalCode = null;
    private String lenaliTag = null;

    public PhoneEntry() {
    }

    /**
     * The tag starts null here; ContactEntry.updatePhoneNumber skips an entry until setLenaliTag
     * fills it.
     */
    public PhoneEntry(String number, String countryCode, String internationalCode) {
        this.number = number;
        this.countryCode = countryCode;
        this.internationalCode = internationalCode;
        this.lenaliTag = null;
    }

    public String getLenaliTag() {
        return lenaliTag;
    }

    public void setLenaliTag(String lenaliTag) {
        this.lenaliTag = lenaliTag;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getInternationalCode() {
        return internationalCode;
    }

    public String getNumber() {
        return number;
    }

}
