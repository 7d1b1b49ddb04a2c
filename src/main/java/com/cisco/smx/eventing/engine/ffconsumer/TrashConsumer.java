package com.cisco.smx.eventing.engine.ffconsumer;

import com.cisco.smx.common.util.RateCalculator;
import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.event.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a demo consumer that reads events from the {@link EvManager} to
 * just trash them. It can be used to test the various performance aspects
 * of the system.
 *
 */
public class TrashConsumer extends EvEventReader<Event> {

    public TrashConsumer(String name) {
        super(name);
    }

    private static Logger logger = LoggerFactory.getLogger(TrashConsumer.class);

    @Override
    public void run() {
        logger.info("Starting Trash Consumer", getClass());
        long count = 0;
        // The rate is computed from the running count, starting at zero.
        RateCalculator rateTool = new RateCalculator(count);
        while (!stop) {
            try {
                if (getEvent() != null) {
                    count++;
                    // Logged every 100000 events to keep logging from slowing the throughput being
                    // measured.
                    if (count % 100000 == 0) {
                        logger.info("TrashConsumer RATE: " + rateTool.calculateRate(count), getClass());
                    }
                }
            } catch (InterruptedException e) {
                logger.error("Interrupt received in TrashConsumer(stopping thread): " + e.getMessage(), getClass());
                break;
            }

        }

        logger.info("Trash consumer stopped.",getClass());
    }
}
