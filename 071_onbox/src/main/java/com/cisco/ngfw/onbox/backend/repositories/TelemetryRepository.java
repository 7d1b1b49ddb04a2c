/*
 * Exposes telemetry as a read-only entity: each getEntity call builds a new Telemetry whose data
 * map is filled by the populators in TelemetryUtils, and create requests are rejected.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.util.telemetry.utils.TelemetryUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.Telemetry;

import java.util.LinkedHashMap;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository for Telemetry.
 */
@Component
public class TelemetryRepository extends OperationalEntityRepository<Telemetry> {

    @Autowired
    TelemetryUtils telemetryUtils;

    private static Logger LOGGER = LoggerFactory.getLogger(TelemetryRepository.class);

    /**
     * Getter will fetch all the Telemetry data.
     */
    @Override
    public Telemetry getEntity(String uuid, RepositoryParam<?> param) {
        // LinkedHashMap keeps entries in the order the populators insert them, and a fresh map per
        // call means no data carries over between requests.
        LinkedHashMap<String, Object> TelemetryData = new LinkedHashMap<>();
        telemetryUtils.executePopulators(TelemetryData);
        Telemetry telemetry = new Telemetry();
        telemetry.setTelemetryData(TelemetryData);
        return telemetry;
    }

    /**
     * Creating object of Telemetry class is not support.
     */
    @Override
    public Telemetry createEntity(@NotNull Class<Telemetry> entityClass, @NotNull Telemetry newObject, @NotNull RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError");
    }

}
