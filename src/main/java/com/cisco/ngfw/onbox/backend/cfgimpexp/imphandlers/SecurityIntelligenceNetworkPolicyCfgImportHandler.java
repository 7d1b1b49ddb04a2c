/*
 * Gives the singleton fixed-uuid import base the single literal uuid that it uses for this network
 * policy class.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;

import org.springframework.stereotype.Component;

/**
 * Import handler for the singleton {@link SecurityIntelligenceNetworkPolicy}, which has a fixed uuid.
 */
@Component
public class SecurityIntelligenceNetworkPolicyCfgImportHandler
        extends SingletonFixedUuidImportHandlerBase<SecurityIntelligenceNetworkPolicy> {


    /**
     * Neither the import context nor the model class is read, so every call returns the same uuid,
     * whatever subclass is passed.
     */
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends SecurityIntelligenceNetworkPolicy> modelClass)  {
        return "7f9228c9-3678-11e7-a2d7-f33c933cac39";
    }

}
