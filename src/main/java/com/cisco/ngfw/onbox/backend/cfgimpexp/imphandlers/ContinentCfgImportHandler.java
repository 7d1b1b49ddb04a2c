package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.serializers.applicationfilter.UIContinentSerializer;

import org.springframework.stereotype.Component;

@Component
public class ContinentCfgImportHandler extends CountryBaseCfgImportHandlerBase<Continent> {
    /**
     * Continent now has long and short names, and short names can be changed/modified on different
     * devices. We lookup equipments by shortname to create correct references in the config file.
     *
     * @param referenceShellObject the referenced object
     * @return the element to lookup for creating a reference
     */
    @Override
    protected String extractNameToResolveReference(Continent referenceShellObject) {
        // Falls back to the full name when no short name can be derived, so an unknown continent
        // name is still looked up as given.
        String origName = referenceShellObject.getName();
        String shortName =
                UIContinentSerializer.getShortNameFromFullName(origName);
        return shortName == null ? origName : shortName;
    }
}
