/*
 * Reads NTP (date-time service) settings from the SSP platform, mapping between the onbox NTP
 * model and the SSP DateTimeSvc model through a converter registered after construction. Each
 * fetch builds a repo through RetrofitUtils, runs the call and returns its body, which is null on
 * a non-2xx response. It reports a merge level of 1. Asking for other keys to replace throws
 * VAL.invalidUsage.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.ssp.models.DateTimeSvc;
import com.cisco.ngfw.onbox.ssp.repos.NTPRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SSP service for NTP resource
 * 
 */
@Component
public class NTPService extends BaseService<NTP, DateTimeSvc> {
    @Autowired
    RetrofitUtils retrofitUtils;
    
    private NTPRepo getNtpRepo() {
        // A new client and repo are built per call, with verbose body logging.
        return retrofitUtils.getRetrofit(NTPRepo.class, NTP.class, ngfwJsonConverter, true);
    }
   
    @PostConstruct
    public void initializeNTPService() {
    	createConverterFactory(NTP.class, DateTimeSvc.class);
    }
   
    @Override
    protected NTP getObjectImpl() throws IOException {
        return retrofitUtils.execute(getNtpRepo().getObject()).body();
    }
    
    @Override
    protected DateTimeSvc getSSPObjectFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getNtpRepo().getSSPObjectFromChassis()).body();
    }
    
    @Override
    protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
        return retrofitUtils.execute(getNtpRepo().getJsonNodeFromChassis()).body();
    }
    
    @Override
    public String getDnOfSSPObject() {
        // Returned as a bare path with no dn= prefix.
        return "sys/service/datetime-svc";
    }

    @Override
    public Integer getSSPConfigMergeLevel() {
        return 1;
    }

    @Override
    public String getSSPOtherKeysToReplace() {
        // The message arguments are this method's name and the runtime simple class name.
        throw new ApplicationException("VAL.invalidUsage", new String[] { "getSSPOtherKeysToReplace", getClass().getSimpleName() });
    }

}
