/*
 * Imports FirepowerAnalyticsCenter entities through the shared import handler base. An incoming
 * entity that matches an entry recorded before the import began is dropped before conversion, and
 * every other entity goes through the base handling.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.models.facregistration.FirepowerAnalyticsCenter;
import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.stereotype.Component;

/**
 *  Firepower Analytics Center configuration import handler
 *
 */
@Component
public class FirepowerAnalyticsCenterCfgImportHandler extends ConfigImportHandlerBase<FirepowerAnalyticsCenter> {

    /**
     * The result comes from findPreImportIdEntityInfo. When it finds an entry, false is returned
     * without calling the base class. When it finds nothing, the base class decides the result.
     */
    @Override
    protected boolean processImportedEntityBeforeConvert(Class<? extends FirepowerAnalyticsCenter> entityClass,
                                                         JsonNode node, ImportEntityWrapper entityWrapper,
                                                         CfgImportContext importContext) throws ConfigImportFailedException {
        // Entries already known before the import are skipped
        IdEntityInfoEntry idEntityInfoEntry = findPreImportIdEntityInfo(entityClass, node, entityWrapper, importContext);
        if(idEntityInfoEntry != null) {
            return false;
        }
        return super.processImportedEntityBeforeConvert(entityClass, node, entityWrapper, importContext);
    }

    /**
     * Always returns true, whatever entity is being saved.
     */
    public boolean shouldValidateSanitizedEntityBeforeSave() {
        return true;
    }
}
