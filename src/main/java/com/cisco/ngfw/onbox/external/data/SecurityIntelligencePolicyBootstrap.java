/*
 * Ensures that the default security intelligence policy and its network, URL and DNS sub-policies
 * exist, each under a fixed UUID. Each bootstrap method looks its object up by UUID and creates it
 * only when absent, so repeated runs reuse stored objects. When the DNS sub-policy is created, it
 * also gets two global domain-name groups, each wrapped in a system-defined rule: one whitelists
 * and one answers domain-not-found. The sub-policies are obtained before the top-level policy is
 * created, so that it can reference them.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.securityintelligence.DNSRule;
import com.cisco.ngfw.onbox.models.securityintelligence.DNSRuleAction;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameGroup;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceDNSPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityIntelligencePolicyBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(SecurityIntelligencePolicyBootstrap.class);

    /**
     * Every lookup and create in this class uses this parameter, which marks the request as
     * internal with an empty user name.
     */
    ServiceParam serviceParam = new ServiceParam().userName("").
            requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    private ManagementEntityService managementEntityService;

    /**
     * When the top-level policy already exists, only a missing DNS sub-policy is filled in. Its
     * network and URL links are left as they are stored.
     */
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        SecurityIntelligencePolicy securityIntelligencePolicy = configurationEntityService.getObjectByUuid(
                SecurityIntelligencePolicy.class, "3fbf2904-290f-11e7-a508-59e41e77fd26", serviceParam);
        if (securityIntelligencePolicy != null) {
            logger.info("There is already a default Security Intelligence Policy" +
                        " :NGFW-Default-Security-Intelligence-Policy");
            // A DNS policy already stored under the default UUID but not linked is reused here.
            // This works because bootstrapSecurityIntelligenceDNSPolicy returns an existing policy
            // before it tries to create one.
            if (null == securityIntelligencePolicy.getSecurityIntelligenceDNSPolicy()) {
                // existing policy has no SI DNS policy yet, so add one to it
                logger.info("no SI DNS policy found, creating");
                SecurityIntelligenceDNSPolicy securityIntelligenceDNSPolicy = bootstrapSecurityIntelligenceDNSPolicy();
                securityIntelligencePolicy.setSecurityIntelligenceDNSPolicy(securityIntelligenceDNSPolicy);
                logger.info("changes were made to existing security intelligence policy, updating");
                // The update is needed because the new link has only been set on the in-memory
                // object.
                configurationEntityService.update(SecurityIntelligencePolicy.class, securityIntelligencePolicy, serviceParam);
            }
        } else {

            // Each call returns either the stored sub-policy or a newly created one. They must run
            // before the top-level create so that its references point at objects the service has
            // already returned.
            SecurityIntelligenceNetworkPolicy securityIntelligenceNetworkPolicy =
                                                                    bootstrapSecurityIntelligenceNetworkPolicy();
            SecurityIntelligenceURLPolicy securityIntelligenceURLPolicy = bootstrapSecurityIntelligenceURLPolicy();
            SecurityIntelligenceDNSPolicy securityIntelligenceDNSPolicy = bootstrapSecurityIntelligenceDNSPolicy();

            logger.info("create default security intelligence policy - start");
            SecurityIntelligencePolicy defaultNgfwSecurityIntelligencePolicy =
                                                            new SecurityIntelligencePolicy();
            defaultNgfwSecurityIntelligencePolicy.setName("NGFW-Default-Security-Intelligence-Policy");
            // This is the UUID looked up at the start of the method, which is what sends a second
            // run into the existing-policy branch.
            defaultNgfwSecurityIntelligencePolicy.setUuid("3fbf2904-290f-11e7-a508-59e41e77fd26");
            defaultNgfwSecurityIntelligencePolicy.setSecurityIntelligenceNetworkPolicy(securityIntelligenceNetworkPolicy);
            defaultNgfwSecurityIntelligencePolicy.setSecurityIntelligenceURLPolicy(securityIntelligenceURLPolicy);
            defaultNgfwSecurityIntelligencePolicy.setSecurityIntelligenceDNSPolicy(securityIntelligenceDNSPolicy);

            configurationEntityService.create(SecurityIntelligencePolicy.class,
                                defaultNgfwSecurityIntelligencePolicy, serviceParam);
            logger.info("create default security intelligence policy - end");
        }
    }

    /**
     * Get-or-create by fixed UUID. A new policy has only its UUID and name set, and the object
     * returned by create is what is handed back.
     */
    public SecurityIntelligenceNetworkPolicy bootstrapSecurityIntelligenceNetworkPolicy()
                                                throws NGFWApplicationException {

        SecurityIntelligenceNetworkPolicy securityIntelligenceNetworkPolicy = configurationEntityService.getObjectByUuid(
                SecurityIntelligenceNetworkPolicy.class, "7f9228c9-3678-11e7-a2d7-f33c933cac39", serviceParam);
        // When the policy is found, the method only logs, and the stored policy is returned as it
        // is.
        if (securityIntelligenceNetworkPolicy != null) {
            logger.info("There is already a default Security Intelligence Network Policy" +
                    " :NGFW-Default-Security-Intelligence-Network-Policy");
        } else {
            logger.info("create default security intelligence network policy - start");
            SecurityIntelligenceNetworkPolicy defaultNgfwSecurityIntelligenceNetworkPolicy =
                                                new SecurityIntelligenceNetworkPolicy();
            defaultNgfwSecurityIntelligenceNetworkPolicy.setUuid("7f9228c9-3678-11e7-a2d7-f33c933cac39");
            defaultNgfwSecurityIntelligenceNetworkPolicy.setName("NGFW-Default-Security-Intelligence-Network-Policy");

            // Keeps create's return value rather than the local object, so the caller receives the
            // instance the service returns.
            securityIntelligenceNetworkPolicy = configurationEntityService.create(SecurityIntelligenceNetworkPolicy.class,
                             defaultNgfwSecurityIntelligenceNetworkPolicy, serviceParam);
            logger.info("create default Security Intelligence Network policy - end");
        }
        return securityIntelligenceNetworkPolicy;
    }

    /**
     * Same get-or-create pattern as the network policy, keyed by its own fixed UUID and name.
     */
    public SecurityIntelligenceURLPolicy bootstrapSecurityIntelligenceURLPolicy()
            throws NGFWApplicationException {

        SecurityIntelligenceURLPolicy securityIntelligenceURLPolicy = configurationEntityService.getObjectByUuid(
                                            SecurityIntelligenceURLPolicy.class, "b025ec40-3678-11e7-b89c-812cd95b7184",
                                             serviceParam);
        if (securityIntelligenceURLPolicy != null) {
            logger.info("There is already a default Security Intelligence URL Policy" +
                    " :NGFW-Default-Security-Intelligence-URL-Policy");
        } else {
            logger.info("create default security intelligence URL policy - start");
            SecurityIntelligenceURLPolicy defaultNgfwSecurityIntelligenceURLPolicy =
                                        new SecurityIntelligenceURLPolicy();
            defaultNgfwSecurityIntelligenceURLPolicy.setUuid("b025ec40-3678-11e7-b89c-812cd95b7184");
            defaultNgfwSecurityIntelligenceURLPolicy.setName("NGFW-Default-Security-Intelligence-URL-Policy");

            securityIntelligenceURLPolicy = configurationEntityService.create(SecurityIntelligenceURLPolicy.class,
                    defaultNgfwSecurityIntelligenceURLPolicy, serviceParam);
            logger.info("create default security intelligence URL policy - end");
        }
        return securityIntelligenceURLPolicy;
    }

    /**
     * Get-or-create for the DNS policy. When it is absent, the two global groups are looked up or
     * created first, each is wrapped in a rule, and the rules go into the policy's whitelist and
     * blacklist rule lists before a single create call.
     */
    public SecurityIntelligenceDNSPolicy bootstrapSecurityIntelligenceDNSPolicy()
                                                throws NGFWApplicationException {

        SecurityIntelligenceDNSPolicy securityIntelligenceDNSPolicy = configurationEntityService.getObjectByUuid(
                SecurityIntelligenceDNSPolicy.class, "dc906e6e-69ed-11e4-82ce-87dc73eef419", serviceParam);
        if (securityIntelligenceDNSPolicy != null) {
            logger.debug("There is already a default Security Intelligence DNS Policy: {}",  "NGFW-Default-Security-Intelligence-DNS-Policy");
        } else {
            logger.debug("Create default DNS policy - start");

            // These UUID and name pairs must stay in step with isNameCorrespondsToGlobalGroup in
            // DomainNamesValidationUtils, which recognizes the global groups only by both values
            // together.
            DomainNameGroup globalDNSWhitelist = bootstrapDomainNameGroup("663da2e4-32f4-44d2-ad1f-8d6182720d32",
                    "Global-Do-Not-Block-Group");
            DomainNameGroup globalDNSBlacklist = bootstrapDomainNameGroup("ded9848d-3580-4ca1-9d3c-04113549f129",
                    "Global-Blacklist-Group");

            // The rules are built in memory only and reach storage as part of the DNS policy
            // created below. The whitelist rule uses WHITELIST, while the blacklist rule answers
            // DOMAIN_NOT_FOUND.
            DNSRule whitelistRule = bootstrapDNSRule("Global Do Not Block Rule", DNSRuleAction.WHITELIST, globalDNSWhitelist);
            DNSRule blacklistRule = bootstrapDNSRule("Global Blacklist Rule", DNSRuleAction.DOMAIN_NOT_FOUND, globalDNSBlacklist);

            SecurityIntelligenceDNSPolicy defaultNgfwSecurityIntelligenceDNSPolicy =
                    new SecurityIntelligenceDNSPolicy();
            defaultNgfwSecurityIntelligenceDNSPolicy.setUuid("dc906e6e-69ed-11e4-82ce-87dc73eef419");
            defaultNgfwSecurityIntelligenceDNSPolicy.setName("NGFW-Default-Security-Intelligence-DNS-Policy");
            defaultNgfwSecurityIntelligenceDNSPolicy.getWhitelistRules().add(whitelistRule);
            defaultNgfwSecurityIntelligenceDNSPolicy.getBlacklistRules().add(blacklistRule);

            securityIntelligenceDNSPolicy = configurationEntityService.create(SecurityIntelligenceDNSPolicy.class,
                    defaultNgfwSecurityIntelligenceDNSPolicy, serviceParam);
            logger.debug("Create default security intelligence DNS policy - end");
        }
        return securityIntelligenceDNSPolicy;
    }

    /**
     * Get-or-create for a domain-name group with the given UUID. An existing group is returned
     * unchanged even if its name differs from the one requested, and a new group gets only its
     * UUID and name.
     */
    private DomainNameGroup bootstrapDomainNameGroup(String uuid, String name) throws NGFWApplicationException {
        DomainNameGroup domainNameGroup =  configurationEntityService.getObjectByUuid(
                DomainNameGroup.class, uuid, serviceParam);
        if (domainNameGroup != null) {
            logger.debug("There is already a global DomainNameGroup: {}", domainNameGroup.getName());
        } else {
            logger.debug("Create {} DomainNameGroup - start", name);
            DomainNameGroup globalDomainNameGroup = new DomainNameGroup();
            globalDomainNameGroup.setUuid(uuid);
            globalDomainNameGroup.setName(name);

            // Returns create's result, and this is the instance the DNS rules then reference in
            // their DNS objects.
            domainNameGroup = configurationEntityService.create(DomainNameGroup.class,
                    globalDomainNameGroup, serviceParam);
            logger.debug("Create {} DNS rule - end", name);
        }
        return domainNameGroup;
    }

    /**
     * Builds an unsaved rule and adds the given group to its DNS objects. Nothing is stored here;
     * the rule is persisted only through the policy that holds it.
     */
    private DNSRule bootstrapDNSRule(String ruleName, DNSRuleAction action, DomainNameGroup domainNameGroup)throws NGFWApplicationException {
        logger.debug("Create {} DNS rule - start", ruleName);
        DNSRule globalDNSRule = new DNSRule();
        globalDNSRule.setRuleAction(action);
        globalDNSRule.setName(ruleName);
        globalDNSRule.getDnsObjects().add(domainNameGroup);
        // isGlobalRuleChanged compares this flag, along with name, action and DNS objects, so an
        // edit that clears it counts as a change to the global rule.
        globalDNSRule.setSystemDefined(true);
        logger.debug("Create {} DNS rule - end", ruleName);
        return globalDNSRule;
    }
}
