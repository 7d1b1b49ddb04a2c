/*
 * Registers FlexConfigPolicy import with the non-fixed-uuid singleton handler, adding no behavior.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;

import org.springframework.stereotype.Component;

@Component
public class FlexConfigPolicyCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<FlexConfigPolicy> {

}
