/*
 * Checks TriggerInfo's schedule arithmetic against fixed calendars. getNextSchedule moves from a
 * reference time to the next ticked weekday at the stored hour and minute. timeIsOverToday reports
 * whether that time has passed on a scheduled day.
 */
package org.norrenex.muu.tubetter.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The schedule rules that decide whether a schedule trigger is due. */
public class TriggerScheduleTest {

    private static TriggerInfo fridayAt930() {
        TriggerInfo trigger = new TriggerInfo();
        trigger.setScheduleFriday(true);
        trigger.setScheduleTime(9);
        trigger.setScheduleMin(30);
        return trigger;
    }

    /** Friday 2026-12-18 at the given time. */
    private static Calendar friday(int hour, int minute) {
        // The GregorianCalendar constructor uses the default time zone, so both methods are
        // checked in local time.
        return new GregorianCalendar(2026, Calendar.DECEMBER, 18, hour, minute, 0);
    }

    @Test
    public void theNextScheduleIsTodayUntilItsMinuteHasPassedThenTheNextScheduledDay() {
        TriggerInfo trigger = fridayAt930();

        Calendar before = trigger.getNextSchedule(friday(9, 0));
        assertEquals(18, before.get(Calendar.DAY_OF_MONTH));
        assertEquals(30, before.get(Calendar.MINUTE));
        // At exactly the scheduled minute, the same Friday is still next: the boundary is
        // inclusive.
        assertEquals(18, trigger.getNextSchedule(friday(9, 30)).get(Calendar.DAY_OF_MONTH));
        // One minute later, the only ticked day is seven days ahead.
        assertEquals("a week later", 25, trigger.getNextSchedule(friday(9, 31)).get(Calendar.DAY_OF_MONTH));

        trigger.setScheduleMonday(true);
        // With Monday also ticked, 10:00 on Friday moves three days ahead to Monday, not seven
        // days ahead to Friday.
        assertEquals("wraps to Monday", 21, trigger.getNextSchedule(friday(10, 0)).get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void theTimeIsOverOnlyOnAScheduledDayStrictlyAfterItsMinute() {
        TriggerInfo trigger = fridayAt930();

        // At the scheduled minute itself the time is not yet over, which matches the inclusive
        // boundary of getNextSchedule.
        assertFalse(trigger.timeIsOverToday(friday(9, 30).getTimeInMillis()));
        assertTrue(trigger.timeIsOverToday(friday(9, 31).getTimeInMillis()));
        assertFalse("Thursday", trigger.timeIsOverToday(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 23, 0).getTimeInMillis()));
    }
}
