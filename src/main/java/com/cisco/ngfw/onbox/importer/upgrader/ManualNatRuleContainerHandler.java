/*
 * Binds the generic container handler to manual NAT rules by naming ManualNatRule as the contained
 * class and manualNatRules as the field that holds the contained objects.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.models.ManualNatRule;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ManualNatRuleContainerHandler")
public class ManualNatRuleContainerHandler extends ContainerEntityHandler<ManualNatRule> {
    @Override
    public Class<ManualNatRule> getContainedClass() {
        return ManualNatRule.class;
    }
    
    @Override
    public String getContainedObjectsFieldName() {
        return "manualNatRules";
    }
}
