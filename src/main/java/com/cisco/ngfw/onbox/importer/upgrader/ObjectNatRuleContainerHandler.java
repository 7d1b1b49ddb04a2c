/*
 * Binds the generic container handler to object NAT rules by naming ObjectNatRule as the contained
 * class and objectNatRules as the field that holds them.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.models.ObjectNatRule;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ObjectNatRuleContainerHandler")
public class ObjectNatRuleContainerHandler extends ContainerEntityHandler<ObjectNatRule> {
    @Override
    public Class<ObjectNatRule> getContainedClass() {
        return ObjectNatRule.class;
    }
    
    @Override
    public String getContainedObjectsFieldName() {
        return "objectNatRules";
    }
    
}
