/*
 * Checks, under Robolectric's application start, that MyApp.appContext holds the running
 * application and that time-zone rules are installed.
 */
package nu.obtalix.RadonSniffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Test
    public void startSetsTheContextAndInstallsTheZoneRulesFromTheAsset() {
        assertSame(RuntimeEnvironment.getApplication(), MyApp.appContext);
        // Paris is one hour ahead of UTC in winter, so a +01:00 offset shows that the zone rules
        // resolved.
        assertEquals(ZoneOffset.ofHours(1), ZoneId.of("Europe/Paris").getRules().getOffset(Instant.parse("2020-01-01T00:00:00Z")));
    }
}
