package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.models.CountryBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common functionality for country and continent objects.
 *
 * @param <T> the particular model class
 */
public abstract class CountryBaseCfgImportHandlerBase<T extends CountryBase>
        extends ConfigImportHandlerBase<T> {
    /**
     * Shared handler for country-like objects, matched by name first and numeric code second.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CountryBaseCfgImportHandlerBase.class);
    public static final String FEATURE_FIELD_CODE = "code";

    /**
     * Feature-id map holds only the code, as a string, or null when the row has no code.
     */
    public Map<String, String> getPreImportFeatureIdMap(
            Class<? extends T> modelClass, Map<String, Object> queryResultMap) {

        Map<String, String> map = new HashMap<>(1);

        Object codeObj = queryResultMap.get(FEATURE_FIELD_CODE);
        map.put(FEATURE_FIELD_CODE, (codeObj == null) ? null : codeObj.toString());

        return map;
    }

    /**
     * These classes are not imported themselves; they are only resolved as references to objects
     * already on the system.
     */
    protected boolean shouldImportEntityClass() {
        return false;
    }

    /**
     * Returns the value that can be used to match referenced object on the new / upgraded system.
     * This is the field which is really used by designers to identify objects and also systems to
     * ensure case-insensitive uniqueness.
     * Examples Country object: name; Continent: shortname.
     *
     * @param referenceShellObject the reference object
     * @return the element to lookup for creating a reference
     */
    protected abstract String extractNameToResolveReference(T referenceShellObject);

    @Override
    public IdEntityReferenceDetail findReferenceDetail(
            CfgImportContext importContext,
            T referenceShellObject)
            throws ConfigImportFailedException {

        //try name resolution
        String name = extractNameToResolveReference(referenceShellObject);
        // A blank resolved name skips name lookup and goes straight to code lookup.
        if (! StringUtils.isBlank(name)) {
            IdEntityInfoEntry infoEntry = importContext.getPreImportIdEntityInfoCache().getEntryByClassSimpleNameAndName(
                    referenceShellObject.getClass().getSimpleName(), name);

            if (infoEntry != null) {
                //found reference by name; return it!
                return new IdEntityReferenceDetail(null, infoEntry, infoEntry.getUuid());
            }
        }

        //try 'code' resolution
        Integer countryCode = referenceShellObject.getCode();
        // Code lookup compares the code's decimal string, the same form stored by
        // getPreImportFeatureIdMap.
        if (countryCode != null) {
            IdEntityInfoEntry infoEntry = importContext.getPreImportIdEntityInfoCache().getEntryByClassSimpleNameAndFeatureId(
                    referenceShellObject.getClass().getSimpleName(), FEATURE_FIELD_CODE, countryCode.toString());

            if (infoEntry != null) {
                //found reference by code; return it!
                return new IdEntityReferenceDetail(null, infoEntry, infoEntry.getUuid());
            }
        }

        //we cannot resolve the reference
        String msg = String.format("Cannot resolve referenced-object: %s(name=%s, code=%s, resolvedName=%s)",
                referenceShellObject.getClass().getSimpleName(), referenceShellObject.getName(),
                countryCode, name);
        // Both lookups failed; the message carries the original name, the resolved name and the
        // code to show which path was tried.
        LOGGER.error(msg);
        throw new ConfigImportFailedException(msg);
    }
}
