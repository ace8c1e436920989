package ml.lenali.lenafrica.geo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ml.lenali.lenafrica.LenaliTestBase;
import ml.lenali.lenafrica.geo.GeoLocation;

public class GeoHashTest extends LenaliTestBase {

    @Test
    public void hashesOfKnownPoints() {
        assertEquals("u4pruydqqv", new GeoHash(new GeoLocation(57.64911, 10.40744)).getHash());
        assertEquals("r3gx2f77bn", new GeoHash(new GeoLocation(-33.8688, 151.2093)).getHash());
    }
}
