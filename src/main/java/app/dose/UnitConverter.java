/*
 * Maps the integer unit ids 0 to 3 to Isotope entries built from string resources, and scales
 * values by an entry's amount. Both maps are filled during class initialisation, so
 * MyApp.appContext must be set before the class is first used. units is built first, then isotopes
 * in the static block, following textual order.
 */
package app.dose;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import nu.obtalix.RadonSniffer.MyApp;
import nu.obtalix.RadonSniffer.R;

/** Converts a dose value from uSv to the user's chosen unit. */
public final class UnitConverter {

    /** All available units and their converters, keyed by unit id. */
    @SuppressLint("UseSparseArrays")
    public static Map<Integer, Isotope> units = new HashMap<Integer, Isotope>() {{
        // Here the fourth argument is the amount times 3600, or times 60 for counts; for mSv,
        // 1.0e-3 * 3600 gives 3.6.
        put(1, new Isotope(MyApp.appContext.getResources().getString(R.string.unit_mSv), 1.0e-3, MyApp.appContext.getResources().getString(R.string.unit_mSvhr), 1.0e-3 * 3600, "%.2f"));
        put(0, new Isotope(MyApp.appContext.getResources().getString(R.string.unit_uSv), 1.0, MyApp.appContext.getResources().getString(R.string.unit_uSvhr), 3600., "%.2f"));
        put(3, new Isotope(MyApp.appContext.getResources().getString(R.string.unit_cnts), 1.0, MyApp.appContext.getResources().getString(R.string.unit_cntsm), 1.0 * 60, "%.0f"));
        put(2, new Isotope(MyApp.appContext.getResources().getString(R.string.unit_mRem), 0.1, MyApp.appContext.getResources().getString(R.string.unit_mRemhr), 0.1 * 3600, "%.2f"));
    }};

    /** The same units per second, keyed by unit id. */
    public static Map<Integer, Isotope> isotopes;

    /**
     * Multiplies the value by the entry's amount, so id 2 with amount 0.1 turns 5.0 into 0.5; an
     * unknown id returns 1 whatever the value.
     */
    public static double convert (int units_to, double value) {
        if (units.containsKey(units_to)) {
            // Counts scale the value by the unit factor like the other units
            if (units_to == 3) {
                return units.get(units_to).amount * value;
            }
            return units.get(units_to).amount * value;
        } else {
            return 1;
        }
    }

    public static String unitName (int unit) {
        if (units.containsKey(unit)) {
            return units.get(unit).unit;
        } else {
            // An unknown id gives the placeholder NA rather than null.
            return "NA";
        }
    }

    static {
        // Per-second variants of the units.
        isotopes = new HashMap<Integer, Isotope>() {{
            // Unlike in units, the fourth argument equals the amount, and counts use a one-decimal
            // format.
            put(1, new Isotope(MyApp.appContext.getResources().getString(R.string.unit_mSv), 1.0e-3, MyApp.appContext.getResources().getString(R.string.unit_mSvhr), 1.0e-3, "%.2f"));
            put(0, new Isotope(MyApp.appContext.getResources().getString(R.string.unit_uSv), 1.0, MyApp.appContext.getResources().getString(R.string.unit_uSvhr), 1, "%.2f"));
            put(3, new Isotope(MyApp.appContext.getResources().getString(R.string.unit_cnts), 1.0, MyApp.appContext.getResources().getString(R.string.unit_cntss), 1, "%.1f"));
            put(2, new Isotope(MyApp.appContext.getResources().getString(R.string.unit_mRem), 0.1, MyApp.appContext.getResources().getString(R.string.unit_mRemhr), 0.1, "%.2f"));
        }};
    }

}
