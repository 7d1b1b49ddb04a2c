/*
 * Gives the singleton fixed-uuid import base the one literal uuid that it uses for this security
 * intelligence policy class.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;

import org.springframework.stereotype.Component;

/**
 * Import handler for the singleton {@link SecurityIntelligencePolicy}, which has a fixed uuid.
 */
@Component
public class SecurityIntelligencePolicyCfgImportHandler
        extends SingletonFixedUuidImportHandlerBase<SecurityIntelligencePolicy> {

    public String getSingletonFixedUuid(CfgImportContext importContext,
                                        Class<? extends SecurityIntelligencePolicy> modelClass)  {
        // The arguments are not consulted, so this uuid is returned unchanged for each import
        // context and for any model subclass.
        return "3fbf2904-290f-11e7-a508-59e41e77fd26";
    }
}
