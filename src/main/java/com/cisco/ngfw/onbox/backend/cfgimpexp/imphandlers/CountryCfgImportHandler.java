/*
 * Imports country entities; references resolve first by the country name exactly as stored, then
 * the base class falls back to the code.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.Country;

import org.springframework.stereotype.Component;

@Component
public class CountryCfgImportHandler extends CountryBaseCfgImportHandlerBase<Country> {
    @Override
    protected String extractNameToResolveReference(Country referenceShellObject) {
        return referenceShellObject.getName();
    }
}
