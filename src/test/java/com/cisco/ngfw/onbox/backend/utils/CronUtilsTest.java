/*
 * Checks adjustToQuartzCron on six-field cron strings.
 */
package com.cisco.ngfw.onbox.backend.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CronUtilsTest {

    @Test
    void springDayFieldsTurnIntoQuartzOnes() throws Exception {
        // Day-of-week numbers rise by one, for example 2 to 3 and 0 to 1. The day field that is
        // not set becomes ?.
        assertEquals("0 0 18-4 ? * 3", CronUtils.adjustToQuartzCron("0 0 18-4 * * 2"));
        assertEquals("0 0 2 ? * 1", CronUtils.adjustToQuartzCron("0 0 2 ? * 0"));
        assertEquals("0 0 2 * * ?", CronUtils.adjustToQuartzCron("0 0 2 * * *"));
    }

    @Test
    void occurrenceAndStepAreNotShiftedAsDays() throws Exception {
        // Only the day numbers shift: the #2 and the /2 stay as they are.
        assertEquals("0 0 2 ? * 6#2", CronUtils.adjustToQuartzCron("0 0 2 ? * 5#2"));
        assertEquals("0 0 2 ? * 2-6/2", CronUtils.adjustToQuartzCron("0 0 2 ? * 1-5/2"));
    }
}
