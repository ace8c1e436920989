/*
 * Encodes a location once, in the constructor, into a fixed ten-character hash that getHash
 * returns.
 */
package ml.lenali.lenafrica.geo.util;

import ml.lenali.lenafrica.geo.GeoLocation;
import ml.lenali.lenafrica.geohash.GeohashBase32;

/**
 * Geohash of a location, as GeoFire stores it in "g" and uses as the priority. Bits alternate
 * longitude then latitude, five bits per base32 character, e.g. (57.64911, 10.40744) gives
 * "u4pruydqqv".
 */
public class GeoHash {

    private static final int PRECISION = 10;
    private static final int BITS_PER_CHAR = 5;

    private final String geoHash;

    public GeoHash(GeoLocation location) {
        // Each range is halved in place, so it narrows as bits are added.
        double[] longitudeRange = {-180, 180};
        double[] latitudeRange = {-90, 90};
        StringBuilder hash = new StringBuilder(PRECISION);
        for (int i = 0; i < PRECISION; i++) {
            int value = 0;
            for (int j = 0; j < BITS_PER_CHAR; j++) {
                // Parity uses the overall bit index, so the alternation carries across characters.
                boolean even = ((i * BITS_PER_CHAR) + j) % 2 == 0;
                double coordinate = even ? location.longitude : location.latitude;
                double[] range = even ? longitudeRange : latitudeRange;
                double mid = (range[0] + range[1]) / 2;
                // A coordinate on the midpoint goes to the lower half. For the documented point
                // the first five bits are 1, 1, 0, 1, 0, which gives value 26.
                if (coordinate > mid) {
                    value = (value << 1) + 1;
                    range[0] = mid;
                } else {
                    value = value << 1;
                    range[1] = mid;
                }
            }
            // Each five-bit value, 0 to 31, becomes one base32 character.
            hash.append(GeohashBase32.toBase32Char(value));
        }
        this.geoHash = hash.toString();
    }

    public String getHash() {
        return geoHash;
    }
}
