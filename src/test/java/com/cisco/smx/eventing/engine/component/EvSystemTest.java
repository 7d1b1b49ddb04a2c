/*
 * Builds an EvSystem with every statistics hook stubbed out and adds two runnable components whose
 * run only counts down a latch. One test starts the components and waits until both have run. The
 * other stops them without starting them and checks each component's stop field.
 */
package com.cisco.smx.eventing.engine.component;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatisticsContainer;
import com.cisco.smx.eventing.event.QueryRecord;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runnable components that share a sequence value are all started and all stopped.
 */
class EvSystemTest {

    /**
     * The anonymous EvSystem's statistics methods do nothing and return null, so the tests
     * exercise only component handling.
     */
    private static EvSystem system() {
        return new EvSystem("test") {
            public void initStats() {
            }

            public void resetStats() {
            }

            public void updateStats(long now) {
            }

            public EvStatistics getStatistics(Class<? extends EvStatistics> type) {
                return null;
            }

            public EvStatisticsContainer getStatistics() {
                return null;
            }
        };
    }

    /**
     * run only counts down the given latch. The start test hands one latch to both components, so
     * it reaches zero only after both have run.
     */
    private static EvRunnableComponent<QueryRecord> component(String name, CountDownLatch started) {
        return new EvRunnableComponent<QueryRecord>(name) {
            @Override
            public void run() {
                started.countDown();
            }
        };
    }

    @Test
    void componentsSharingASequenceAllStart() throws Exception {
        CountDownLatch started = new CountDownLatch(2);
        EvSystem system = system();
        for (String name : new String[] { "first", "second" }) {
            system.addComponent(component(name, started));
        }

        system.startRunnableComponents();

        // Waits up to five seconds. A false result means at least one component's run never
        // executed.
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    @Test
    void componentsSharingASequenceAllStop() {
        EvSystem system = system();
        // A zero-count latch is enough, because this test never runs the components.
        EvRunnableComponent<QueryRecord> first = component("first", new CountDownLatch(0));
        EvRunnableComponent<QueryRecord> second = component("second", new CountDownLatch(0));
        system.addComponent(first);
        system.addComponent(second);

        system.stopRunnableComponents();

        // Reads the stop field directly. Both fields must be set by stopRunnableComponents, even
        // though neither component was started.
        assertTrue(first.stop && second.stop);
    }
}
