/*
 * Turns a missing-AAA-settings event into a specific failure while an HA standby full import is
 * running. It reads a flag from NGFWCache, and only when that flag is present and true does it log
 * an error and throw AAASettingNotFoundException. In every other case it returns without effect.
 */
package com.cisco.ngfw.onbox.backend.repositories.auth;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.AAASettingNotFoundException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.rest.auth.AAASettingsUnavailableListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * This is specifically for the FTD HA case, when the device is in a special state where the AAA settings
 * can temporarily be not found owing to the full import taking place in the background.
 */
@Order(2)
@Component
public class HaAAASettingsUnavailableListener implements AAASettingsUnavailableListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(HaAAASettingsUnavailableListener.class);

    /**
     * Read-only here; the listener keeps no state of its own beyond this cache.
     */
    @Autowired
    NGFWCache ngfwCache;

    /**
     * The null check must come first: casting a null cache value to boolean unboxes it and throws
     * NullPointerException, and a value that is not a Boolean throws ClassCastException.
     */
    @Override
    public void onMissingSettings(AuthenticationContext authenticationContext) throws AuthenticationException {
        // while the HA full import is running, report a dedicated message; otherwise do nothing
        if (ngfwCache.getKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS") != null
                && (boolean) ngfwCache.getKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS")) {
            LOGGER.error("Unable to retrieve AAASetting due to HA full import. Please try again after full import is complete.");
            throw new AAASettingNotFoundException(new MessageData("AAA.cannotFindHTTPSAAASettingHA").getMessage());
        }
    }
}
