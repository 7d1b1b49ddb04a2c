/*
 * Builds a shared buffer with a given block limit and writes events to it with no reader attached.
 * The buffer's heap status is replaced with one that always reports free memory. All writes in one
 * call must return true within five seconds in total.
 */
package com.cisco.smx.eventing.engine.sharedbuffer;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.common.util.HeapStatus;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The writer must not stall on the block limit while it fills blocks that no reader holds.
 */
class SharedBufferTest {

    private static SharedBuffer<String> buffer(int maxBlocks) {
        SharedBuffer<String> sb = new SharedBuffer<String>("test", maxBlocks, 4, 0, 0);
        // Reporting unlimited free memory and zero use keeps memory checks from refusing or
        // delaying writes, so only the block limit is exercised.
        sb.heapStatus = new HeapStatus() {
            @Override
            public long freeMemory() {
                return Long.MAX_VALUE;
            }

            @Override
            public double percentOfMemoryUsed() {
                return 0;
            }
        };
        return sb;
    }

    private static void write(SharedBuffer<String> sb, int count) {
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            for (int i = 0; i < count; i++) {
                assertTrue(sb.takeEvent("e" + i, SharedBuffer.PORT_INPUT));
            }
        });
    }

    @Test
    void oneBlockLimitStillFillsFirstBlock() {
        write(buffer(1), 4);
    }

    @Test
    void blocksWithoutReadersDoNotCountTowardsLimit() {
        // Forty writes under a two-block limit. With no reader attached, none of them may block or
        // return false.
        write(buffer(2), 40);
    }
}
