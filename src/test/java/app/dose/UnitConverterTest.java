/*
 * Checks UnitConverter's rate conversions, its unit names and one isotope dose factor, then checks
 * that DoseCollector's sample count does not simply grow with each addSample call.
 */
package app.dose;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import nu.obtalix.RadonSniffer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {
    @Test
    public void ratesPerSecondConvertToEachUnitPerHour() {
        // A rate of 2 per second is 7200 per hour; unit 1 gives that over 1000, unit 2 over 10,
        // and unit 3 gives 60 times the input.
        assertEquals(7200, UnitConverter.convert(0, 2), 1e-9);
        assertEquals(7.2, UnitConverter.convert(1, 2), 1e-9);
        assertEquals(720, UnitConverter.convert(2, 2), 1e-9);
        assertEquals(60, UnitConverter.convert(3, 1), 1e-9);
        assertEquals(120, UnitConverter.convert(3, 2), 1e-9);
        // Unit 7 has no conversion here: the result is 1 and its name is NA.
        assertEquals(1, UnitConverter.convert(7, 2), 0);

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.unit_mSvhr), UnitConverter.unitName(1));
        assertEquals("NA", UnitConverter.unitName(7));
        assertEquals(0.1, UnitConverter.isotopes.get(2).doseFactor, 0);
    }

    @Test
    public void twoElementSamplesStillClosePeriods() {
        DoseCollector c = new DoseCollector();
        for (int i = 0; i < 16; i++) {
            c.addSample(2, 2.0);
        }
        // After 16 calls the count is 2, not 16.
        assertEquals(2, c.sampleCount, 0);
    }
}
