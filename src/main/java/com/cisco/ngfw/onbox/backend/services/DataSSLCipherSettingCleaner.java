/*
 * Clears the sslCipherLicenseChangeDeployment cache key when run as an after-successful-deploy
 * cleaner, so the flag does not carry into later deployments.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.deployment.AfterSuccessfulDeployCleaner;

import javax.ws.rs.ext.ParamConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ParamConverter.Lazy
@Component
public class DataSSLCipherSettingCleaner implements AfterSuccessfulDeployCleaner {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSSLCipherSettingCleaner.class);

    final NGFWCache ngfwCache;

    @Autowired
    public DataSSLCipherSettingCleaner(NGFWCache ngfwCache) {
        this.ngfwCache = ngfwCache;
    }

    @Override
    public void clean() {
        // The null check makes the call do nothing when the key is absent, so the reset is logged
        // only when a value was set.
        if(ngfwCache.getKey("sslCipherLicenseChangeDeployment") != null) {
            LOGGER.info("Resetting the isLicenseChangeDeployment flag in DataSSLCipherSetting to false on successful deployment");
            ngfwCache.removeKey("sslCipherLicenseChangeDeployment");
        }
    }
}
