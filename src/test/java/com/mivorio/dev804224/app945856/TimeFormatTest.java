/*
 * Checks TimeFormat.format on milliseconds: negative values and anything under a second show 0:00,
 * 605,999 truncates to 10:05, and 3,609,000 gains an hours field, 1:00:09.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void minutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("10:05", TimeFormat.format(605_999));
        assertEquals("1:00:09", TimeFormat.format(3_609_000));
    }
}
