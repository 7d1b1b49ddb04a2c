/*
 * Validates IKEv1 policies on create, update, import and delete, collecting every violation into
 * one list. Create, update and import share a sequence: a reserved-word check, then a
 * duplicate-name check, then algorithm-type support checks, lifetime and priority ranges with a
 * uniqueness check on priority, the crypto-restriction check and the enabled-policy limit. Update
 * and import also confirm that a site-to-site profile with IKEv1 enabled still has a usable
 * policy. Update first compares against the stored copy and stops early when a system-defined
 * policy is altered. Delete rejects system-defined policies and otherwise runs only the
 * dependent-profile check.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.license.CryptoComplianceChecker;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.IkePolicyBase;
import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IkevOnePolicyValidator extends ConfigEntityValidator<IkevOnePolicy> {
    protected static final Logger LOGGER = LoggerFactory.getLogger(IkevOnePolicyValidator.class);

    /**
     * Field name attached to name-rule violations.
     */
    private static final String NAME = "name";

    /**
     * Reads stored entities directly rather than through the validation context. Used for the
     * update baseline, the delete-time policy listing and the profile list.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Its answer decides which encryption rules apply. On a compliant device, enabled policies
     * whose cipher is unsupported for compliance are rejected; on a non-compliant device, enabled
     * crypto-restricted policies are rejected.
     */
    private final CryptoComplianceChecker cryptoComplianceChecker;
    private final CommonRules commonRules;

    @Autowired
    public IkevOnePolicyValidator(
            ConfigurationEntityRepository configurationEntityRepository,
            CryptoComplianceChecker cryptoComplianceChecker,
            CommonRules commonRules) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
        this.commonRules = commonRules;
    }


    /**
     * @param action ActionType create, modify or delete
     * @param entity entity to be compared or updated
     * @param context {@code ValidationContext} used to run the validation
     * @return {@code List<MessageData>} list of ConstraintViolation Messages
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, IkevOnePolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // The duplicate-name lookup runs only if the reserved-word check added nothing, so a
        // reserved name yields one message instead of two.
        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            // Create passes an empty string as the uuid, while update and import pass the policy's
            // own uuid. The lookup type is IkePolicyBase, not IkevOnePolicy.
            constraintViolations.addAll(commonRules.checkForDuplicateName(
                    IkePolicyBase.class, entity.getName(), "", context, NAME, entity));
        }

        validateUnsupportedTypes(entity, constraintViolations, context);

        // Despite its name, isValid returns nothing; it appends lifetime, priority and
        // duplicate-priority messages to the list.
        isValid(entity, constraintViolations, context);

        checkCryptoRestriction(entity, constraintViolations);
        // Create does not run the dependent-profile check, unlike update and import.
        checkEnabledPoliciesLimit(constraintViolations, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IkevOnePolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(
                    IkePolicyBase.class, entity.getName(), entity.getUuid(), context, NAME, entity));
        }

        // The stored copy, loaded without references, is the baseline for the system-defined guard
        // below.
        IkevOnePolicy currentEntity = configurationEntityRepository.getObjectByUuid(IkevOnePolicy.class, entity.getUuid(),
                new ServiceParam().numRefLevels(0));

        // When validateUpdate is called with the IMPORT action, the whole system-defined guard is
        // skipped.
        if (ActionType.IMPORT != action) {
            // Changing the system-defined flag in either direction is rejected, and validation
            // ends before any algorithm or range check.
            if (currentEntity.getSystemDefined() != entity.getSystemDefined()) {
                MessageData violationData = new MessageData("VAL.systemDefinedObject");
                constraintViolations.add(violationData);
                return constraintViolations;
            } else if (currentEntity.getSystemDefined()) {
                if (!isSystemDefinedCheckOk(entity, currentEntity)) {
                    MessageData violationData = new MessageData("VAL.systemDefinedObject", "systemDefined", entity);
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }
            }
        }


        validateUnsupportedTypes(entity, constraintViolations, context);

        isValid(entity, constraintViolations, context);

        // Update checks the limit before crypto restriction, the reverse of create, so the
        // messages come out in that order.
        checkEnabledPoliciesLimit(constraintViolations, context);
        checkCryptoRestriction(entity, constraintViolations);
        checkDependentProfiles(constraintViolations, entity, context);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateImport(ActionType action, IkevOnePolicy entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(
                    IkePolicyBase.class, entity.getName(), entity.getUuid(), context, NAME, entity));
        }

        validateUnsupportedTypes(entity, constraintViolations, context);

        isValid(entity, constraintViolations, context);

        checkEnabledPoliciesLimit(constraintViolations, context);
        checkCryptoRestriction(entity, constraintViolations);
        checkDependentProfiles(constraintViolations, entity, context);

        return constraintViolations;
    }


    @Override
    protected List<MessageData> validateDependentChange(IkevOnePolicy entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {
        // No dependent-change checks are made for IKEv1 policies; the method returns null, not an
        // empty list.
        return null;
    }

    /**
     * Validation to determine the deletion of the IkevOnePolicy cannot
     * be deleted if it is system-defined or used by other resources as a
     * depending object.
     *
     * @param action ActionType delete
     * @param entity entity to be compared or deleted
     * @param context {@code ValidationContext} used to run the validation
     * @return {@code List<MessageData>} list of ConstraintViolation Messages
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, IkevOnePolicy entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();

        // A system-defined policy is rejected at once, without looking at dependent profiles.
        if (isTrue(entity.getSystemDefined())) {
            MessageData violationData = new MessageData(
                    "VAL.systemDefinedObject", "systemDefined", entity);
            constraintViolations.add(violationData);
            return constraintViolations;
        }

        // When the context action is DEL, this check leaves the policy being deleted out of the
        // count and reads stored records.
        checkDependentProfiles(constraintViolations, entity, context);

        return constraintViolations;
    }



    private void validateUnsupportedTypes(
            IkevOnePolicy entity,
            Collection<MessageData> violations, ValidationContext context) {
        // Only the three algorithm checks are skipped for this request source; the name, range,
        // limit and crypto checks still run.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
            // Encryption, group and hash types are not checked during upgrade import/export.
            LOGGER.info("Unsupported params checking is skipped with request source UPGRADE_IMPORT_EXPORT");
        } else {
            validateEncryptionTypes(entity, violations);
            validateGroupTypes(entity, violations);
            validateHashTypes(entity, violations);
        }
    }

    private void validateEncryptionTypes(
            IkevOnePolicy entity,
            Collection<MessageData> violations) {

        // Both messages can be added for one policy if its encryption type fails both checks.
        if (isDesEncryptedWhenCryptoCompliant(entity)) {
            violations.add(new MessageData("VAL.unsupportedIkevOneEncryptionStrong", entity));
        }
        if (entity.getEncryptionType().isUnsupported()) {
            violations.add(new MessageData("VAL.unsupportedIkevOneEncryption", entity));
        }
    }

    private boolean isDesEncryptedWhenCryptoCompliant(IkevOnePolicy entity) {
        // Applies only to enabled policies on a crypto-compliant device; a disabled policy with
        // such a cipher passes.
        return entity.getEncryptionType().isUnsupportedForCryptoCompliance()
               && entity.getEnabled()
               && cryptoComplianceChecker.isCryptoCompliant();
    }

    private void validateGroupTypes(
            IkevOnePolicy entity,
            Collection<MessageData> violations) {
        if (entity.getGroupType().isUnsupported()) {
            violations.add(new MessageData("VAL.unsupportedIkevOneGroup", entity));
        }
    }

    private void validateHashTypes(
            IkevOnePolicy entity,
            Collection<MessageData> violations) {
        if (entity.getHashType().isUnsupported()) {
            violations.add(new MessageData("VAL.unsupportedIkevOneHash", entity));
        }
    }

    /**
     * check Internet Key Exchange Version 1 (IKEv1) Policy rule
     */
    private void isValid(
            IkevOnePolicy    entity,
            List<MessageData> constraintViolations,
            ValidationContext context) {
        // limits
        final int[] lifetimeRange = {120, Integer.MAX_VALUE};
        // Priority must lie within 1..65535. The lifetime upper bound is Integer.MAX_VALUE, so
        // only values below 120 fail: 119 is rejected and 120 accepted.
        final int[] priorityRange = {1, 65535};

        // lifeTime
        if (entity.getLifeTime() != null && (entity.getLifeTime().intValue() < lifetimeRange[0]
                || entity.getLifeTime().intValue() > lifetimeRange[1])) {
            // A null lifetime skips the range check entirely.
            constraintViolations.add(new MessageData("VAL.ipsecPolicyInvalidLifetime",
                    "lifeTime", entity, new String[] {"" + entity.getLifeTime()}));
        }
        // priority
        if (entity.getPriority().intValue() < priorityRange[0]
                || entity.getPriority().intValue() > priorityRange[1]) {
            // Example: a priority of 0 or 70000 produces this message, with the value as its
            // argument.
            constraintViolations.add(new MessageData("VAL.ipsecPolicyInvalidPriority",
                    "priority", entity, new String[] {"" + entity.getPriority()}));
        }

        // ensure unique priority
        ContextParam contextParam =
                new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
        // Besides the context listing parameters, the uuid comparison stops a policy matching
        // itself. Each other policy with the same priority adds its own message naming that
        // policy, so two clashes give two messages.
        Collection<IkevOnePolicy> allPolicies = context.getAll(IkevOnePolicy.class, contextParam);
        for (IkevOnePolicy existingPolicy : allPolicies) {
            if (existingPolicy.getPriority().equals(entity.getPriority())
                    && !existingPolicy.getUuid().equals(entity.getUuid())) {
                constraintViolations.add(new MessageData("VAL.ipsecPolicySamePriority",
                        "priority", entity, new String[] {existingPolicy.getName()}));
            }
        }
    }

    private void checkCryptoRestriction(
            IkevOnePolicy entity,
            List<MessageData> constraintViolations) {
        if (cryptoComplianceChecker.isCryptoCompliant()) {
            // Crypto-restricted policies are only rejected on devices that are not crypto compliant.
            return;
        }
        // A crypto-restricted policy that is disabled passes.
        if (isTrue(entity.getCryptoRestricted()) && isTrue(entity.getEnabled())) {
            MessageData violationData = new MessageData(
                    "VAL.ipsecCryptoRestricted", "encryptionType", entity);
            constraintViolations.add(violationData);
        }
    }

    private void checkEnabledPoliciesLimit(
            Collection<MessageData> constraintViolations,
            ValidationContext context) {
        // Null arguments turn off both filters, so every enabled IKEv1 policy counts, whatever its
        // authentication type. Example: 20 counted policies trigger the message and 19 do not.
        if (IkePolicyValidator.areTooManyEnabled(getEnabledIkevOnePolicies(context, null, null))) {
            constraintViolations.add(MessageData.forKeyWithExpressionVariables("VAL.ipsecExcessIkev1Policies",
                    String.valueOf(IkePolicyValidator.ENABLED_POLICIES_LIMIT)));
        }
    }

    /*
     * Checking that a VPN Connection profile requires at least one
     * IKEv1 policy enabled with PSK or RSA-sig.
     * Do not use context parameter when deletion. Create a repository param,
     * read actual DB records.
     */
    private void checkDependentProfiles(
            List<MessageData> constraintViolations,
            IkevOnePolicy entity,
            ValidationContext context) {
        RepositoryParam repositoryParam = new RepositoryParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(0);
        // Loaded with no reference levels; only each profile's IKEv1 flag is read.
        EntityList<SToSConnectionProfile> profileList = configurationEntityRepository.getAll(SToSConnectionProfile.class, repositoryParam);
        Collection<SToSConnectionProfile> profiles = profileList.getEntities();
        if (profiles != null && profiles.size() > 0) {
            // Checking whether ikev1 Enabled on some VPN Connection profile
            for (SToSConnectionProfile profile : profiles) {
                // Only the first profile with IKEv1 enabled is examined, because the method
                // returns after it. At most one message is added, attached to that profile.
                if (profile.getIkev1Enabled()) {
                    // The initial capacity is only a sizing hint; the set holds the two accepted
                    // authentication types.
                    Set<IkevOnePolicy.AuthenticationType> includeAuthTypes = new HashSet<>(1);
                    includeAuthTypes.add(IkevOnePolicy.AuthenticationType.PRE_SHARED_KEY);
                    includeAuthTypes.add(IkevOnePolicy.AuthenticationType.CERTIFICATE);
                    Set<String> uuidForDeletedObjectExclusion = null;
                    // On delete, the policy being removed is excluded so that it cannot satisfy
                    // the requirement itself.
                    if (ActionType.DEL.equals(context.getAction())) {
                        uuidForDeletedObjectExclusion = new HashSet<>(1);
                        uuidForDeletedObjectExclusion.add(entity.getUuid());
                    }
                    Collection<IkevOnePolicy> policies = getEnabledIkevOnePolicies(context, uuidForDeletedObjectExclusion, includeAuthTypes);
                    // Example: deleting the only enabled policy that uses PRE_SHARED_KEY or
                    // CERTIFICATE leaves zero matches and adds this message.
                    if (policies.size() <= 0) {
                        constraintViolations.add(new MessageData(
                                "VAL.ipsecNoEnabledIkev1Policies",
                                "", profile));
                    }
                    return;
                }
            }
        }
    }

    private boolean isSystemDefinedCheckOk(IkevOnePolicy entity, IkevOnePolicy currentEntity) {
        boolean isItOkay = true;
        // Every one of authentication, encryption, group and hash types, lifetime, name and
        // priority must be equal for the result to stay true.
        if(!(currentEntity.getAuthenticationType().equals(entity.getAuthenticationType()) &&
                currentEntity.getEncryptionType().equals(entity.getEncryptionType()) &&
                currentEntity.getGroupType().equals(entity.getGroupType()) &&
                currentEntity.getHashType().equals(entity.getHashType()) &&
                currentEntity.getLifeTime().equals(entity.getLifeTime()) &&
                currentEntity.getName().equals(entity.getName()) &&
                currentEntity.getPriority().equals(entity.getPriority()))) {
            isItOkay = false;
        }
        return isItOkay;
    }

    public Collection<IkevOnePolicy> getEnabledIkevOnePolicies(
            ValidationContext context,
            Set<String> excludePolicyUuids,
            Set<IkevOnePolicy.AuthenticationType> includeAuthTypes) {
        // The capacity is only a sizing hint; the list grows past the limit when more policies
        // match.
        List<IkevOnePolicy> enabledPolicies = new ArrayList<>(IkePolicyValidator.ENABLED_POLICIES_LIMIT);
        Collection<IkevOnePolicy> allPolicies;
        // During delete, stored repository records are read instead of the context. Every other
        // action uses the context listing with the same user and no reference levels.
        if (ActionType.DEL.equals(context.getAction())) {
            RepositoryParam repositoryParam = new RepositoryParam()
                    .userName(context.getParam().getUserName())
                    .numRefLevels(0);
            EntityList<IkevOnePolicy> policyList = configurationEntityRepository.getAll(IkevOnePolicy.class, repositoryParam);
            allPolicies = policyList.getEntities();
        } else {
            ContextParam contextParam =
                    new ContextParam().userName(context.getParam().getUserName()).numRefLevels(0).includeCurrent(false);
            allPolicies = context.getAll(IkevOnePolicy.class, contextParam);
        }
        // A null listing yields the empty list, so callers never receive null.
        if(allPolicies == null) {
            return enabledPolicies;
        }
        for (IkevOnePolicy p : allPolicies) {
            // Filters apply in order: first the excluded uuids, then the authentication type when
            // a non-empty set is given, and last the enabled flag.
            if (excludePolicyUuids != null && excludePolicyUuids.contains(p.getUuid())) {
                continue;
            }
            if (includeAuthTypes != null && includeAuthTypes.size() > 0
                    && !includeAuthTypes.contains(p.getAuthenticationType())) {
                continue;
            }
            if (isTrue(p.getEnabled())) {
                enabledPolicies.add(p);
            }
        }
        return enabledPolicies;
    }

}
