/*
 * Creates a PartitionTimeRotator with one daily period and a one-hour offset, asks it for the next
 * rotation time, and stops it in every case.
 */
package com.cisco.smx.eventing.engine.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A daily rotation one hour before the day boundary, asked for after that hour has begun, is the
 * next day's.
 */
class PartitionTimeRotatorTest {

    @Test
    void nextRotationAfterTheOffsetHourIsTomorrows() throws Exception {
        long day = PartitionTimeRotator.DAILY;
        long hour = PartitionTimeRotator.HOURLY;
        PartitionTimeRotator rotator = new PartitionTimeRotator(null, new Vector<Long>(List.of(day)),
                new Vector<Long>(List.of(hour)));
        try {
            // Now is half an hour before the end of day 101, so that day's rotation point, 101
            // days minus one hour, has already passed. The next one is 102 days minus one hour.
            assertEquals(102 * day - hour, rotator.getNextOffset(101 * day - hour / 2));
        } finally {
            rotator.stop();
        }
    }
}
