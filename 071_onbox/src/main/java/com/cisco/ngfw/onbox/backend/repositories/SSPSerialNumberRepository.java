/*
 * Serves the serial number as a SerialNumber entity read from the chassis service and cached on
 * this instance after the first read; creating an entity is refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SerialNumber;
import com.cisco.ngfw.onbox.ssp.service.SerialNumberService;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SSPSerialNumberRepository extends SerialNumberRepository {

    @Autowired
    SerialNumberService chassisService;

    private SerialNumber serialNumber;

    private static Logger LOGGER = LoggerFactory.getLogger(SSPSerialNumberRepository.class);

    @Override
    public String getSerialNumber() {
        return getEntity(null, null).getSerial();
    }

    @Override
    public SerialNumber getEntity(String uuid, RepositoryParam<?> param) {
        // Built once per instance. Later calls return the cached object and ignore uuid and param,
        // so changes in the chassis service after the first read are not seen.
        if (serialNumber == null) {
            SerialNumber tmpSerial = new SerialNumber();
            // Only the serial field is copied into a fresh SerialNumber. The cast requires
            // getObject to return a SerialNumber.
            tmpSerial.setSerial(((SerialNumber) chassisService.getObject()).getSerial());
            serialNumber = tmpSerial;
        }
        return serialNumber;
    }


    @Override
    public SerialNumber createEntity(@NotNull Class<SerialNumber> entityClass, @NotNull SerialNumber nwObject, @NotNull RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        // Create always fails after logging, with a generic error key and no message arguments.
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }
}
