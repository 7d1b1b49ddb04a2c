/*
 * Active whenever the ngv profile is not, this registers the Snort2 intrusion policy validator and
 * the Snort2 REST resources under fixed bean names, so name-based lookups resolve to these
 * classes.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidator;
import com.cisco.ngfw.onbox.rest.resources.IntrusionPolicyGroupUpdateOnlyResource;
import com.cisco.ngfw.onbox.rest.resources.IntrusionPolicyResourceSnort2;
import com.cisco.ngfw.onbox.rest.resources.IntrusionPolicyRuleUpdateOnlyResourceSnort2;
import com.cisco.ngfw.onbox.rest.resources.IntrusionRuleUpdateOnlyResourceSnort2;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

@Configuration
@Profile("!ngv")
public class Snort2Configuration {

    @Bean(name = "intrusionPolicyValidator")
    @Primary
    public IntrusionPolicyValidator getIntrusionPolicyValidator() {
        return new IntrusionPolicyValidator();
    }

    /**
     * Uses the default singleton scope, unlike the three update-only resources below.
     */
    @Bean(name = "intrusionPolicyResource")
    public IntrusionPolicyResourceSnort2 getIntrusionPolicyResource() {
        return new IntrusionPolicyResourceSnort2();
    }

    /**
     * Prototype scope creates a new instance on every lookup, so state held by one resource is not
     * shared with the next request for it.
     */
    @Bean(name = "intrusionRuleUpdateOnlyResource")
    @Scope("prototype")
    public IntrusionRuleUpdateOnlyResourceSnort2 getIntrusionRuleUpdateOnlyResource() {
        return new IntrusionRuleUpdateOnlyResourceSnort2();
    }

    @Bean(name = "intrusionPolicyRuleUpdateOnlyResource")
    @Scope("prototype")
    public IntrusionPolicyRuleUpdateOnlyResourceSnort2 getIntrusionPolicyRuleUpdateOnlyResource() {
        return new IntrusionPolicyRuleUpdateOnlyResourceSnort2();
    }

    /**
     * The bean name comes from the annotation, not from the method name, so lookups must use
     * intrusionPolicyGroupUpdateOnlyResource.
     */
    @Bean(name = "intrusionPolicyGroupUpdateOnlyResource")
    @Scope("prototype")
    public IntrusionPolicyGroupUpdateOnlyResource getIntrusionRuleGroupUpdateOnlyResource() {
        return new IntrusionPolicyGroupUpdateOnlyResource();
    }
}
