/*
 * Reads device log (syslog) settings from the SSP platform over REST and supplies the SSP location
 * hooks for the generic base service. After Spring builds the bean, the post-construct step
 * registers the converter pair for the onbox DeviceLogSettings model and the SSPSyslog model. Each
 * fetch builds a repo through the injected RetrofitUtils, runs the call and returns the response
 * body.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.ssp.models.SSPSyslog;
import com.cisco.ngfw.onbox.ssp.repos.DeviceLogSettingsRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SSP Service for DeviceLogSettings resource
 *
 */
@Component
public class DeviceLogSettingsService extends BaseService<DeviceLogSettings, SSPSyslog> {

    @Autowired
    RetrofitUtils retrofitUtils;
    
    private DeviceLogSettingsRepo getDeviceLogSettingsRepo() {
        // A new Retrofit client and repo proxy are built on every call, with verbose logging on;
        // ngfwJsonConverter is inherited from the base class.
        return retrofitUtils.getRetrofit(DeviceLogSettingsRepo.class, DeviceLogSettings.class, ngfwJsonConverter, true); 
    }

    @PostConstruct
    public void initializeDeviceLogSettingsService() {
    	// Set up the converter factory for the onbox and SSP syslog classes
    	createConverterFactory(DeviceLogSettings.class, SSPSyslog.class);
    }
   
	@Override
	protected DeviceLogSettings getObjectImpl() throws IOException {
	    // execute logs a failed call but does not throw, so on a non-2xx response body() is null
	    // and that null is returned.
	    return retrofitUtils.execute(getDeviceLogSettingsRepo().getObject()).body();
	}
	
	@Override
	protected SSPSyslog getSSPObjectFromChassisImpl() throws IOException {
	    return retrofitUtils.execute(getDeviceLogSettingsRepo().getSSPObjectFromChassis()).body();
	}
	
	@Override
	protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
	    return retrofitUtils.execute(getDeviceLogSettingsRepo().getJsonNodeFromChassis()).body();
	}

	
	/**
	 * Merge level reported to the base class through getSSPConfigMergeLevel.
	 */
	private final int mergeLevel = 1;
	
	@Override
	public String getDnOfSSPObject() {
	    return "dn=sys/service/syslog-svc/platform";
	}

	@Override
	public Integer getSSPConfigMergeLevel() {
	    return mergeLevel;
	}

	@Override
	public String getSSPOtherKeysToReplace() {
	    // Returns null rather than throwing, so callers get no extra keys instead of an error.
	    return null;
	}

}
