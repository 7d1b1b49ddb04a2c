/*
 * In the production profile, supplies the serial number for system information by delegating to
 * whichever SerialNumberRepository is injected.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.models.SerialNumber;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("production")
@CacheableSystemInformation
public class SerialNumberSystemInformationProvider implements SystemInformationProvider<SerialNumber> {

    @Autowired
    SerialNumberRepository serialNumberRepository;

    @Override
    public SerialNumber getEntityObject() {
        // Both repository implementations shown here ignore the "default" uuid and the null param
        // and return their cached entity.
        return serialNumberRepository.getEntity("default", null);
    }

    @Override
    public Class<SerialNumber> providingType() {
        return SerialNumber.class;
    }
}
