package com.oblarel.utility;

import android.content.Context;

import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilityTest {

    @Test
    public void gpsPointsMoveToTheMapDatumInsideChinaOnlyAndComeBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Shanghai: the map datum is shifted by some hundred meters, and the way back lands on the GPS point.
        double[] map = AMapLocationUtility.correctCoordinate(121.4737, 31.2304, context);
        double shift = LocationUtility.calculateDistance(31.2304, 121.4737, map[1], map[0]);
        assertTrue(shift > 100 && shift < 1000);
        double[] gps = AMapLocationUtility.reverseCorrectCoordinate(map[0], map[1], context);
        assertTrue(AMapLocationUtility.distanceBetween(31.2304, 121.4737, gps[1], gps[0]) < 5);
        // Paris is outside China: both datums agree.
        double[] paris = AMapLocationUtility.correctCoordinate(2.3522, 48.8566, context);
        assertEquals(2.3522, paris[0], 1e-9);
        assertEquals(48.8566, paris[1], 1e-9);
    }

    @Test
    public void distancesAreGreatCircleMetersAndFixTheZoomThatShowsThem() {
        // Beijing to Shanghai is about 1067 km; whole meters only.
        double km = LocationUtility.calculateDistance(39.9042, 116.4074, 31.2304, 121.4737) / 1000;
        assertEquals(1067, km, 5);
        assertEquals(Math.floor(km * 1000), km * 1000, 0);
        assertEquals(km * 1000, AMapLocationUtility.distanceBetween(39.9042, 116.4074, 31.2304, 121.4737), 4000);
        // One kilometre fits a street-level zoom, a thousand kilometres a country-level one.
        double[] a = {116.40, 39.90};
        double[] b = {116.41, 39.90};
        int near = LocationUtility.calculateZoomLevel(a, b, a, b, 800, 480);
        double[] c = {121.47, 31.23};
        int far = LocationUtility.calculateZoomLevel(a, c, a, c, 800, 480);
        assertTrue(near >= 14 && far <= 7 && far >= 2);
    }

    @Test
    public void theTimeZoneOfAPlaceIsThatOfTheNearestKnownPlaceWithin100Km() {
        AppHost.prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Asia/Shanghai", AMapLocationUtility.getTimeZoneId(121.50, 31.20, context));
        assertEquals("Asia/Urumqi", LocationUtility.getTimeZoneId(87.60, 43.80, context));
        assertNull(LocationUtility.getTimeZoneId(-150.0, 0.0, context));
    }

    @Test
    public void aPlaceThatIsItselfAKnownPlaceKeepsItsOwnTimeZone() {
        AppHost.prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        // Guangzhou is a known place; Hong Kong lies within 100 km of it but is farther.
        assertEquals("Asia/Shanghai", LocationUtility.getTimeZoneId(113.2644, 23.1291, context));
    }
}
