package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.IdentityRule;

import org.springframework.stereotype.Component;

/**
 * Import handler for IdentityRule
 *
 */
@Component
public class IdentityRuleCfgImportHandler extends ContainedObjectCfgImportHandlerBase<IdentityRule> {

}
