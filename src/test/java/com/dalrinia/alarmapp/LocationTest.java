/*
 * Tests location through `Script`: initGps binds LocationService and getLocation answers its last
 * fix, while the AMap service polls on a timer. The methods run in name order because the bound
 * service keeps logging results across the test.
 */
package com.dalrinia.alarmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Named in the order they run: LocationService, once bound, keeps logging its own results. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationTest {

    @Test
    public void getLocationAnswersTheLastFixOfTheBoundService() throws Exception {
        Script script = new Script();
        // Before any fix, getLocation answers 0.0|0.0|; the service is printed because it was
        // bound.
        String output = script.run("initGps [\"g\"]", "getLocation [\"l1\"]");
        assertTrue(output, output.contains("callback g 1 false 999"));
        assertTrue(output, output.contains("service com.dalrinia.alarmapp.LocationService"));
        assertTrue(output, output.contains("callback l1 1 false 0.0|0.0|"));

        output = script.run("wait 3000", "gps 31.2 121.5", "wait 1000", "getLocation [\"l2\"]");
        // The reported coordinates are not the raw fix, e.g. 31.2 and 121.5 come back near 31.1979
        // and 121.5044, so the pattern matches only their leading digits.
        assertTrue(output, output.matches("(?s).*callback l2 1 false 31\\.1979\\d*\\|121\\.5044\\d*\\|\n.*"));
        output = script.run("gps 32.2 120.5", "wait 1000", "getLocation [\"l3\"]");
        assertTrue(output, output.matches("(?s).*callback l3 1 false 32\\.19\\d*\\|120\\.50\\d*\\|\n.*"));
        // With no GPS for about 30 s AMap reports failures (error 10); the last fix stays.
        output = script.run("wait 35000", "getLocation [\"l4\"]");
        assertTrue(output, output.matches("(?s).*callback l4 1 false 32\\.19\\d*\\|120\\.50\\d*\\|\n.*"));
    }

    @Test
    public void aMapServiceAsksAgainOnEveryTick() throws Exception {
        Script script = new Script();
        String output = script.run("start AMapLocationService", "wait 6500");
        assertTrue(output, output.contains("service com.dalrinia.alarmapp.AMapLocationService"));
        // Splitting with limit -1 yields one more piece than there are occurrences, so this counts
        // three timer requests in 6.5 s.
        assertEquals(output, 3, output.split("onCreate,Timer", -1).length - 1);
        assertTrue(output, output.contains("LocationService: 定位SDK错误码："));
        // A second start replaces the timer: one request every 3 s still.
        output = script.run("start AMapLocationService", "wait 3500");
        // After the second start, 3.5 s holds two requests.
        assertEquals(output, 2, output.split("onCreate,Timer", -1).length - 1);
    }
}
