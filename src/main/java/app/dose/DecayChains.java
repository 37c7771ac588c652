/*
 * Holds half-life tables for the Rn222 and Rn220 chains, derives a list of decay constants from
 * each when the class loads, and picks the IO coroutine dispatcher. It also provides a text
 * formatter for estimates and two dense matrix helpers, multiply and transpose, which work on
 * rectangular double[][] arrays whose sizes are read from their first row.
 */
package app.dose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

public final class DecayChains {
    public static final List<Double> rn222DecayConstants;
    /**
     * One half-life per chain member. The types list below has one entry per half-life in the same
     * order, and the decay constants share that index. The constants are in the inverse of
     * whatever unit these half-lives use.
     */
    public static final List<Double> rn222HalfLives = ArraysKt.asList(new Double[]{Double.valueOf(330350.4d), Double.valueOf(185.88d), Double.valueOf(1608.0d), Double.valueOf(1194.0d), Double.valueOf(1.643E-4d)});
    public static final List<String> rn222Types = ArraysKt.asList(new String[]{"a", "a", "b", "b", "a"});
    public static final List<Double> rn220DecayConstants;
    public static final List<Double> rn220HalfLives = ArraysKt.asList(new Double[]{Double.valueOf(55.6d), Double.valueOf(0.145d), Double.valueOf(38304.00000000001d), Double.valueOf(3633.0d)});
    public static final List<String> rn220Types = ArraysKt.asList(new String[]{"a", "a", "b", "a"});
    /**
     * Assigned Dispatchers.getIO() in the static initializer.
     */
    public static final CoroutineDispatcher dispatcher;

    static {
        List<Double> rn222Lives = rn222HalfLives;
        // collectionSizeOrDefault gives the half-life list's size, so the new list starts with
        // room for every constant.
        ArrayList rn222Constants = new ArrayList(CollectionsKt.collectionSizeOrDefault(rn222Lives, 10));
        Iterator rn222Iterator = rn222Lives.iterator();
        while (rn222Iterator.hasNext()) {
            // Each decay constant is ln 2 divided by its half-life: 0.693147 / 185.88 gives about
            // 0.003729.
            rn222Constants.add(Double.valueOf(Math.log(2.0d) / ((Number) rn222Iterator.next()).doubleValue()));
        }
        rn222DecayConstants = rn222Constants;
        List<Double> rn220Lives = rn220HalfLives;
        ArrayList rn220Constants = new ArrayList(CollectionsKt.collectionSizeOrDefault(rn220Lives, 10));
        Iterator rn220Iterator = rn220Lives.iterator();
        while (rn220Iterator.hasNext()) {
            rn220Constants.add(Double.valueOf(Math.log(2.0d) / ((Number) rn220Iterator.next()).doubleValue()));
        }
        rn220DecayConstants = rn220Constants;
        CoroutineDispatcher coroutineDispatcher = Dispatchers.getDefault();
        MainCoroutineDispatcher mainDispatcher = Dispatchers.getMain();
        dispatcher = Dispatchers.getIO();
    }

    /**
     * st and tt are printed with an s suffix, and the doubles use Java's default string
     * conversion.
     */
    public static final String formatEstimate(int st, int tt, int isotope, double estimate, double activityPci, double activityBq) {
        return "st: " + st + "s, tt: " + tt + "s, Rn" + isotope + " => Estimate: " + estimate + ", Activity: " + activityPci + " pCi/L, " + activityBq + " Bq/m^3";
    }

    /**
     * Both matrices must be non-empty and rectangular, because sizes come from row 0. The column
     * count of matrix must equal the row count of other, or an IllegalArgumentException is thrown.
     * A 2×3 times a 3×4 gives a 2×4 whose cell [r][c] is the sum over k of matrix[r][k] ×
     * other[k][c].
     */
    public static final double[][] multiply(double[][] matrix, double[][] other) {
        int rows = matrix.length;
        int inner = matrix[0].length;
        int otherRows = other.length;
        int columns = other[0].length;
        if (inner == otherRows) {
            // New double arrays start at 0, and the triple loop below adds each product onto them.
            double[][] result = new double[rows][];
            for (int i = 0; i < rows; i++) {
                result[i] = new double[columns];
            }
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    for (int k = 0; k < otherRows; k++) {
                        result[row][column] = (matrix[row][k] * other[k][column]) + result[row][column];
                    }
                }
            }
            return result;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * Swaps rows and columns, so a 2×3 input becomes 3×2 with result[c][r] = matrix[r][c]. An
     * empty outer array throws at matrix[0].
     */
    public static final double[][] transpose(double[][] matrix) {
        int rows = matrix.length;
        int columns = matrix[0].length;
        double[][] result = new double[columns][];
        for (int i = 0; i < columns; i++) {
            result[i] = new double[rows];
        }
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                result[column][row] = matrix[row][column];
            }
        }
        return result;
    }
}
