/*
 * Gives the singleton fixed-uuid import base the one literal uuid that it uses for this DNS policy
 * class.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceDNSPolicy;

import org.springframework.stereotype.Component;

/**
 * Import handler for the singleton {@link SecurityIntelligenceDNSPolicy}, which has a fixed uuid.
 */
@Component
public class SecurityIntelligenceDNSPolicyCfgImportHandler
        extends SingletonFixedUuidImportHandlerBase<SecurityIntelligenceDNSPolicy> {


    /**
     * Both arguments are ignored, so the same uuid comes back for every import context and for any
     * subclass passed as the model class.
     */
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends SecurityIntelligenceDNSPolicy> modelClass)  {
        return "dc906e6e-69ed-11e4-82ce-87dc73eef419";
    }

}
