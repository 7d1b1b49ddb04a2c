/*
 * Makes sure that the default SSL policy NGFW-Default-SSL-Policy exists under a fixed UUID. If the
 * policy exists, this step changes nothing and only warns when its external CA certificate set is
 * null or empty. Otherwise it builds a policy with default undecryptable-traffic and default
 * actions, the default internal CA certificate for decryption, and a set holding the default
 * external CA certificate group, then creates it. On a delta bootstrap it also attaches the new
 * policy to the default access policy when that access policy has an identity policy.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicyCertificate;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicyDefaultAction;
import com.cisco.ngfw.onbox.models.ssl.SSLUndecryptableActions;

import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "SSLPolicyBootstrap", description = "Setting up default SSL Policy", requires = {"AccessPolicyBootstrap",
        "InternalCACertificateBootstrap"})
public class SSLPolicyBootstrap extends EntityBootstrap {
    /** Class Logger instance */
    private static Logger logger = LoggerFactory.getLogger(SSLPolicyBootstrap.class);

    /**
     * Entity operations on configuration elements.
     */
    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // initializing service params
        final ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        SSLPolicy sslPolicy =
                configurationEntityService.getObjectByUuid(SSLPolicy.class, "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f", serviceParam);

        // An existing policy is never repaired here; the warnings note that an empty external CA
        // set can come either from an upgrade or from user configuration, so it is only reported.
        if (sslPolicy != null) {
            logger.info("There is already a default ssl policy Policy:NGFW-Default-SSL-Policy");
            //check for default external ca certificates
            if ((sslPolicy.getExternalCACertificates() == null) || (sslPolicy.getExternalCACertificates().isEmpty())) {
                logger.warn("Default external ca certificate group missing!!!");
                logger.warn(" - This could be an error if upgrading from a pre-6.7.0 install");
                logger.warn(" - This could be expected customer config from a previous post 6.7.0 install");
            }
        } else {
            logger.info("create default ssl policy - start");
            SSLPolicy ngfwSSLPolicy = new SSLPolicy();
            ngfwSSLPolicy.setName("NGFW-Default-SSL-Policy");
            ngfwSSLPolicy.setUuid("7fca1e3e-a98c-11e5-bf7f-feff819cdc9f");

            // set defaults for undecryptable traffic and default action
            ngfwSSLPolicy.setUndecryptableActions(new SSLUndecryptableActions());
            ngfwSSLPolicy.setDefaultAction(new SSLPolicyDefaultAction());

            // get default InternalCACertificate
            InternalCACertificate cert = configurationEntityService.getObjectByUuid(InternalCACertificate.class,
                    "b60f40b1-de7d-11e6-95cc-8df03525963b", serviceParam);
            // A missing internal certificate is only logged, and the policy is still created with
            // a null decryption certificate.
            ngfwSSLPolicy.setDecryptionCACertificate(cert);
            if (ngfwSSLPolicy.getDecryptionCACertificate() == null) {
                logger.error("decrypt resign cert is missing");
            }

            // set default external ca certs to group certs
            ngfwSSLPolicy.setExternalCACertificates(getDefaultExternalCACertificates(serviceParam));
            // getDefaultExternalCACertificates returns null when the group is absent, so the
            // policy can be created with no external CA set; this check only logs it.
            if (ngfwSSLPolicy.getExternalCACertificates() == null) {
                logger.error("default external ca certificate group missing");
            }

            // create default ssl policy
            configurationEntityService.create(SSLPolicy.class, ngfwSSLPolicy, serviceParam);
            logger.info("default ssl policy created successfully");

            // on a delta bootstrap, enable the default ssl policy in the default acp
            // if that acp has an identity policy
            logger.info("checking for identity policy in acp");
            // The SSL policy is created before the access policy is read and updated, so the
            // access policy is given a policy that is already stored. The access policy is fetched
            // by its fixed UUID on every creation but is used only on delta bootstraps.
            AccessPolicy acp = configurationEntityService.getObjectByUuid(AccessPolicy.class,
                    "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", serviceParam);
            // On a full bootstrap the access policy is left untouched; because && short-circuits,
            // the identity-policy check runs only when deltaBootstrap is true.
            if (deltaBootstrap && (acp.getIdentityPolicy() != null)) {
                logger.info("identity policy found, adding ssl policy to acp");
                acp.setSslPolicy(ngfwSSLPolicy);
                configurationEntityService.update(AccessPolicy.class, acp, serviceParam);
                logger.info("ssl policy enabled");
            }
            logger.info("create default ssl policy - end");
        }
    }

    // Looks up the default external CA certificate group by its fixed UUID and returns it in a
    // one-element sorted set, or returns null rather than an empty set when the group does not
    // exist.
    private SortedSet<SSLPolicyCertificate> getDefaultExternalCACertificates(ServiceParam serviceParam) throws NGFWApplicationException {
        ExternalCACertificateGroup group =
                configurationEntityService.getObjectByUuid(ExternalCACertificateGroup.class,
                        "49adf398-c01d-11e6-be59-51eddb69b996", serviceParam);
        if (group == null) {
            return null;
        }
        SortedSet<SSLPolicyCertificate> externalCACerts = new TreeSet<SSLPolicyCertificate>();
        ((SortedSet) externalCACerts).add(group);
        return externalCACerts;
    }
}
