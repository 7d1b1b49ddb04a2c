/*
 * Validates IKEv2 proposals on create, update, import and delete, and returns a list of
 * MessageData violations instead of throwing. Create, update and import follow the same sequence.
 * First a reserved-word name is rejected. The name lookup against IkeProposalBase objects runs
 * only if the name passed that check. Then the encryption and integrity arrays are checked for
 * being empty or holding duplicates. Create and update also reject algorithm values flagged as
 * unsupported, including values that are blocked only while the device reports crypto compliance.
 * Update and delete refuse changes to system-defined proposals, except for import actions and
 * internal requests respectively.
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
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IkevTwoProposalValidator extends ConfigEntityValidator<IkevTwoProposal> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IkevTwoProposalValidator.class);
    /**
     * Field name attached to every name-related violation.
     */
    private static final String NAME = "name";

    private final ConfigurationEntityRepository configurationEntityRepository;
    private final CryptoComplianceChecker cryptoComplianceChecker;
    private final CommonRules commonRules;

    @Autowired
    public IkevTwoProposalValidator(
            ConfigurationEntityRepository configurationEntityRepository,
            CommonRules commonRules,
            CryptoComplianceChecker cryptoComplianceChecker) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
        this.commonRules = commonRules;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, IkevTwoProposal entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // The reserved-word check appends to the list in place, while the duplicate check returns
        // its own list, which is why only the latter is wrapped in addAll.
        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);

        // The duplicate lookup runs only when the name passed the reserved-word check, so a
        // reserved name yields one name violation rather than two.
        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(IkeProposalBase.class, entity.getName(), "",
                    context, NAME, entity));
        }

        validateUnsupportedTypes(entity, constraintViolations, context);
        isValid(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IkevTwoProposal entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);

        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(IkeProposalBase.class, entity.getName(),
                    entity.getUuid(), context, NAME, entity));
        }
        // Only the stored copy's systemDefined flag is read below, so the fetch asks for zero
        // reference levels.
        ServiceParam serviceParam = new ServiceParam().numRefLevels(0);
        IkevTwoProposal currentEntity = configurationEntityRepository.getObjectByUuid(IkevTwoProposal.class,
                entity.getUuid(), serviceParam);

        // Outside import, an update is refused when the stored proposal is system-defined or when
        // the request changes the flag. For example, stored false and requested true is rejected.
        // The early return skips the algorithm and array checks, so only name violations and this
        // one are reported.
        if (ActionType.IMPORT != action &&
                (currentEntity.getSystemDefined() || !currentEntity.getSystemDefined().equals(entity.getSystemDefined()))) {
            MessageData violationData = new MessageData("VAL.systemDefinedObject", "systemDefined", entity);
            constraintViolations.add(violationData);
            return constraintViolations;
        }

        validateUnsupportedTypes(entity, constraintViolations, context);
        isValid(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateImport(ActionType action, IkevTwoProposal entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);

        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(IkeProposalBase.class, entity.getName(),
                    entity.getUuid(), context, NAME, entity));
        }

        // Import skips validateUnsupportedTypes, so imported proposals are checked only for name,
        // emptiness and duplicates.
        isValid(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(IkevTwoProposal entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        // No dependent-change rules apply here; the method returns null rather than a list.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, IkevTwoProposal entity, ValidationContext context) {
        // Deleting a system-defined proposal is refused unless the request source is INTERNAL.
        // Otherwise the base-class delete rules decide.
        if (entity.getSystemDefined()
                && !context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.INTERNAL)) {
            ArrayList<MessageData> constraintViolations = new ArrayList<>();
            MessageData violationData = new MessageData("VAL.systemDefinedObject", "systemDefined", entity);
            constraintViolations.add(violationData);
            return constraintViolations;
        }

        return super.validateDelete(action, entity, context);
    }

    private void validateUnsupportedTypes(IkevTwoProposal entity,
                                          Collection<MessageData> violations, ValidationContext context) {
        // Requests from the UPGRADE_IMPORT_EXPORT source bypass the algorithm-support checks
        // entirely and only log that fact.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
            LOGGER.info("Unsupported params checking is skipped with request source UPGRADE_IMPORT_EXPORT");
        } else if (Objects.nonNull(entity.getEncryptionTypes())) {
            validateEncryptionTypes(entity, violations);
            validatedIntegrityTypes(entity, violations);
        }
    }

    private void validatedIntegrityTypes(IkevTwoProposal entity, Collection<MessageData> violations) {
        if (IkevTwoProposal.IkevTwoProposalIntegrityType.isUnsupportedIntegrityType(entity.getIntegrityTypes())) {
            violations.add(new MessageData("VAL.unsupportedIkevTwoProposal", entity));
        }
    }

    private void validateEncryptionTypes(IkevTwoProposal entity, Collection<MessageData> violations) {
        IkevTwoProposal.IkevTwoProposalEncryptType[] encryptionTypes = entity.getEncryptionTypes();
        // The two tests are independent, so one array can produce both the strong-crypto violation
        // and the general unsupported violation.
        if (isDesTypeUsedWhenCryptoCompliant(encryptionTypes)) {
            violations.add(new MessageData("VAL.unsupportedIkevTwoIpsecEncryptionsStrong", entity));
        }
        if (IkevTwoProposal.IkevTwoProposalEncryptType.isUnsupportedEncryptionType(encryptionTypes)) {
            violations.add(new MessageData("VAL.unsupportedIkevTwoIpsecEncryptions", entity));
        }
    }

    /**
     * True only when the array holds a type flagged as unsupported under crypto compliance and the
     * device currently reports crypto compliance. Without compliance, such types pass this check.
     */
    private boolean isDesTypeUsedWhenCryptoCompliant(IkevTwoProposal.IkevTwoProposalEncryptType[] encryptTypes) {
        boolean isDesUsed = IkevTwoProposal.IkevTwoProposalEncryptType.isUnsupportedForCryptoCompliance(encryptTypes);
        return isDesUsed && cryptoComplianceChecker.isCryptoCompliant();
    }

    /**
     * Runs independently of the support checks and adds at most one violation per array, for being
     * either empty or duplicated, so two at most.
     */
    private void isValid(IkevTwoProposal entity, List<MessageData> constraintViolations) {

        if (entity.getEncryptionTypes() == null || entity.getEncryptionTypes().length < 1) {
            constraintViolations.add(new MessageData("VAL.ipsecEmptyIkev2Encryption", "encryptionTypes", entity));
        } else {
            // Duplicates are found by comparing sizes. A three-element array with two equal
            // entries yields a set of two, and since 2 differs from 3 the duplicate violation is
            // added.
            Set<IkevTwoProposal.IkevTwoProposalEncryptType> encryptionSet =
                    new HashSet<>(Arrays.asList(entity.getEncryptionTypes()));
            if (encryptionSet.size() != entity.getEncryptionTypes().length) {
                constraintViolations.add(new MessageData("VAL.ipsecDupIkev2Encryption", "encryptionTypes", entity));
            }
        }

        // The integrity array is checked the same way, regardless of the encryption result.
        if (entity.getIntegrityTypes() == null || entity.getIntegrityTypes().length < 1) {
            constraintViolations.add(new MessageData("VAL.ipsecEmptyIkev2Integrity", "integrityTypes", entity));
        } else {
            Set<IkevTwoProposal.IkevTwoProposalIntegrityType> integritySet =
                    new HashSet<>(Arrays.asList(entity.getIntegrityTypes()));
            if (integritySet.size() != entity.getIntegrityTypes().length) {
                constraintViolations.add(new MessageData("VAL.ipsecDupIkev2Integrity", "integrityTypes", entity));
            }
        }
    }
}
