/*
 * Substitutes fixed Snort answers for development use and lets NGFWCache entries override the
 * installed version and the Snort 3 flag. When the cache bean is absent or a key is unset, the
 * installed version is "1-10" and Snort 3 is off. The package path is constant whatever the
 * arguments.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SnortRepositoryMock extends SnortRepositoryImplBase {
    private static Logger logger = LoggerFactory.getLogger(SnortRepositoryMock.class);

    public final static String CACHE_KEY_INSTALLED_SNORT_VERSION = "DevMockInstalledSnortVersion";
    public final static String CACHE_KEY_SNORT3_ENABLED = "DevMockSnort3Enabled";

    @Autowired
    NGFWCache ngfwCache;

    @Override
    public String getInstalledSnortVersion(SnortType snortType) throws ApplicationException {
        // The type is ignored, and all arguments reach the cache-backed overload as null.
        return getInstalledSnortVersion(null, null, null);
    }

    @Override
    public String getSnortPackage(String swVersion, String modelId, SnortType snortType) throws ApplicationException {
        return "/var/sf/snort/snort3.tgz";
    }

    @Override
    public String getInstalledSnortVersion(String swVersion, String modelId, SnortType snortType) throws ApplicationException {
        Object cachedVal = Optional.ofNullable(ngfwCache).isPresent() ? ngfwCache.getKey(CACHE_KEY_INSTALLED_SNORT_VERSION) : null;
        if (cachedVal != null) {
            return cachedVal.toString();
        }
        return "1-10";
    }

    @Override
    public boolean isSnort3Enabled() {
        Object cachedVal = Optional.ofNullable(ngfwCache).isPresent() ? ngfwCache.getKey(CACHE_KEY_SNORT3_ENABLED) : null;
        if (cachedVal != null) {
            // A cached value must be a Boolean, since the cast fails on any other type.
            return (boolean)cachedVal;
        }
        return false;
    }
}
