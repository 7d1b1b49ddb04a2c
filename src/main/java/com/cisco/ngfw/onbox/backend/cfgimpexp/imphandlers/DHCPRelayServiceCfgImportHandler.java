/*
 * Spring-managed import handler for DHCPRelayService configuration that takes its import behavior
 * from its generic base class and only overrides the rename check.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.DHCPRelayService;

import org.springframework.stereotype.Component;

@Component
public class DHCPRelayServiceCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<DHCPRelayService> {
    /**
     * Always answers false, so renaming is never reported as forbidden for this type.
     */
    public boolean isRenameActionForbidden() {
        return false;
    }
}
