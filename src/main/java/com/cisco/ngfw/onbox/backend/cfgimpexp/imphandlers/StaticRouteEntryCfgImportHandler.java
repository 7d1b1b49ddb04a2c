/*
 * Spring-registered import handler for StaticRouteEntry that adds nothing of its own and takes all
 * behaviour from ContainedObjectCfgImportHandlerBase.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.StaticRouteEntry;

import org.springframework.stereotype.Component;

@Component
public class StaticRouteEntryCfgImportHandler extends ContainedObjectCfgImportHandlerBase<StaticRouteEntry> {
    
}
