/*
 * Checks that running an HPM worker task for a device built only in the test logs exactly one
 * message, which names the device by its hostname. A Log4j appender is attached to the task's
 * logger for the run and collects each formatted message as a string.
 */
package com.cisco.smx.reporting.monitor.data.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import model.Model;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class HPMWorkerTaskTest {

    @Test
    void pollOfADeviceNotInTheInventoryLogsItsHostname() {
        Model.Device device = Model.Device.newBuilder().setUid(43).setNameAddress("127.0.0.43").setHostname("fw43")
                .setHwType(Model.Device.Hw_type.ASA).build();
        HPMDataCollectionObj data = new HPMDataCollectionObj();
        data.setDevice(device);
        List<String> logged = new ArrayList<>();
        // With no filter every event that reaches the appender is kept, and only the formatted
        // message text is stored, so the assertion compares plain strings.
        AbstractAppender appender = new AbstractAppender("hpm", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        // Log4j delivers events only to started appenders.
        appender.start();
        // The cast to the core Logger is needed because only that class offers addAppender. It
        // holds only while Log4j core is the logging backend.
        Logger logger = (Logger) LogManager.getLogger(HPMWorkerTask.class);
        logger.addAppender(appender);
        try {
            new HPMWorkerTask(data).run();
        } finally {
            // Removing the appender in finally stops it from capturing later tests' messages even
            // if run throws.
            logger.removeAppender(appender);
        }

        // Exactly one message is expected, and it uses the hostname fw43, not the uid 43 or the
        // address 127.0.0.43.
        assertEquals(List.of("Device is not found fw43"), logged);
    }
}
