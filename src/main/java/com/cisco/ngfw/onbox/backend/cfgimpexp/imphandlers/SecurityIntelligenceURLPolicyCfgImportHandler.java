/*
 * Spring-managed import handler for SecurityIntelligenceURLPolicy that builds on
 * SingletonFixedUuidImportHandlerBase and supplies it with one constant UUID.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;

import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligenceURLPolicyCfgImportHandler extends SingletonFixedUuidImportHandlerBase<SecurityIntelligenceURLPolicy> {
    /**
     * Ignores both the import context and the model class, so every call, for any subclass, yields
     * the same UUID string.
     */
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends SecurityIntelligenceURLPolicy> modelClass) {
        return "b025ec40-3678-11e7-b89c-812cd95b7184";
    }
}
