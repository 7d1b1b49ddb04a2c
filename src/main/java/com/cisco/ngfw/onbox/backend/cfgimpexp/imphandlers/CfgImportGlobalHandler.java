/*
 * Declares the four callbacks of a global import handler.
 * ConfigImportHandlerFactory.getCfgImportGlobalHandlers collects every bean of this type, and each
 * callback gets the shared CfgImportContext and may throw ConfigImportFailedException.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;

/**
 * Hooks that run once per configuration import, around the import and the validation of all
 * entities, rather than once per entity. Every bean that implements it takes part in each import.
 */
public interface CfgImportGlobalHandler {

    void beforeImportAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException;

    void beforeValidateAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException;

    /**
     * Success and failure after validation are separate hooks, so an implementer can react to each
     * outcome on its own.
     */
    void afterValidateAllEntitiesSuccess(CfgImportContext cfgImportContext) throws ConfigImportFailedException;

    void afterValidateAllEntitiesFailure(CfgImportContext cfgImportContext) throws ConfigImportFailedException;
}
