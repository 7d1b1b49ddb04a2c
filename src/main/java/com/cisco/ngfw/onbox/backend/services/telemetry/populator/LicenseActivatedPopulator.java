/*
 * Lists every License through ManagementEntityService and appends under "licenseActivated" a map
 * whose "items" entry is a list with one {type, count} map per license, in the order the service
 * returns them. A null EntityList means nothing is appended. An NGFWApplicationException is not
 * handled here: the exception from its getApplicationException is thrown to the caller.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.smartlicensing.License;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseActivatedPopulator implements TelemetryPopulator{

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private static final String ITEMS = "items";
    private static final String LICENSE_ACTIVATED = "licenseActivated";
    private static final String COUNT = "count";
    private static final String TYPE = "type";
    private final ManagementEntityService managementEntityService;
    
    @Autowired
    public LicenseActivatedPopulator (
            final ManagementEntityService managementEntityService) {
        this.managementEntityService = managementEntityService;
    }
    
    @Override
    public void populateObject(final SseMessage.Builder messageBuilder) {
        try {        
            LOGGER.info("populateObject from LicenseActivatedPopulator");
            final EntityList<License> licenses = 
                    managementEntityService.getAll(License.class, null, null, null, new ServiceParam());
            if(null != licenses ) {
                final List<LinkedHashMap<String, Object>> licenseInfoList = licenses.getEntities().stream()
                        .map(this::getLicenseInfo).collect(Collectors.toList());
                final LinkedHashMap<String, Object> licensesInfo = new LinkedHashMap<>();
                licensesInfo.put(ITEMS, licenseInfoList);
                messageBuilder.append(LICENSE_ACTIVATED, licensesInfo);
            }
        } catch (NGFWApplicationException e) {
            // The unwrapped exception propagates out of populateObject, so the message builder
            // does not get a "licenseActivated" entry.
            throw e.getApplicationException(); 
        }
    }
    
    /**
     * getType is dereferenced with toString, so each license must have a non-null type. The count
     * is stored as returned, null included.
     */
    private LinkedHashMap<String, Object> getLicenseInfo(final License license) {
        LOGGER.info("getLicenseInfo from LicenseActivatedPopulator");
        final LinkedHashMap<String, Object> licenseInfo = new LinkedHashMap<>();
        licenseInfo.put(TYPE, license.getType().toString());
        licenseInfo.put(COUNT, license.getCount());
        return licenseInfo;
    }
   
}
