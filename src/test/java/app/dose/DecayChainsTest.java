/*
 * Checks the radon-222 and radon-220 decay constant lists, each value to within one part in a
 * million of ln 2 over a half-life.
 */
package app.dose;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecayChainsTest {
    private static void assertRelative(List<Double> actual, double... expected) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            // The tolerance scales with the expected value, so small and large constants are held
            // to the same relative precision.
            assertEquals(expected[i], actual.get(i), expected[i] * 1e-6);
        }
    }

    @Test
    public void decayConstantsAreLn2OverTheHalfLives() {
        assertRelative(DecayChains.rn222DecayConstants, 2.098218e-06, 3.729004e-03, 4.310617e-04, 5.805253e-04, 4218.79);
        assertRelative(DecayChains.rn220DecayConstants, 0.01246668, 4.780325, 1.809595e-05, 1.907920e-04);
    }
}
