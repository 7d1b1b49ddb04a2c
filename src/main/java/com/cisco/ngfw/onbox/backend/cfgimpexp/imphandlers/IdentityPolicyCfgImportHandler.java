/*
 * Imports the identity policy as a singleton with a fixed uuid, which is all this class defines.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.IdentityPolicy;

import org.springframework.stereotype.Component;

@Component
public class IdentityPolicyCfgImportHandler extends SingletonFixedUuidImportHandlerBase<IdentityPolicy>{

    @Override
    public String getSingletonFixedUuid(CfgImportContext importContext,
            Class<? extends IdentityPolicy> modelClass) {
        return "a47ce009-fe55-11e4-8e99-63572aa3b97d";
    }

}
