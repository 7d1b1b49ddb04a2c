/*
 * Registers the intrusion policy validator and REST resource beans, only when the "ngv" profile is
 * active. The validator and the main policy resource are singletons, while the three update-only
 * resources are prototypes. Each bean is registered under its explicit name attribute rather than
 * its method name, so lookups by name must use those strings.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.rest.resources.IntrusionPolicyGroupUpdateOnlyResource;
import com.cisco.ngfw.onbox.rest.resources.IntrusionPolicyResource;
import com.cisco.ngfw.onbox.rest.resources.IntrusionPolicyRuleUpdateOnlyResource;
import com.cisco.ngfw.onbox.rest.resources.IntrusionRuleUpdateOnlyResource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

/**
 * Injects the production beans required by the Intrusion Prevention Component.
 */
@Configuration
@Profile("ngv")
public class IntrusionPolicyConfiguration {

    @Bean(name = "intrusionPolicyValidator")
    public IntrusionPolicyValidatorSnort3 getIntrusionPolicyValidator() {
        return new IntrusionPolicyValidatorSnort3();
    }

    @Bean(name = "intrusionPolicyResource")
    public IntrusionPolicyResource getIntrusionPolicyResource() {
        return new IntrusionPolicyResource();
    }

    /**
     * Prototype scope makes the container create a new instance for every injection or lookup, so
     * no state is shared between uses of this resource.
     */
    @Bean(name = "intrusionRuleUpdateOnlyResource")
    @Scope(value = "prototype")
    public IntrusionRuleUpdateOnlyResource getIntrusionRuleUpdateOnlyResource() {
        return new IntrusionRuleUpdateOnlyResource();
    }

    @Bean(name = "intrusionPolicyRuleUpdateOnlyResource")
    @Scope(value = "prototype")
    public IntrusionPolicyRuleUpdateOnlyResource getIntrusionPolicyRuleUpdateOnlyResource() {
        return new IntrusionPolicyRuleUpdateOnlyResource();
    }

    @Bean(name = "intrusionPolicyGroupUpdateOnlyResource")
    @Scope(value = "prototype")
    public IntrusionPolicyGroupUpdateOnlyResource getIntrusionRuleGroupUpdateOnlyResource() {
        return new IntrusionPolicyGroupUpdateOnlyResource();
    }
}
