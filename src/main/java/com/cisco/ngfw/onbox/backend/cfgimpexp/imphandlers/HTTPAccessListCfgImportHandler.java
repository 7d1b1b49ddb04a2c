/*
 * Registers HTTP access list import with the non-fixed-uuid singleton handler, adding no behavior.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.devicesetting.HTTPAccessList;

import org.springframework.stereotype.Component;

@Component
public class HTTPAccessListCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<HTTPAccessList> {

}
