/*
 * Makes sure a self-signed internal certificate named DefaultInternalCertificate exists, creating
 * it with a hostname-derived common name when missing. Then, if a fixed identity policy has no
 * active-auth certificate and holds at least one ACTIVE rule, it assigns this certificate to that
 * policy. Both steps run in one transaction on each bootstrap.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.InternalCertificateType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class InternalCertificateBootstrap extends InternalCertificateBootstrapBase<InternalCertificate> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ContainerEntityService containerEntityService;

    /**
     * Default repository parameters, used both for the lookup by name and for creation.
     */
    RepositoryParam param = new RepositoryParam();
    private static Logger logger = LoggerFactory.getLogger(InternalCertificateBootstrap.class);

    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // The certificate is found by its fixed name. The policy step below then runs with the
        // existing certificate or with the newly created one.
        InternalCertificate internalCertificate = this.configurationEntityRepository.getObjectByName(InternalCertificate.class,
                "DefaultInternalCertificate", param);
        if (internalCertificate != null) {
            //Bootstrap exists : No need to do anything
            logger.info("Default Internal Certificate Already present.");
        } else {
            logger.info("Creating a new Default Internal Certificate.");
            internalCertificate = bootstrapInternalCertificate();
        }
        logger.info("Exiting bootstrapEntities of InternalCertificate");
        this.setCertificateForFrangelico(internalCertificate);
    }



    /*
    * Create and persist the default self-signed internal certificate.
    */
    private InternalCertificate bootstrapInternalCertificate() throws NGFWApplicationException {
        InternalCertificate internalCertificate = new InternalCertificate();
        // The common name comes from the stored device hostname, or "firepower" when there is not
        // exactly one hostname.
        internalCertificate.setSubjectCommonName(generateCommonName(internalCertificate));
        internalCertificate.setCertType(InternalCertificateType.SELFSIGNED);
        internalCertificate.setName("DefaultInternalCertificate");
        // The object returned by create is the one passed on to the policy step.
        internalCertificate = this.configurationEntityRepository.create(InternalCertificate.class, internalCertificate, param);
        logger.info("Created Default Internal Certificate.");
        return internalCertificate;
    }

    /**
     * Set default certificate for Frangalico Bootstrap only if not already set.
     * Applies to Frangalico for only ACTIVE Auth. 
     * @param internalCertificate A certificate to set
     * @throws NGFWApplicationException
     */
    private void setCertificateForFrangelico(InternalCertificate internalCertificate) throws NGFWApplicationException {
        // Uses the base class serviceParam (empty user, unlimited reference levels, internal
        // source) for both the policy and its rules.
        final IdentityPolicy identityPolicy = this.configurationEntityRepository.getObjectByUuid(IdentityPolicy.class,
                "a47ce009-fe55-11e4-8e99-63572aa3b97d", serviceParam);
        // A certificate already set on the policy is never replaced, and a missing policy leaves
        // nothing to do.
        if ((identityPolicy != null) && (identityPolicy.getActiveAuthCertificate() == null)) {
            // The rules are read as the contained entities of the same policy UUID.
            EntityList<IdentityRule> idRules = containerEntityService.getAll(IdentityPolicy.class,
                    "a47ce009-fe55-11e4-8e99-63572aa3b97d", serviceParam);
            // If no rule has the ACTIVE action, the policy is left unchanged.
            if (idRules.getEntities().stream().anyMatch(identityRule -> identityRule.getAction().equals(AuthAction.ACTIVE))) {
                identityPolicy.setActiveAuthCertificate(internalCertificate);
                containerEntityService.update(IdentityPolicy.class, identityPolicy, serviceParam);
            }
        }
    }
}
