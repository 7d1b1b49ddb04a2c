/*
 * Validates IKEv1 proposal configuration entities and returns a list of violation messages for
 * create, update, import and delete requests. Create, update and import first check the name
 * against reserved keywords, then check it for duplicates, then check the encryption and
 * authentication methods unless the request comes from upgrade import/export. Update also loads
 * the stored entity and rejects any change to a system-defined proposal. Delete rejects
 * system-defined proposals unless the request is internal, and otherwise defers to the base
 * validator.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.license.CryptoComplianceChecker;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IkevOneProposalValidator extends ConfigEntityValidator<IkevOneProposal> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IkevOneProposalValidator.class);

    /**
     * Field name passed to the name checks, so their messages point at the name attribute.
     */
    private static final String NAME = "name";

    private final ConfigurationEntityRepository configurationEntityRepository;
    private final CryptoComplianceChecker cryptoComplianceChecker;
    private final CommonRules commonRules;

    @Autowired
    public IkevOneProposalValidator(
            ConfigurationEntityRepository configurationEntityRepository,
            CryptoComplianceChecker cryptoComplianceChecker,
            CommonRules commonRules) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
        this.commonRules = commonRules;
    }

    @Override
    protected List<MessageData> validateCreate(
            ActionType action, IkevOneProposal entity, ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();
        commonRules.checkNameUseReservedKeyWord(
                entity, NAME, entity.getName(), constraintViolations);
        // Passes no uuid here, while update and import pass the entity's own uuid to the same
        // duplicate check.
        validateDuplicateName(entity, context, constraintViolations, "");
        validateUnsupportedMethods(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(
            ActionType action, IkevOneProposal entity, ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();
        commonRules.checkNameUseReservedKeyWord(
                entity, NAME, entity.getName(), constraintViolations);
        validateDuplicateName(entity, context, constraintViolations, entity.getUuid());

        // fetch the stored entity for the system defined check below
        final ServiceParam serviceParam = new ServiceParam().numRefLevels(0);
        // Loads the stored copy with zero reference levels, since only its systemDefined flag is
        // read below.
        final IkevOneProposal currentEntity = configurationEntityRepository.getObjectByUuid(
                IkevOneProposal.class, entity.getUuid(), serviceParam);
        // Outside import, a stored system-defined proposal can never be updated, and neither can a
        // user one whose flag would change. For example, stored false and incoming true is
        // rejected, and stored true is rejected whatever comes in. The early return skips the
        // method checks, so this is then the last message added.
        if (ActionType.IMPORT != action && (currentEntity.getSystemDefined()
                || currentEntity.getSystemDefined() != entity.getSystemDefined())) {
            final MessageData violationData = new MessageData("VAL.systemDefinedObject",
                    "systemDefined", entity);
            constraintViolations.add(violationData);
            return constraintViolations;
        }
        validateUnsupportedMethods(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateImport(
            ActionType action, IkevOneProposal entity, ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();
        commonRules.checkNameUseReservedKeyWord(
                entity, NAME, entity.getName(), constraintViolations);
        validateDuplicateName(entity, context, constraintViolations, entity.getUuid());

        validateUnsupportedMethods(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(IkevOneProposal entity,
                                                        ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        // No checks run when a related entity changes, and null is returned rather than a list.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(
            ActionType action, IkevOneProposal entity, ValidationContext context) {

        //Do not delete system defined entities unless internal
        if (entity.getSystemDefined()
                && !(context.getParam().isFromEitherOf(
                RepositoryParam.RequestSourceType.INTERNAL))) {
            final ArrayList<MessageData> constraintViolations = new ArrayList<>();
            final MessageData violationData = new MessageData("VAL.systemDefinedObject",
                    "systemDefined", entity);
            constraintViolations.add(violationData);
            return constraintViolations;
        }
        // User-defined proposals and internal deletes go through the base class's delete
        // validation.
        return super.validateDelete(action, entity, context);
    }

    private void validateUnsupportedMethods(IkevOneProposal entity,
                                            Collection<MessageData> violations, ValidationContext context) {
        // Upgrade import/export requests skip both method checks entirely and only log that the
        // check was skipped.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.
                UPGRADE_IMPORT_EXPORT)) {
            LOGGER.info("Unsupported params checking is skipped with request source "
                    + "UPGRADE_IMPORT_EXPORT");
        } else {
            validateEncryptionMethod(entity, violations);
            validateAuthenticationMethod(entity, violations);
        }
    }

    private void validateEncryptionMethod(IkevOneProposal entity,
                                          Collection<MessageData> violations) {
        IkevOneProposal.EncryptionMethodType encryptionMethod = entity.getEncryptionMethod();

        // The stronger message is added only when the method is flagged unsupported for crypto
        // compliance and the device reports itself compliant. This check is independent of the
        // general one below, so one method can add both messages.
        if (encryptionMethod.isUnsupportedForCryptoCompliance()
                && cryptoComplianceChecker.isCryptoCompliant()) {
            violations.add(
                    new MessageData("VAL.unsupportedIkevOneIpsecEncryptionStrong", entity,
                            new String[]{}));
        }

        // Applies to every request that reaches this method, whatever the compliance state.
        if (encryptionMethod.isUnsupported()) {
            violations.add(
                    new MessageData("VAL.unsupportedIkevOneIpsecEncryption", entity,
                            new String[]{}));
        }
    }

    private void validateAuthenticationMethod(IkevOneProposal entity,
                                              Collection<MessageData> violations) {
        // Authentication has only the general unsupported check, with no compliance variant.
        if (entity.getAuthenticationMethod().isUnsupported()) {
            violations.add(
                    new MessageData("VAL.unsupportedIkevOneIpsecAuth", entity, new String[]{}));
        }
    }

    private void validateDuplicateName(
            IkevOneProposal entity,
            ValidationContext context,
            Collection<MessageData> violations,
            String uuid) {
        // Runs only while the list is still empty, so a name already reported by the
        // reserved-keyword check is not also reported as a duplicate.
        if (violations.isEmpty()) {
            // Duplicates are searched by the IkeProposalBase type, so the name is checked across
            // proposals of that base type rather than against IKEv1 proposals alone.
            violations.addAll(commonRules
                    .checkForDuplicateName(IkeProposalBase.class, entity.getName(),
                            uuid, context, NAME, entity));
        }

    }
}
