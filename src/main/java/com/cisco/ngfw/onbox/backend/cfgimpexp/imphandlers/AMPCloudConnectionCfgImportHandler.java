package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.filepolicy.AMPCloudConnection;

import org.springframework.stereotype.Component;

/**
 * Returns one constant UUID for every import context and model class. The singleton fixed-UUID
 * base uses it for AMPCloudConnection.
 */
@Component
public class AMPCloudConnectionCfgImportHandler extends SingletonFixedUuidImportHandlerBase<AMPCloudConnection> {

    @Override
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends AMPCloudConnection> modelClass) {
        return "00000006-0000-0000-0000-000000000001";
    }

}
