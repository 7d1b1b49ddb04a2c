package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.devicesetting.SSHAccessList;

import org.springframework.stereotype.Component;

/**
 * Importer handler for {@link SSHAccessList}.
 *
 */
@Component
public class SSHAccessListCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<SSHAccessList> {
}
