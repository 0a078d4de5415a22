package com.taldatix.panelsync;

import static org.junit.Assert.*;

import android.os.SystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanodor.appkit.AppKitException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rules of the core value classes that the plugins rest on: configuration keys and defaults,
 * the app time and time resolutions.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void configurationDefaultsOverridesAndBadValues() {
        Configuration defaults = Configuration.of(null);
        assertEquals(0.045f, defaults.getBatteryDowngradeRate(false), 0f);
        assertEquals(0.065f, defaults.getBatteryDowngradeRate(true), 0f);
        assertEquals(15 * 60 * 1000L, defaults.getActiveDuration());
        assertEquals("$^", defaults.getAppTrackInclusionFilter());

        Map<String, String> values = new HashMap<>();
        values.put("active_duration", "1000");
        values.put("internal_app.list", "a,b");
        values.put("feature.internal_app", "true");
        Configuration set = Configuration.of(values);
        assertEquals(1000L, set.getActiveDuration());
        assertArrayEquals(new String[]{"a", "b"}, set.getInternalAppList());

        values.put("active_duration", "soon");
        try {
            set.getActiveDuration();
            fail("a bad number is an AppKitException");
        } catch (AppKitException expected) {
            assertTrue(expected.getCause() instanceof NumberFormatException);
        }
    }

    @Test
    public void timeCountsFromTheLastSyncAndResolutionsFallBackToMinutes() {
        Time.sync(1_000_000L);
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        assertEquals(1_003_000L, Time.instance().now());

        assertEquals(TimeResolution.WEEKS, TimeResolution.from("Weeks"));
        assertEquals(TimeResolution.MINUTES, TimeResolution.from("Fortnights"));
        assertEquals(TimeResolution.YEARS.getDuration().getMillis(),
                12 * TimeResolution.MONTHS.getDuration().getMillis());
    }
}
