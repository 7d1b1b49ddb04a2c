package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;

import org.springframework.stereotype.Component;

/**
 * Import handler for the singleton SSL policy, which has a fixed uuid.
 */
@Component
public class SSLPolicyCfgImportHandler extends SingletonFixedUuidImportHandlerBase<SSLPolicy> {
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends SSLPolicy> modelClass)  {
        // The singleton SSL policy is always matched by this fixed uuid, whatever the context or
        // model class.
        return "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f";
    }
}
