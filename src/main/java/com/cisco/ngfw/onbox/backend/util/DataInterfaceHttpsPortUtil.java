/*
 * Spring helper that builds the default data-interface HTTPS port entity and reads the stored
 * port. Both methods use one fixed UUID, which the import handler also returns. The lookup always
 * produces a usable port: it gives the stored value, or 443 when the record is missing or the read
 * fails.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DataInterfaceHttpsPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataInterfaceHttpsPortUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataInterfaceHttpsPortUtil.class);

    private ConfigurationEntityService configurationEntityService;

    @Autowired
    public DataInterfaceHttpsPortUtil(ConfigurationEntityService configurationEntityService)
    {
        this.configurationEntityService = configurationEntityService;
    }

    /**
     * Helper method to create a dataInterfaceHttpsPort object with a UUID of
     * "00000004-0000-0000-0000-000000000014" and default port value
     *
     * @return DataInterfaceHttpsPort
     */
    public DataInterfaceHttpsPort createDefaultDataIntfHttpsPortObj()
    {
        // A fresh entity already holds 443 from its field initializer; the setters below make the
        // UUID, name and port explicit.
        DataInterfaceHttpsPort dataInterfaceHttpsPort = new DataInterfaceHttpsPort();

        dataInterfaceHttpsPort.setHttpsPort(443);
        dataInterfaceHttpsPort.setUuid("00000004-0000-0000-0000-000000000014");
        dataInterfaceHttpsPort.setName("DataInterfacesHttpsAccess");
        return dataInterfaceHttpsPort;

    }

    /**
     * Get the HTTPS port from database, if found return its port otherwise return Default 443 port.
     *
     * @return The port value stored in the database, or 443 if none is found
     */
    public int getFinalDataIntfHTTPSPort()
    {
        try {
            // Looks up the singleton directly by its fixed UUID rather than listing all records.
            DataInterfaceHttpsPort existingDataIntfHttpsPort = configurationEntityService.getObjectByUuid(
                DataInterfaceHttpsPort.class, "00000004-0000-0000-0000-000000000014", new ServiceParam());

            // A null result means no record is stored yet, so control falls through to the 443
            // default.
            if (existingDataIntfHttpsPort != null) {
                final int customPort = existingDataIntfHttpsPort.getHttpsPort();
                LOGGER.info("DataInterfaceHTTPSPort exists: {}", customPort);
                return customPort;
            }
        }
        catch (NGFWApplicationException e) {
            // A service exception is logged, not rethrown, so callers still get 443 instead of a
            // failure.
            LOGGER.error(String.format("Validation failed " +
                "to get Data Interface HTTPS Port in getDataIntfHTTPSPort. Compare against default " +
                "value %s : %s", 443, e.getMessage()));
        }

        LOGGER.debug("Compare against default port value {}", 443);
        // Reached both when no record exists and after a caught exception.
        return 443;
    }
}
