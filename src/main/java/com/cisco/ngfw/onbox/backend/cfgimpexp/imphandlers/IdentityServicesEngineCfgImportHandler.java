package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.IdentityServicesEngine;

import org.springframework.stereotype.Component;

/**
 * Handler for IdentityServicesEngine object
 *
 */
@Component
public class IdentityServicesEngineCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<IdentityServicesEngine> {
}
