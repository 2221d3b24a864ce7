/*
 * Checks DateTime's Gson adapter on its own. On reading it must handle a Z zone, numeric offsets
 * with or without a colon, fractions of any length, or no zone at all, and it must reject other
 * forms with JsonParseException. On writing it must give UTC truncated to the second. Expected
 * instants are built with a UTC Calendar, so they do not depend on the machine's zone, except in
 * the test that reads a time with no zone.
 */
package com.prilato.android.gamecenter.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/** Dates as the request layer reads and writes them: a Gson with DateTime's adapter. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeGsonTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new DateTime.GsonAdapter())
            .create();

    /**
     * Wraps the text in quotes so that Gson hands a JSON string to the adapter.
     */
    private long read(String value) {
        return gson.fromJson("\"" + value + "\"", DateTime.class).getMillis();
    }

    /**
     * month is 1-based here and is turned into Calendar's 0-based month. clear() first drops every
     * field left over from the current time, milliseconds included.
     */
    private static long utc(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTimeInMillis();
    }

    @Test
    public void readsUtcWithAndWithoutFraction() {
        assertEquals(utc(2021, 3, 4, 5, 6, 7, 0), read("2021-03-04T05:06:07Z"));
        assertEquals(utc(2021, 3, 4, 5, 6, 7, 123), read("2021-03-04T05:06:07.123Z"));
        // a fraction is a fraction of a second, however many digits it has
        assertEquals(utc(2021, 3, 4, 5, 6, 7, 123), read("2021-03-04T05:06:07.1234567Z"));
        // .5 is half a second, 500 ms, not 5 ms.
        assertEquals(utc(2021, 3, 4, 5, 6, 7, 500), read("2021-03-04T05:06:07.5Z"));
    }

    @Test
    public void readsAnOffsetWithAndWithoutFraction() {
        // +0200 puts local time two hours ahead of UTC, so 05:06:07 there is 03:06:07 UTC; -0300
        // gives 08:06:07.
        assertEquals(utc(2021, 3, 4, 3, 6, 7, 0), read("2021-03-04T05:06:07+0200"));
        assertEquals(utc(2021, 3, 4, 8, 6, 7, 0), read("2021-03-04T05:06:07-0300"));
        assertEquals(utc(2021, 3, 4, 3, 6, 7, 0), read("2021-03-04T05:06:07+02:00"));
        assertEquals(utc(2021, 3, 4, 3, 6, 7, 250), read("2021-03-04T05:06:07.250+0200"));
        // Seven fraction digits and a colon in the offset together: .2500000 is 250 ms.
        assertEquals(utc(2021, 3, 4, 3, 6, 7, 250), read("2021-03-04T05:06:07.2500000+02:00"));
    }

    @Test
    public void readsNoZoneAsLocalTime() {
        // With no zone the text is read in the default zone, so the expected value comes from a
        // default-zone Calendar; month 0 is January.
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(2021, 0, 4, 5, 6, 7);
        assertEquals(local.getTimeInMillis(), read("2021-01-04T05:06:07"));
    }

    @Test
    public void rejectsAnUnknownForm() {
        try {
            read("04/03/2021 05:06");
            fail("an unknown date form must not parse");
        } catch (JsonParseException expected) {
            // the error reaches the caller of fromJson
        }
    }

    @Test
    public void writesUtcToTheSecondWhateverTheLocalZone() {
        // The default zone is moved to one far from UTC and restored in finally, so other tests
        // see the original zone.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            DateTime date = new DateTime(utc(2021, 12, 31, 23, 59, 58, 900));
            String json = gson.toJson(date);
            // The 900 ms are dropped on writing, so reading the text back gives only the whole
            // second.
            assertEquals("\"2021-12-31T23:59:58Z\"", json);
            assertEquals(utc(2021, 12, 31, 23, 59, 58, 0), gson.fromJson(json, DateTime.class).getMillis());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
