/*
 * Holds a 36-symbol alphabet of digits followed by lowercase letters, shared by all instances, and
 * a per-instance character buffer of the requested length.
 */
package ml.lenali.lenafrica.user.account;

import java.util.Random;

public class RandomStringGenerator {

    private static final char[] symbols;

    static {
        // Digits followed by lowercase letters
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch)
            tmp.append(ch);
        symbols = tmp.toString().toCharArray();
    }

    private final Random random = new Random();

    private final char[] buf;

    public RandomStringGenerator(int length) {
        // A zero or negative length throws before the buffer is allocated.
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        buf = new char[length];
    }
}
