/*
 * Checks the Utility and ISODateUtils helpers for dates, screen sizes, EXIF coordinates, rounding
 * and zipped text under Robolectric. The date test sets the default zone to Asia/Shanghai, because
 * every zone-less parse or format reads that default. It runs its assertions in a separate method
 * and restores the device zone afterward. The size test runs with the hdpi qualifier, so dip
 * conversion uses a fixed density.
 */
package com.oblarel.utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void datesAreReadAndWrittenInTheZoneOfThePlaceTheyHappened() {
        TimeZone deviceZone = TimeZone.getDefault();
        // Shanghai is UTC+8 all year, so 00:30 UTC is 08:30 on the wall clock, and the expected
        // strings below hold on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            readsAndWritesDates();
        } finally {
            // Restoring in finally keeps later tests in the same JVM from inheriting Shanghai,
            // even when an assertion inside has thrown.
            TimeZone.setDefault(deviceZone);
        }
    }

    private static void readsAndWritesDates() {
        // A waypoint at 09:30 in Tokyo is 08:30 in Shanghai.
        long time = Utility.parseDateInZone("2017-07-14 09:30", "Asia/Tokyo", "yyyy-MM-dd HH:mm");
        assertEquals("2017-07-14 08:30", Utility.formatDateTime(time));
        assertEquals("2017.07.14 09:30", Utility.formatDateInZone(time, "Asia/Tokyo", "yyyy.MM.dd HH:mm"));
        // Text that does not fit the pattern yields -1 rather than an exception, so callers must
        // test for it.
        assertEquals(-1, Utility.parseDateInZone("14/07/2017", "Asia/Tokyo", "yyyy-MM-dd HH:mm"));
        // Server dates with and without zone.
        assertEquals(time, ISODateUtils.parse("2017-07-14T00:30:00Z").getTime());
        // 09:30 at +0900 is the same instant as 00:30 UTC.
        assertEquals(time, ISODateUtils.parse("2017-07-14T09:30:00.250+0900").getTime());
        // With no zone in the text, the default zone is used, and 08:30 in Shanghai is that same
        // instant again.
        assertEquals(time, ISODateUtils.parse("2017-07-14 08:30").getTime());
        // Output carries no offset and is written in the default zone.
        assertEquals("2017-07-14T08:30:00", ISODateUtils.format(time));
        // An unreadable date gives null, not an exception.
        assertNull(ISODateUtils.parse("yesterday"));

        long lateEvening = Utility.parseDateTime("2017-07-14 23:59");
        long nextMorning = Utility.parseDateTime("2017-07-15 00:01");
        assertFalse(Utility.isSameDay(lateEvening, nextMorning));
        // Days are counted by calendar date, not by 24-hour spans: two minutes across midnight
        // count as 1.
        assertEquals(1, Utility.daysBetween(nextMorning, lateEvening));
        // 14 July to 14 August spans July's 31 days; the 08:00 versus 23:59 times do not cut it to
        // 30.
        assertEquals(31, Utility.daysBetween(lateEvening, Utility.parseDateTime("2017-08-14 08:00")));
        // Months are numbered from 1 here, so 8 is August.
        assertEquals("Aug", Utility.getMonthAbbr(8));
        assertEquals("AUG", Utility.getMonthAbbrUpper(8));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void sizesCoordinatesAndStoredTextKeepTheirValue() {
        // hdpi is 1.5 px per dip: 3 × 1.5 = 4.5 rounds up to 5.
        assertEquals(5, Utility.dipToPx(RuntimeEnvironment.getApplication(), 3));
        // 65 × 1.5 = 97.5 rounds up to 98.
        assertEquals(98, Utility.dipToPx(RuntimeEnvironment.getApplication(), 65));
        // EXIF coordinates: degrees, minutes and seconds, truncated.
        assertEquals("39/1,54/1,15/1", Utility.toGpsCoordinateString(39.9042));
        // The sign stays on the degrees only: 0.4074 × 60 = 24.444 gives 24 minutes, and 0.444 ×
        // 60 = 26.64 truncates to 26 seconds.
        assertEquals("-116/1,24/1,26/1", Utility.toGpsCoordinateString(-116.4074));
        // 12.345 is floored to 12.34 rather than rounded to 12.35.
        assertEquals(12.34f, Utility.floorTo2Decimals(12.345f), 1e-4);
        // Offline trips keep their waypoints zipped.
        String json = "{\"days\":[\"北京\",\"上海\"]}";
        // Chinese text checks that non-ASCII characters survive the zip and unzip round trip.
        byte[] zipped = Utility.zipString(json);
        assertTrue(zipped.length > 0);
        assertEquals(json, Utility.unzipToString(zipped));
        // Null input gives null rather than an empty array.
        assertNull(Utility.zipString(null));
    }
}
