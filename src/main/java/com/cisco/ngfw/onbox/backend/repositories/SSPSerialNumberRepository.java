/*
 * Supplies the serial number on SSP platforms as a read-only entity. getSerialNumber goes through
 * getEntity, which asks the injected SerialNumberService once and keeps the result in the
 * serialNumber field for later calls; creation is refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SerialNumber;
import com.cisco.ngfw.onbox.ssp.service.SerialNumberService;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * SerialNumberRepository repository implementation for SSP platforms
 *
 */
public class SSPSerialNumberRepository extends SerialNumberRepository {


    @Autowired
    SerialNumberService chassisService;

    /**
     * Stays null until the first getEntity call fills it.
     */
    private SerialNumber serialNumber;
    private static Logger LOGGER = LoggerFactory.getLogger(SSPSerialNumberRepository.class);

    @Override
    public String getSerialNumber() {
        return getEntity(null, null).getSerial();
    }

    @Override
    public SerialNumber getEntity(String uuid, RepositoryParam<?> param) {
        // The uuid and param arguments are ignored, and after the first lookup the same instance
        // is returned on each call.
        if (serialNumber == null) {
            SerialNumber tmpSerial = new SerialNumber();
            tmpSerial.setSerial(chassisService.getObject().getSerial());
            serialNumber = tmpSerial;
        }
        return serialNumber;
    }

    @Override
    public SerialNumber createEntity(@NotNull Class<SerialNumber> entityClass, @NotNull SerialNumber nwObject,
            @NotNull RepositoryParam param) {
        // The serial comes only from SerialNumberService, so create logs the entity class name and
        // throws GENERAL.unknownError.
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError");
    }
}
