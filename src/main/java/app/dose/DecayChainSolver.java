/*
 * Splits a time span into equal bins and, for each bin, sums the decays expected from chain
 * members whose mode name is in a requested list. The decay constants and mode names are parallel
 * lists indexed by chain position, and no state changes between calls.
 */
package app.dose;

import java.util.ArrayList;
import java.util.List;

public class DecayChainSolver {

    public List<Double> decayConstants;
    public List<String> modeNames;

    public DecayChainSolver(List<Double> lambda, List<String> mode) {
        decayConstants = lambda;
        modeNames = mode;
    }

    /**
     * Edges run offset, offset+interval, up to offset+count*interval, giving count bins; for
     * interval 10, count 3 and offset 5 the bins are 5-15, 15-25 and 25-35. For a counted member
     * at position n, each of the first n+1 constants adds its exp difference over the bin times
     * the product of λq/(λq−λp) over the others, so those constants must be pairwise distinct or a
     * denominator becomes zero.
     */
    public final List<Double> binnedDecay(int interval, int count, int offset, List<String> counted) {
        List<Integer> edges = new ArrayList<>(count + 1);

        for (int i = 0; i <= count; i++) {
            edges.add((i * interval) + offset);
        }


        List<Double> result = new ArrayList<>(edges.size() - 1);

        for (int i = 0; i < edges.size() - 1; i++) {
            double lo = edges.get(i);
            double hi = edges.get(i + 1);

            double count_value = 0;
            // Got zero interval?
            if (lo == hi || lo > hi) {
                // Then the decays are also zero.
                result.add(count_value);
                continue;
            }

            for (int p_name = 0; p_name < decayConstants.size(); p_name++) {
                // modeNames is read at every position of decayConstants, so it must be at least as
                // long.
                if (counted.contains(modeNames.get(p_name))) {
                    int p_inc = p_name + 1;

                    for (int p = 0; p < p_inc; p++) {
                        double decays = Math.exp(-decayConstants.get(p) * lo) - Math.exp(-decayConstants.get(p) * hi);
                        for (int q = 0; q < p_inc; q++) {
                            if (q != p) {
                                decays *= decayConstants.get(q) / (decayConstants.get(q) - decayConstants.get(p));
                            }
                        }
                        count_value += decays;
                    }
                }
            }
            result.add(count_value);
        }

        return result;
    }
}
