/*
 * Imports the DHCP server container as a singleton that always maps to one fixed UUID.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;

import org.springframework.stereotype.Component;

@Component
public class DHCPServerContainerCfgImportHandler
        extends SingletonFixedUuidImportHandlerBase<DHCPServerContainer> {

    public String getSingletonFixedUuid(
            CfgImportContext importContext,
            Class<? extends DHCPServerContainer> modelClass) {
        // The same constant comes back for any import context or model class, so every import
        // targets one stored container.
        return "a47ce00c-fe55-11e4-8e99-f73968181bfd";
    }
}
