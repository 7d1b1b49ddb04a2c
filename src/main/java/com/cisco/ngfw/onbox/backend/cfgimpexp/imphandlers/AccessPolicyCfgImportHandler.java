package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.AccessPolicy;

import org.springframework.stereotype.Component;

/**
 * Returns one constant UUID for AccessPolicy, whatever the context or model class, for the
 * singleton fixed-UUID import base.
 */
@Component
public class AccessPolicyCfgImportHandler extends SingletonFixedUuidImportHandlerBase<AccessPolicy> {

    @Override
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends AccessPolicy> modelClass) {
        return "c78e66bc-cb57-43fe-bcbf-96b79b3475b3";
    }

}
