/*
 * Validates groups of external CA certificates. Create and update share two steps. The first
 * checks the name: reserved keywords first, then duplicates among groups. The second checks that
 * each listed certificate still exists in the repository with the same uuid and name. Delete
 * rejects system-defined groups, while import and dependent-change validation return an empty
 * list. Every step appends to one list owned by the calling method.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateGroupValidator extends ConfigEntityValidator<ExternalCACertificateGroup> {

    private static Logger logger = LoggerFactory.getLogger(ExternalCACertificateGroupValidator.class);

    /**
     * Used to fetch every stored CA certificate when the group's members are checked.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    protected CommonRules commonRules;

    /**
     * Supplied through setter injection; validateGroupName calls into it, so it must be set before
     * any validation runs.
     */
    @Autowired
    public void setCommonRules(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               ExternalCACertificateGroup entity,
                                               ValidationContext context) {

        logger.debug("externalCACertificateGroupValidator.validateCreate");

        List<MessageData> constraintViolations;
        constraintViolations = new ArrayList<MessageData>();

        // The name check runs first, but its outcome only gates the duplicate-name lookup, never
        // the certificate check.
        validateGroupName(entity, context, constraintViolations);
        validateGroupCertificates(entity, context, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               ExternalCACertificateGroup entity,
                                               ValidationContext context) {

        logger.debug("externalCACertificateGroupValidator.validateUpdate");

        List<MessageData> constraintViolations;
        constraintViolations = new ArrayList<MessageData>();

        validateGroupName(entity, context, constraintViolations);
        validateGroupCertificates(entity, context, constraintViolations);

        return constraintViolations;
    }

    protected void validateGroupName(ExternalCACertificateGroup entity,
                                     ValidationContext context,
                                     List<MessageData> constraintViolations) {

        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);

        // Only call checkForDuplicateName if checkNameUseReservedKeyWord passes with no errors
        if ( constraintViolations.isEmpty() ) {
            // The isEmpty test looks at the whole list, so it relies on this method running while
            // the list is still empty, as it does in create and update. A reserved-keyword error
            // therefore suppresses the duplicate-name lookup.
            constraintViolations.addAll(commonRules.checkForDuplicateName(ExternalCACertificateGroup.class, entity.getName(), entity.getUuid(), context));
        }
    }

    protected void validateGroupCertificates(ExternalCACertificateGroup entity,
                                            ValidationContext context,
                                            List<MessageData> constraintViolations) {

        // There are no certificates to check
        if (entity.getCertificates().isEmpty())
            return;

        // Set up the RepositoryParams
        // Note that "userName" is context.getParam().getUserName()
        RepositoryParam repositoryParam = new RepositoryParam().
                userName(context.getParam().getUserName()).
                numRefLevels(0);

        // Get the complete list of certificates stored in the repository
        Collection<ExternalCACertificate> containerList =
                configurationEntityRepository.getAll(ExternalCACertificate.class, repositoryParam).getEntities();

        // Each member is compared against the full repository list. The work grows with the number
        // of members times the number of stored certificates.
        Collection<ExternalCACertificate> badCertList = new ArrayList<ExternalCACertificate> ();

        // Iterate through all certificates associated with the certificate group
        for (ExternalCACertificate cert : entity.getCertificates()) {

            // A member counts as found only when a stored certificate has the same uuid and the
            // same name, both compared ignoring case. For example, a member with uuid A and name
            // root1 is bad if the stored A is now named root2.
            boolean found = false;
            for (ExternalCACertificate dbCert : containerList) {

                // Found uuid match.  Check for name match.
                if (dbCert.getUuid().equalsIgnoreCase(cert.getUuid())) {

                    // Found name and uuid match?
                    if (dbCert.getName().equalsIgnoreCase(cert.getName()))
                        found = true;
                    // Scanning stops at the first uuid match whatever the name result, so later
                    // stored entries with the same uuid are never compared.
                    break;
                }
            }

            // If the certificate was not found, add it to the list of bad certificates
            if (!found)
                badCertList.add(cert);
        }

        // Create an error message for each certificate which no longer exist
        for (ExternalCACertificate badCert : badCertList) {
            // Each bad member gets its own violation, which carries the certificate type name and
            // the member's uuid, not its name.
            constraintViolations.add(new MessageData(
                    "VAL.entityNotFoundWithUuid",
                    ExternalCACertificate.class.getSimpleName(),
                    badCert.getUuid()));
        }
    }

    @Override
    protected List<MessageData> validateImport(ActionType action,
                                               ExternalCACertificateGroup entity,
                                               ValidationContext context) {
        logger.debug("externalCACertificateGroupValidator.validateImport");
        // Import adds no checks and returns a fresh empty list.
        return new ArrayList<MessageData>();
    }

    @Override
    protected List<MessageData> validateDependentChange(ExternalCACertificateGroup entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {
        logger.debug("externalCACertificateGroupValidator.validateDependentChange");
        // No checks run when a related entity changes, and an empty list is returned.
        return new ArrayList<MessageData>();
    }

    /**
     * Reject deletion of system defined certificate groups
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action,
                                               ExternalCACertificateGroup entity,
                                               ValidationContext context) {

        logger.debug("externalCACertificateGroupValidator.validateDelete");

        List<MessageData> constraintViolations = new ArrayList<MessageData>();

        // If a system defined certificate group is being deleted, return an error message
        if ( isTrue(entity.getIsSystemDefined()) ) {
            // Returns at once with this single violation; delete checks nothing else.
            MessageData violationData = new MessageData( "VAL.systemDefinedObject", "systemDefined", entity );
            constraintViolations.add( violationData );
            return constraintViolations;
        }

        return constraintViolations;
    }
}
