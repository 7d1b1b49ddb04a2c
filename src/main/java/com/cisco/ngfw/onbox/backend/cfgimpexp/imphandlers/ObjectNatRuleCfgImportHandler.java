package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.ObjectNatRule;

import org.springframework.stereotype.Component;

/**
 * Importer handler for {@link ObjectNatRule}.<br>
 *
 */
@Component
public class ObjectNatRuleCfgImportHandler extends ContainedObjectCfgImportHandlerBase<ObjectNatRule> {
}
