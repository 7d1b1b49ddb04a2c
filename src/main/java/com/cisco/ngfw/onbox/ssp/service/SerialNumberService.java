/*
 * Reads serial number data from the SSP chassis, mapping between the onbox SerialNumber model and
 * the SSPChassis model through a converter registered after construction. Each fetch builds a repo
 * through RetrofitUtils, runs the call and returns the response body. All three SSP config hooks
 * throw VAL.invalidUsage, so only the fetch methods can be used. Every failed hook reports its own
 * method name and the runtime class name.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SerialNumber;
import com.cisco.ngfw.onbox.ssp.models.SSPChassis;
import com.cisco.ngfw.onbox.ssp.repos.SerialNumberRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  Get Serial number of devices
 * 
 */
@Component
public class SerialNumberService extends BaseService<SerialNumber, SSPChassis> {
    @Autowired
    RetrofitUtils retrofitUtils;
    
    /**
     * Set up the converter factory.
     */
    @PostConstruct
    public void initializeChassisService() {
        createConverterFactory(SerialNumber.class, SSPChassis.class); 
    }
    
    private SerialNumberRepo getChassisRepo() {
        // objType is SSPChassis here, while the other services pass the onbox model;
        // HTTPRetrofitUtils does not use objType when building the repo.
        return retrofitUtils.getRetrofit(SerialNumberRepo.class, SSPChassis.class, ngfwJsonConverter, true);
    }
    
    @Override
    protected SerialNumber getObjectImpl() throws IOException {
        return retrofitUtils.execute(getChassisRepo().getObject()).body();
    }
    
    @Override
    protected SSPChassis getSSPObjectFromChassisImpl() throws IOException {
        // Goes through getSSPChassisObject, while the other repos name this
        // getSSPObjectFromChassis.
        return retrofitUtils.execute(getChassisRepo().getSSPChassisObject()).body();
    }
    
    @Override
    protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getChassisRepo().getJsonNodeFromChassis()).body();
    }
    
    @Override
    public String getDnOfSSPObject() {
        // Throws on any call; the arguments are the method name and the runtime simple class name.
        throw new ApplicationException("VAL.invalidUsage", new String[] {"getDnOfSSPObject", getClass().getSimpleName()});
    }
    
    @Override
    public Integer getSSPConfigMergeLevel() {
        throw new ApplicationException("VAL.invalidUsage", new String[] {"getSSPConfigMergeLevel", getClass().getSimpleName()});
    }

    @Override
    public String getSSPOtherKeysToReplace() {
        throw new ApplicationException("VAL.invalidUsage", new String[] {"getSSPOtherKeysToReplace", getClass().getSimpleName()});
    }

}
