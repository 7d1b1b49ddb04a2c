/*
 * Blocks every secured request while a configuration import is in progress, by reading a flag from
 * the shared NGFWCache on each vote. Both supports methods return true, so the voter is consulted
 * for every attribute and every secured object type. It never grants access: it only abstains or
 * throws.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.cache.NGFWCache;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ConfigImportAccessVoter implements AccessDecisionVoter<Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigImportAccessVoter.class);

    @Autowired
    private NGFWCache ngfwCache;

    public ConfigImportAccessVoter() {}

    @Override
    public boolean supports(ConfigAttribute attribute) {
        return true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }


    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        // The flag is read fresh on each vote, so requests are blocked from the moment true is
        // stored under this key until it is cleared or set false. A missing key counts as no
        // import running.
        Object cacheValue = ngfwCache.getKey("IMPORT_FROM_CONFIG_FILE_IN_PROGRESS");
        if (null != cacheValue && (Boolean) cacheValue) {
            LOGGER.trace("Unable to access Resource, device is importing configuration from config file");
            // The refusal is thrown as ConfigImportAccessDeniedException, which carries the 503
            // status and the import-in-progress reason, rather than returned as a vote.
            throw new ConfigImportAccessDeniedException();
        }
        // Abstaining leaves the decision to the other voters when no import is running.
        return ACCESS_ABSTAIN;
    }


}
