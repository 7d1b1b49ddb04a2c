package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.ObjectNatRuleContainer;

import org.springframework.stereotype.Component;

/**
 * Importer handler for {@link ObjectNatRuleContainer}.<br>
 * No action will be taken on the importer.
 *
 *
 */
@Component
public class ObjectNatRuleContainerCfgImportHandler extends SingletonFixedUuidImportHandlerBase<ObjectNatRuleContainer> {

    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends ObjectNatRuleContainer> modelClass)  {
        // The container is looked up by this fixed uuid regardless of the context or model class
        // passed in.
        return "a47ce008-fe55-11e4-8e99-4dd96c3782ed";
    }

/**
 *  The NAT rule container is never imported.
 */
    protected boolean shouldImportEntityClass() {
        // Returning false skips the whole entity class, so no NAT rule container is ever written
        // by this import.
        return false;
    }
}
