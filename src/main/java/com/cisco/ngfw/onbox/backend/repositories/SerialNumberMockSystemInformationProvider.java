/*
 * Replaces the production serial-number provider in the dev, cloudmgr and test profiles with a
 * fixed serial, building a new SerialNumber on each call instead of asking a repository.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.models.SerialNumber;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"dev", "cloudmgr", "test"})
@CacheableSystemInformation
public class SerialNumberMockSystemInformationProvider extends SerialNumberSystemInformationProvider {

    @Override
    public SerialNumber getEntityObject() {
        SerialNumber serialNumber = new SerialNumber();
        serialNumber.setSerial("JAD1234567");
        return serialNumber;
    }

}
