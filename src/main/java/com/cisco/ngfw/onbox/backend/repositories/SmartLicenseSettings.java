package com.cisco.ngfw.onbox.backend.repositories;

import java.util.Properties;

import javax.validation.constraints.NotNull;

public interface SmartLicenseSettings {

    String USE_PROD_ROOT_CERT = "useProdRootCert";

    String SMART_LICENSING_URL = "smartLicensingUrl";

    /**
     * Returns properties from smart license settings file
     * @return {@link Properties}
     */
    default Properties get() {
        // Implementations that don't override this report no settings file.
        return null;
    }

    /**
     * Returns property parsed from smart license settings file
     * @return property
     */
    default String getProperty(@NotNull final String key) {
        return null;
    }

    /**
     * Missing or unparsable values yield false.
     */
    default boolean getUseProdRootCert() {
        return Boolean.parseBoolean(getProperty(USE_PROD_ROOT_CERT));
    }

    default String getSmartLicensingUrl() {
        return getProperty(SMART_LICENSING_URL);
    }

}
