/*
 * Checks DecayChainSolver's binned decay fractions for a one-member and a two-member chain against
 * closed-form values, each to 1e-6.
 */
package app.dose;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DecayChainSolverTest {
    private static void assertValues(List<Double> actual, double... expected) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], actual.get(i), 1e-6);
        }
    }

    @Test
    public void binnedDecaysOfOneAndTwoMemberChains() {
        DecayChainSolver one = new DecayChainSolver(Collections.singletonList(0.1), Collections.singletonList("a"));
        // With constant 0.1 and 10: 1 − e^(−1) = 0.6321206, and e^(−1) − e^(−2) = 0.2325442.
        assertValues(one.binnedDecay(10, 2, 0, Collections.singletonList("a")), 0.6321206, 0.2325442);
        assertValues(one.binnedDecay(0, 2, 0, Collections.singletonList("a")), 0, 0);

        DecayChainSolver two = new DecayChainSolver(Arrays.asList(0.1, 0.2), Arrays.asList("a", "b"));
        // (0.2·(1 − e^(−1)) − 0.1·(1 − e^(−2))) / 0.1 = 0.3995764.
        assertValues(two.binnedDecay(10, 1, 0, Collections.singletonList("b")), 0.3995764);
    }
}
