/*
 * Assembles one telemetry record and sends it off box: executePopulators starts an SseMessage
 * builder with a fixed header (record type, schema version, creation time), lets each injected
 * TelemetryPopulator append its own section in class-name order, and builds the message;
 * sendTelemetry then hands that message to the SseConnector. The populator list is the only state
 * shared between calls, and it is replaced whenever Spring injects it.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry;

import com.cisco.ngfw.onbox.backend.services.telemetry.populator.TelemetryPopulator;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.external.sse.SseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultTelemetryReporter implements TelemetryReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Starts empty so that executePopulators still yields a header-only message when no
     * TelemetryPopulator beans exist, since the setter is optional.
     */
    private List<TelemetryPopulator> populatorClasses = new ArrayList<>(0);

    private static final String RECORD_VERSION = "recordVersion";
    private static final String RECORDED_AT = "recordedAt";
    // Current schema version that this code is creating.
    private static final String SCHEMA_VERSION = "1.4";
    private static final String RECORD_TYPE = "recordType";
    private static final String CST_FDM = "CST_FDM";

    private final SseConnector sseConnector;
    private final ApplicationContext applicationContext;

    @Autowired
    public DefaultTelemetryReporter(SseConnector sseConnector, ApplicationContext applicationContext) {
        this.sseConnector = sseConnector;
        this.applicationContext = applicationContext;
    }

    @Autowired(required = false)
    public void setPopulatorClasses(List<TelemetryPopulator> telemetryPopulators) {
        // Sorts the injected list in place by fully qualified class name, so populators run and
        // append their sections in the same order on every run.
        Collections.sort(telemetryPopulators, Comparator.comparing(o -> o.getClass().getName()));
        this.populatorClasses = telemetryPopulators;
    }

    @Override
    public SseMessage executePopulators() {
        SseMessage.Builder telemetryBuilder = SseMessage.newBuilder();
        telemetryBuilder.append(RECORD_TYPE, CST_FDM);
        telemetryBuilder.append(RECORD_VERSION, SCHEMA_VERSION);
        // Epoch milliseconds at build time, taken before any populator runs.
        telemetryBuilder.append(RECORDED_AT, System.currentTimeMillis());
        populatorClasses.forEach( populator -> populator.populateObject(telemetryBuilder));
        return telemetryBuilder.build();
    }

    @Override
    public void sendTelemetry() throws SseConnectorException {
        SseMessage telemetry = executePopulators();
        sseConnector.sendMessage(telemetry);
    }

}
