/*
 * Checks that toE164Number turns a typed phone number plus a picked region code into an E.164
 * string starting with "+", or returns null when the input cannot be a valid number there.
 */
package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppUtilsTest extends LenaliTestBase {

    @Test
    public void toE164NumberTurnsValidNumbersIntoE164AndRejectsOthers() {
        // national numbers of the picked country, with or without its trunk prefix
        assertEquals("+22370123456", AppUtils.toE164Number("70 12 34 56", "ML"));
        assertEquals("+33612345678", AppUtils.toE164Number("06 12 34 56 78", "FR"));
        assertEquals("+33612345678", AppUtils.toE164Number("6 12 34 56 78", "FR"));
        // a number typed with its own calling code keeps it, whatever country is picked
        assertEquals("+221771234567", AppUtils.toE164Number("+221 77 123 45 67", "ML"));
        // too short for the country, or not a number at all
        assertNull(AppUtils.toE164Number("1234", "ML"));
        assertNull(AppUtils.toE164Number("awa", "ML"));
    }
}
