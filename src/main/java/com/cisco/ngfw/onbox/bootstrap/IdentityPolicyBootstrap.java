/*
 * Creates the default identity policy once, on first bootstrap. The method looks the policy up by
 * a fixed UUID through the configuration entity service and returns early if it finds one.
 * Otherwise it builds a default identity rule with passive authentication, attaches it to a new
 * policy and stores the policy with an internal request source. The deltaBootstrap flag is never
 * consulted.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.DefaultIdentityRule;
import com.cisco.ngfw.onbox.models.IdentityPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * IdentityPolicy Bootstrap will install default Identity Policy
 */
@BootstrapComponent(name="IdentityPolicyBootstrap", description="Installing default Identity Policy")
@SuppressWarnings("unused")
public class IdentityPolicyBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityPolicyBootstrap.class);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // Existence is decided by UUID alone, so this UUID must match the one assigned below; if
        // they differed, every run would miss the stored policy and try to create another.
        IdentityPolicy identityPolicy = configurationEntityService.getObjectByUuid(IdentityPolicy.class, "a47ce009-fe55-11e4-8e99-63572aa3b97d", serviceParam);
        if (null != identityPolicy) {
            LOGGER.info("There is already a default identity Policy:NGFW-Default-Identity-Policy");
            return;
        }
        LOGGER.info("Starting Default Identity Rule bootstrap");
        DefaultIdentityRule defaultIdentityRule = new DefaultIdentityRule();
        defaultIdentityRule.setAuthAction(AuthAction.PASSIVE);
        LOGGER.info("Done Default Identity Rule bootstrap");

        LOGGER.info("Starting Default Identity Policy bootstrap");
        identityPolicy = new IdentityPolicy();
        identityPolicy.setName("NGFW-Default-Identity-Policy");
        // Active authentication starts on port 885 with no certificate assigned.
        identityPolicy.setActiveAuthPort(885);
        identityPolicy.setActiveAuthCertificate(null);
        identityPolicy.setUuid("a47ce009-fe55-11e4-8e99-63572aa3b97d");
        identityPolicy.setDefaultIdentityRule(defaultIdentityRule);
        // The default rule is stored only as part of the policy; no separate create call is made
        // for it.
        configurationEntityService.create(IdentityPolicy.class, identityPolicy, serviceParam);
        LOGGER.info("Done Default Identity Policy bootstrap");
    }
}
