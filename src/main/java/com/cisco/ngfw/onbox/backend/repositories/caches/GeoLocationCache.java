/*
 * Builds a map from country code to a "Country/Continent" string out of the deployed Continent
 * entities, and rebuilds it on each call to getDemographicRegionMap. initMemCache only sets a
 * ready flag, and before that the getter returns null. Countries whose names match the unknown set
 * are left out of the map. The deployment and export hooks do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.sensor.eventing.fields.cache.NgfwGeolocationCacheIntf;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles continent names used to derive demographic regions string.
 *
 */
@Component("ngfwGeolocationCacheMap")
public class GeoLocationCache extends DeployedDataMemCacheBase implements NgfwGeolocationCacheIntf {
    private static final Logger logger = LoggerFactory.getLogger(GeoLocationCache.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Set only by initMemCache and never reset, so the getter works from then on.
     */
    private Boolean initMemCacheCompleted = Boolean.FALSE;

    /**
     * Compared against lower-cased country names, so "Unknown" is excluded too.
     */
    private static HashSet<String> UNKNOWN_COUNTRY_NAMES = new HashSet<>(Arrays.asList("unknown", "reserved/private"));

    @SuppressWarnings("serial")
    private static HashMap<String, String> continentNames = new HashMap<String, String>() {
        {
            put("as", "Asia");
            put("eu", "Europe");
            put("an", "Antarctic");
            put("af", "Africa");
            put("au", "Australia");
            put("na", "North America");
            put("sa", "South America");
        }
    };
    /**
     * Returns the demographic region mapping from country code.
     */
    @Override
    public HashMap<Integer, String> getDemographicRegionMap() {
        if (initMemCacheCompleted) {
            // A fresh map is read from the repository on every call, so it always reflects the
            // data deployed at that moment.
            return loadCacheMapFromDb(new RepositoryParam<>().userName(""));
        }
            logger.error("Not ready to return GeoLocation cache");
            return null;
       }

    /**
     * Builds the "Country/Continent" region string, or null for unknown countries.
     */
    private String constructDemographicRegionString(Continent continent, Country country) {
        StringBuilder stringBuilder = new StringBuilder();
        // A null return tells the loader to skip the country.
        if (UNKNOWN_COUNTRY_NAMES.contains(country.getName().toLowerCase())) return null;

        // A blank name gives an empty string, not null, so the loader still stores an empty value
        // for that country's code.
        if (StringUtils.isBlank(country.getName())) return stringBuilder.toString();

        // Make first letter of each word capital
        stringBuilder.append(WordUtils.capitalize(country.getName()));

        // For the country "united states" in continent "na", this builds "United States/North
        // America".
        stringBuilder.append("/").append(continentNames.get(continent.getName().toLowerCase()));

        return stringBuilder.toString();
    }

    @Override
    public void initMemCache(RepositoryParam<?> repositoryParam) {
        this.initMemCacheCompleted = Boolean.TRUE;
    }

    /**
     * Nothing to refresh, because the map is rebuilt on each request.
     */
    @Override
    public void postDeploymentComplete(DeploymentInfo deploymentInfo, boolean isSuccess,
            RepositoryParam<?> repositoryParam) {

    }

    @Override
    public void postDataExport(String sqliteFilePath, RepositoryParam<?> repositoryParam) {
        // Nothing to do.
    }

    private HashMap<Integer, String> loadCacheMapFromDb(RepositoryParam<?> repositoryParam) {
        HashMap<Integer, String> cacheMap = new HashMap<>();
        Collection<Continent> deployedObjects =
                configurationEntityRepository.getAllDeployedObjectsOfType(Continent.class, repositoryParam);
        for (Continent continent : deployedObjects) {
            for (Country country : continent.getCountries()) {
               String constructedString = constructDemographicRegionString(continent, country);
               if (null != constructedString) {
                  // If a country code appears under more than one continent, the continent
                  // iterated last wins.
                  cacheMap.put(country.getCode(), constructedString);
               }
            }
        }
        return cacheMap;
    }
}
