/*
 * Exposes telemetry as a read-only operational entity. A read builds a new Telemetry object from
 * the values gathered by the telemetry reporter's populators, and a create is logged and refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.services.telemetry.TelemetryReporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.Telemetry;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TelemetryRepository extends OperationalEntityRepository<Telemetry> {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final TelemetryReporter telemetryReporter;

    @Autowired
    public TelemetryRepository(TelemetryReporter telemetryReporter) {
        this.telemetryReporter = telemetryReporter;
    }

    @Override
    public Telemetry getEntity(String uuid, RepositoryParam<?> param) {
        // The populators run again on every read, so the returned data reflects the moment of the
        // request rather than a stored snapshot.
        final SseMessage sseMessage = telemetryReporter.executePopulators();
        final Telemetry telemetry = new Telemetry();
        telemetry.setTelemetryData(sseMessage.values());
        return telemetry;
    }

    @Override
    public Telemetry createEntity(@NotNull Class<Telemetry> entityClass, @NotNull Telemetry newObject, @NotNull RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        // Create is not supported for telemetry, so the attempt is recorded in the cloud services
        // log before the generic unknown-error key is thrown.
        throw new ApplicationException("GENERAL.unknownError");
    }
}
