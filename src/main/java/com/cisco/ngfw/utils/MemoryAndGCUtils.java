/*
 * Samples heap usage and sums the counts and times of all collectors, then logs them after the
 * message on the perfLogger logger.
 */
package com.cisco.ngfw.utils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a message to the performance log together with the heap in use and the garbage
 * collections so far, so that each step can be matched with the memory it took.
 */
public class MemoryAndGCUtils {

    private static final Logger PERF_LOGGER = LoggerFactory.getLogger("perfLogger");

    public static void writeToPerfLog(String message) {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long gcCount = 0;
        long gcTime = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // A collector reports -1 when a value is undefined; clamping to 0 keeps that from
            // lowering the total.
            gcCount += Math.max(gc.getCollectionCount(), 0);
            gcTime += Math.max(gc.getCollectionTime(), 0);
        }
        // Shifting by 20 divides by 1,048,576 and drops the remainder, so 157,286,400 bytes print
        // as 150 MB.
        PERF_LOGGER.info(String.format("%s [heap used %d MB of %d MB, gc count %d, gc time %d ms]", message,
                heap.getUsed() >> 20, heap.getCommitted() >> 20, gcCount, gcTime));
    }
}
