/*
 * Base type for serial-number repositories: subclasses return the serial text from
 * getSerialNumber, which is declared transactional.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.SerialNumber;

import org.springframework.transaction.annotation.Transactional;

/**
 * Base class for serial number repositories.
 *
 */

public abstract class SerialNumberRepository extends OperationalEntityRepository<SerialNumber> {

    @Transactional
    public abstract String getSerialNumber();
}
