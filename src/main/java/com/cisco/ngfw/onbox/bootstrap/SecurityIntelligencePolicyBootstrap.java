/*
 * Makes sure a default Security Intelligence policy and its network and URL sub-policies exist in
 * configuration storage. Each entity is looked up by a fixed UUID through
 * ConfigurationEntityService.getObjectByUuid and created only when the lookup returns null, so
 * running the bootstrap again finds the stored objects and creates nothing. The sub-policies are
 * resolved first, network then URL, because the parent policy is built holding references to the
 * objects they return. When the parent already exists, the sub-policy methods are not called at
 * all.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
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

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Autowired
    private ManagementEntityService managementEntityService;

    /**
     * Every lookup and create below passes this same parameter, which has an empty user name and
     * fromClientRequest set to false.
     */
    ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);

    /**
     * Creates the default SecurityIntelligencePolicy Object if not already present
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // First look up the security intelligence policy :
        SecurityIntelligencePolicy securityIntelligencePolicy = configurationEntityService
                .getObjectByUuid(SecurityIntelligencePolicy.class,
                        "3fbf2904-290f-11e7-a508-59e41e77fd26", serviceParam);

        // An existing parent ends the method here; its sub-policies are neither checked nor
        // created in this branch.
        if (null != securityIntelligencePolicy) {
            logger.info("There is already a default Security Intelligence Policy :NGFW-Default-Security-Intelligence-Policy");
        } else {
            // Bootstrap Security Intelligence Network Policy and URL Policy
            // First NetWork then URL.
            SecurityIntelligenceNetworkPolicy securityIntelligenceNetworkPolicy = bootstrapSecurityIntelligenceNetworkPolicy();

            SecurityIntelligenceURLPolicy securityIntelligenceURLPolicy = bootstrapSecurityIntelligenceURLPolicy();

            logger.info("create default security intelligence policy - start");

            SecurityIntelligencePolicy defaultNgfwSecurityIntelligencePolicy = new SecurityIntelligencePolicy();
            defaultNgfwSecurityIntelligencePolicy
                    .setName("NGFW-Default-Security-Intelligence-Policy");
            // This must be the UUID looked up above; otherwise each bootstrap run would fail to
            // find this policy and create another.
            defaultNgfwSecurityIntelligencePolicy
                    .setUuid("3fbf2904-290f-11e7-a508-59e41e77fd26");
            defaultNgfwSecurityIntelligencePolicy
                    .setSecurityIntelligenceNetworkPolicy(securityIntelligenceNetworkPolicy);
            defaultNgfwSecurityIntelligencePolicy.setSecurityIntelligenceURLPolicy(securityIntelligenceURLPolicy);

            // The parent is created last, after both sub-policies exist, so its references point
            // at entities the service already holds.
            configurationEntityService.create(SecurityIntelligencePolicy.class, defaultNgfwSecurityIntelligencePolicy,
                    serviceParam);

            logger.info("create default security intelligence policy - end");
        }
    }

    /**
     * Returns the default network sub-policy, creating it with a fixed UUID and name when the
     * lookup by that UUID finds nothing, so repeated calls yield the stored object rather than a
     * duplicate.
     */
    public SecurityIntelligenceNetworkPolicy bootstrapSecurityIntelligenceNetworkPolicy()
            throws NGFWApplicationException {
        SecurityIntelligenceNetworkPolicy securityIntelligenceNetworkPolicy = configurationEntityService
                .getObjectByUuid(SecurityIntelligenceNetworkPolicy.class,
                        "7f9228c9-3678-11e7-a2d7-f33c933cac39",
                        serviceParam);

        if (null != securityIntelligenceNetworkPolicy) {
            logger.info("There is already a default Security Intelligence Network Policy :NGFW-Default-Security-Intelligence-Network-Policy");
        } else {
            logger.info("create default security intelligence network policy - start");

            SecurityIntelligenceNetworkPolicy defaultNgfwSecurityIntelligenceNetworkPolicy = new SecurityIntelligenceNetworkPolicy();
            // This is the same UUID as in the lookup above, which lets later runs find this
            // entity.
            defaultNgfwSecurityIntelligenceNetworkPolicy
                    .setUuid("7f9228c9-3678-11e7-a2d7-f33c933cac39");
            defaultNgfwSecurityIntelligenceNetworkPolicy
                    .setName("NGFW-Default-Security-Intelligence-Network-Policy");

            // The value returned by create replaces the local variable, so the caller receives
            // what the service created rather than the unsaved object built above.
            securityIntelligenceNetworkPolicy = configurationEntityService.create(
                    SecurityIntelligenceNetworkPolicy.class, defaultNgfwSecurityIntelligenceNetworkPolicy,
                    serviceParam);

            logger.info("create default Security Intelligence Network policy - end");
        }
        return securityIntelligenceNetworkPolicy;
    }

    /**
     * Handles the URL sub-policy the same way as the network helper: it looks up the fixed UUID,
     * creates the policy with that UUID and name if absent, and returns either the stored or the
     * created object.
     */
    public SecurityIntelligenceURLPolicy bootstrapSecurityIntelligenceURLPolicy() throws NGFWApplicationException {
        SecurityIntelligenceURLPolicy securityIntelligenceURLPolicy = configurationEntityService.getObjectByUuid(
                SecurityIntelligenceURLPolicy.class, "b025ec40-3678-11e7-b89c-812cd95b7184", serviceParam);

        if (null != securityIntelligenceURLPolicy) {
            logger.info("There is already a default Security Intelligence URL Policy :NGFW-Default-Security-Intelligence-URL-Policy");
        } else {
            logger.info("create default security intelligence URL policy - start");

            SecurityIntelligenceURLPolicy defaultNgfwSecurityIntelligenceURLPolicy = new SecurityIntelligenceURLPolicy();
            defaultNgfwSecurityIntelligenceURLPolicy
            .setUuid("b025ec40-3678-11e7-b89c-812cd95b7184");
            defaultNgfwSecurityIntelligenceURLPolicy
                    .setName("NGFW-Default-Security-Intelligence-URL-Policy");

            securityIntelligenceURLPolicy = configurationEntityService.create(
                    SecurityIntelligenceURLPolicy.class, defaultNgfwSecurityIntelligenceURLPolicy,
                    serviceParam);

            logger.info("create default security intelligence URL policy - end");
        }
        return securityIntelligenceURLPolicy;
    }
}
