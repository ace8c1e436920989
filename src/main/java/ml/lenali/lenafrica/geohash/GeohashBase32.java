package ml.lenali.lenafrica.geohash;

/** 
 * Common function on Geohash(Base32)
 */
public final class GeohashBase32 {

    /**
     * Return the character representing the value in base32 charset.
     * Actually, valid value are from 0 to 31, 0-9 , a-z(except 'a','i','o', 'l').
     * 
     * @param value value from 0 to 31
     * @return the base32 character for the value
     */
    public static char toBase32Char(int value) {
        // Valid values are 0 to 31 inclusive; anything outside is rejected rather than wrapped.
        if (value < 0 || value >= 32) {
            throw new IllegalArgumentException("Not a valid base32 value: " + value);
        }
        // Index into the 32-character alphabet, e.g. 9 gives '9', 10 gives 'b', 31 gives 'z'.
        return "0123456789bcdefghjkmnpqrstuvwxyz".charAt(value);
    }

}
