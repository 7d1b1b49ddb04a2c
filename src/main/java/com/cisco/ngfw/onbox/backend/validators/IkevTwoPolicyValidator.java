/*
 * Validates IKEv2 policy entities on create, update, import and delete, adding MessageData
 * violations to a list that is returned instead of throwing. Create, update and import share one
 * pipeline: a reserved-keyword name check, a duplicate-name check, unsupported-algorithm checks,
 * field rules in isValid, the crypto-restriction check and the enabled-policy count limit. Update
 * first compares the request against the stored entity, so system-defined policies cannot be
 * altered outside import. Update, import and delete also require that any IKEv2-enabled
 * site-to-site profile still has an enabled policy. Enabled policies are read from the repository
 * during deletes and from the validation context otherwise.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam.RequestSourceType;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.license.CryptoComplianceChecker;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.IkePolicyBase;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy.IkevTwoEncryptionType;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy.IkevTwoGroupType;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy.IntegrityType;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy.PrfType;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Backend Validator for IKEv2 Policies
 * 
 */
@Component
public class IkevTwoPolicyValidator extends ConfigEntityValidator<IkevTwoPolicy> {

    /** Logging. */
    protected static final Logger LOGGER = LoggerFactory.getLogger(IkevTwoPolicyValidator.class);
    /**
     * Property names attached to violation messages so the client can tie each error to a field.
     */
    private static final String NAME = "name";
    private static final String ENCRYPTION_TYPES = "encryptionTypes";
    private static final String INTEGRITY_TYPES = "integrityTypes";
    private static final String SYSTEM_DEFINED = "systemDefined";
    /**
     * Used for stored state: the current entity on update, all site-to-site profiles, and all
     * policies during a delete.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final CryptoComplianceChecker cryptoComplianceChecker;
    private final CommonRules commonRules;

    /**
     * Constructor for IkevTwoPolicyValidator
     * 
     * @param configurationEntityRepository
     * @param cryptoComplianceChecker
     * @param commonRules
     */
    @Autowired
    public IkevTwoPolicyValidator(
            final ConfigurationEntityRepository configurationEntityRepository,
            final CryptoComplianceChecker cryptoComplianceChecker,
            final CommonRules commonRules) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
        this.commonRules = commonRules;
    }

    @Override
    protected List<MessageData> validateCreate(final ActionType action, final IkevTwoPolicy entity,
            final ValidationContext context) {
        // Every check below appends to this list and none stops the others, except the name checks
        // described next, so the caller gets every violation in one pass.
        final List<MessageData> constraintViolations = new ArrayList<>();
        // Common name validation including check for reserved keywords
        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);

        // The duplicate-name lookup runs only when the reserved-keyword check added nothing, so a
        // bad name yields at most one name message. Create passes an empty string where update and
        // import pass the entity's own uuid.
        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(IkePolicyBase.class, entity.getName(), "",
                    context, NAME, entity));
        }
        validateUnsupportedTypes(entity, constraintViolations, context);
        isValid(entity, constraintViolations, context);
        checkCryptoRestriction(entity, constraintViolations);
        // The limit is checked over the enabled policies the context returns, not over this entity
        // alone.
        checkEnabledPoliciesLimit(constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(final ActionType action, final IkevTwoPolicy entity,
            final ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();
        // Common name validation including check for reserved keywords
        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);

        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(IkePolicyBase.class, entity.getName(),
                    entity.getUuid(), context, NAME, entity));
        }

        // Get current entity w/o refs resolved to check what has changed on
        // the entity
        final IkevTwoPolicy currentEntity = configurationEntityRepository.getObjectByUuid(
                IkevTwoPolicy.class, entity.getUuid(), new ServiceParam().numRefLevels(0));

        // Outside import, the systemDefined flag must match the stored copy. A stored
        // system-defined policy must also pass isSystemDefinedCheckOk. Either failure returns at
        // once, with only that violation plus any name violations already added, and skips every
        // later check.
        if (ActionType.IMPORT != action) {
            // veto anything that tries to fiddle with the
            // SystemDefined property
            if (currentEntity.getSystemDefined() != entity.getSystemDefined()) {
                final MessageData violationData = new MessageData("VAL.systemDefinedObject", SYSTEM_DEFINED, entity);
                constraintViolations.add(violationData);
                return constraintViolations;
            } else if (currentEntity.getSystemDefined() && !isSystemDefinedCheckOk(entity, currentEntity)) {
                final MessageData violationData = new MessageData("VAL.systemDefinedObject", SYSTEM_DEFINED, entity);
                constraintViolations.add(violationData);
                return constraintViolations;
            }
        }

        // Same checks as create, in the same order.
        validateUnsupportedTypes(entity, constraintViolations, context);
        isValid(entity, constraintViolations, context);
        checkCryptoRestriction(entity, constraintViolations);
        checkEnabledPoliciesLimit(constraintViolations, context);

        // Disabling this policy could leave enabled IKEv2 profiles with no enabled policy, so
        // update checks the profiles too.
        checkDependentProfiles(constraintViolations, entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateImport(final ActionType action, final IkevTwoPolicy entity,
            final ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();
        // Common name validation including check for reserved keywords
        commonRules.checkNameUseReservedKeyWord(entity, NAME, entity.getName(), constraintViolations);

        if (constraintViolations.isEmpty()) {
            constraintViolations.addAll(commonRules.checkForDuplicateName(IkePolicyBase.class, entity.getName(),
                    entity.getUuid(), context, NAME, entity));
        }

        validateUnsupportedTypes(entity, constraintViolations, context);
        isValid(entity, constraintViolations, context);
        checkCryptoRestriction(entity, constraintViolations);
        checkEnabledPoliciesLimit(constraintViolations, context);

        // Import skips the systemDefined comparison but still checks dependent profiles.
        checkDependentProfiles(constraintViolations, entity, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(final IkevTwoPolicy entity,
            final ConfigEntity target, final String relName, final int traversalDepth,
            final ValidationContext context) {
        // No checks for dependent changes; callers receive null rather than an empty list.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(final ActionType action, final IkevTwoPolicy entity,
            final ValidationContext context) {

        final ArrayList<MessageData> constraintViolations = new ArrayList<>();

        // System-defined policies can never be deleted. The early return skips the
        // dependent-profile check.
        if (isTrue(entity.getSystemDefined())) {
            final MessageData violationData = new MessageData("VAL.systemDefinedObject", SYSTEM_DEFINED, entity);
            constraintViolations.add(violationData);
            return constraintViolations;
        }

        // The action is DEL here, so checkDependentProfiles leaves this policy's uuid out of the
        // count.
        checkDependentProfiles(constraintViolations, entity, context);
        return constraintViolations;
    }

    private void isValid(final IkevTwoPolicy entity,
            final List<MessageData> constraintViolations,
            final ValidationContext context) {
        // A null lifetime is accepted. The upper bound is Integer.MAX_VALUE, so only the lower
        // bound can fail: 119 is rejected and 120 is accepted. The message carries the rejected
        // value as text.
        final int[] lifetimeRange = { 120, Integer.MAX_VALUE };
        if (entity.getLifeTime() != null
                && (entity.getLifeTime() < lifetimeRange[0] || entity.getLifeTime() > lifetimeRange[1])) {
            constraintViolations.add(new MessageData("VAL.ipsecPolicyInvalidLifetime",
                    "lifeTime", entity, new String[] { "" + entity.getLifeTime() }));
        }

        // Priority must lie in 1..65535 inclusive. For example, 0 and 65536 are rejected.
        final int[] priorityRange = { 1, 65535 };
        if (entity.getPriority() < priorityRange[0] || entity.getPriority() > priorityRange[1]) {
            constraintViolations.add(new MessageData("VAL.ipsecPolicyInvalidPriority",
                    "priority", entity, new String[] { "" + entity.getPriority() }));
        }

        // Loads the other IKEv2 policies from the context, excluding the current one. Each policy
        // with the same priority and a different uuid adds its own message naming that policy, so
        // two clashes give two messages.
        final ContextParam contextParam = new ContextParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(1)
                .includeCurrent(false);
        final Collection<IkevTwoPolicy> allPolicies = context.getAll(IkevTwoPolicy.class, contextParam);
        for (IkevTwoPolicy existingPolicy : allPolicies) {
            if (existingPolicy.getPriority().equals(entity.getPriority()) &&
                    !existingPolicy.getUuid().equals(entity.getUuid())) {
                constraintViolations.add(new MessageData("VAL.ipsecPolicySamePriority",
                        "priority", entity, new String[] { existingPolicy.getName() }));
            }

        }

        // Collects the encryption types whose isGcmMethod() is true. They drive the integrity
        // rules below.
        final Set<IkevTwoEncryptionType> combinedModeSet = new HashSet<>(); // GCM
                                                                            // encryptions
        if (entity.getEncryptionTypes() != null && entity.getEncryptionTypes().length >= 1) {
            final Set<IkevTwoEncryptionType> encryptionSet = new HashSet<>(
                    Arrays.asList(entity.getEncryptionTypes()));
            // Duplicates shrink the set. For example, [X, X] gives a set of size 1 against an
            // array length of 2, which is a violation.
            if (encryptionSet.size() != entity.getEncryptionTypes().length) {
                constraintViolations.add(new MessageData("VAL.ipsecDupIkev2Encryption",
                        "encryptionTypes", entity));
            }

            // check combined-mode and normal encryption usage mix
            for (IkevTwoEncryptionType type : encryptionSet) {
                if (type.isGcmMethod()) {
                    combinedModeSet.add(type);
                }
            }

            // A null integrity array is treated as empty, so the checks below never see null.
            final List<IntegrityType> integrityList = (null == entity.getIntegrityTypes()) ? new ArrayList<>()
                    : Arrays.asList(entity.getIntegrityTypes());

            // If any type is GCM, all must be GCM; for example, one GCM type plus one non-GCM type
            // is "mixed". If all are GCM, integrity must be exactly [NULL], so [NULL, X] fails on
            // size. With no GCM type, a NULL integrity entry is rejected.
            if (combinedModeSet.size() > 0) {
                if (combinedModeSet.size() != encryptionSet.size()) {
                    constraintViolations.add(new MessageData("VAL.ipsecMixedCombinedNormalEncryption",
                            "encryptionTypes", entity));
                } else if (1 != integrityList.size() || !integrityList.contains(IntegrityType.NULL)) {
                    constraintViolations.add(new MessageData("VAL.ipsecCombinedModeNullIntegrity",
                            "integrityTypes", entity));
                }
            } else if (integrityList.contains(IntegrityType.NULL)) {
                constraintViolations.add(new MessageData("VAL.ipsecNormalModeNullIntegrity",
                        "integrityTypes", entity));
            }
        } else {
            // With no encryption types, the GCM and integrity-pairing rules are skipped entirely;
            // only this message is added.
            constraintViolations.add(new MessageData("VAL.ipsecPolicyNeedEncryption",
                    "encryptionTypes", entity));
        }

        // Checked independently of encryption. An all-GCM policy with [NULL] passes here because
        // its length is 1.
        if (entity.getIntegrityTypes() != null && entity.getIntegrityTypes().length >= 1) {
            final Set<IntegrityType> integritySet = new HashSet<>(Arrays.asList(entity.getIntegrityTypes()));
            if (integritySet.size() != entity.getIntegrityTypes().length) {
                constraintViolations.add(new MessageData("VAL.ipsecDupIkev2Integrity",
                        "integrityTypes", entity));
            }
        } else {
            constraintViolations.add(new MessageData("VAL.ipsecPolicyNeedIntegrity",
                    "integrityTypes", entity));
        }

        // Same duplicate-or-missing pattern as integrity, applied to DH groups.
        if (entity.getGroupTypes() != null && entity.getGroupTypes().length >= 1) {
            final Set<IkevTwoGroupType> groupSet = new HashSet<>(Arrays.asList(entity.getGroupTypes()));
            if (groupSet.size() != entity.getGroupTypes().length) {
                constraintViolations.add(new MessageData("VAL.ipsecDupIkev2Group",
                        "groupTypes", entity));
            }
        } else {
            constraintViolations.add(new MessageData("VAL.ipsecPolicyNeedGroup",
                    "groupTypes", entity));
        }

        // Same pattern again for PRF types. An empty or null array adds the "need" message.
        if (entity.getPrfTypes() != null && entity.getPrfTypes().length >= 1) {
            final Set<PrfType> prfSet = new HashSet<>(Arrays.asList(entity.getPrfTypes()));
            if (prfSet.size() != entity.getPrfTypes().length) {
                constraintViolations.add(new MessageData("VAL.ipsecDupIkev2Prf",
                        "prfTypes", entity));
            }
        } else {
            constraintViolations.add(new MessageData("VAL.ipsecPolicyNeedPrf",
                    "prfTypes", entity));
        }
    }

    private void checkCryptoRestriction(final IkevTwoPolicy entity,
            final List<MessageData> constraintViolations) {
        // DES in disabled policy -> ok, DES in crypto-compliant fw -> ok
        // DES in enabled policy && crypto restricted -> bad
        if (!cryptoComplianceChecker.isCryptoCompliant()
                && entity.getCryptoRestricted()
                && entity.getEnabled()) {

            constraintViolations.add(new MessageData("VAL.ipsecCryptoRestricted",
                    ENCRYPTION_TYPES, entity));
        }
    }

    private void checkEnabledPoliciesLimit(final Collection<MessageData> constraintViolations,
            final ValidationContext context) {
        // Counts all enabled policies, with no uuid exclusion. The literal is passed only as a
        // message expression variable; the threshold itself is decided in
        // IkePolicyValidator.areTooManyEnabled.
        if (IkePolicyValidator.areTooManyEnabled(getEnabledIkevTwoPolicies(context, null))) {
            constraintViolations.add(MessageData.forKeyWithExpressionVariables(
                    "VAL.ipsecExcessIkev2Policies",
                    String.valueOf(20)));
        }
    }

    private void checkDependentProfiles(final List<MessageData> constraintViolations,
            final IkevTwoPolicy entity, final ValidationContext context) {
        // if there is some IKEv2 site-to-site profiles enabled
        // it must have a valid ipsec policy enabled
        final RepositoryParam repositoryParam = new RepositoryParam()
                .userName(context.getParam().getUserName())
                .numRefLevels(0);
        // Profiles are read from the repository, not the context, with no references resolved. A
        // null or empty profile collection means there is nothing to protect.
        final EntityList<SToSConnectionProfile> profileList = configurationEntityRepository.getAll(
                SToSConnectionProfile.class,
                repositoryParam);
        final Collection<SToSConnectionProfile> profiles = profileList.getEntities();
        if (null == profiles || 0 >= profiles.size()) {
            return;
        }
        // Disabled IKEv2 profiles are skipped. The first enabled one triggers a single count of
        // enabled policies, and the loop breaks either way. The result therefore never depends on
        // which profile is checked, and at most one violation is added, attached to that first
        // profile.
        for (final SToSConnectionProfile profile : profiles) {
            if (!profile.getIkev2Enabled()) {
                continue;
            }
            // at least one IKEv2 profile is enabled ...
            Set<String> uuidForDeletedObjectExclusion = null;
            // During delete, the policy being deleted is excluded so it does not count as an
            // enabled policy for the profiles.
            if (ActionType.DEL.equals(context.getAction())) {
                uuidForDeletedObjectExclusion = new HashSet<>(1);
                uuidForDeletedObjectExclusion.add(entity.getUuid());
            }
            final Collection<IkevTwoPolicy> policies = getEnabledIkevTwoPolicies(context,
                    uuidForDeletedObjectExclusion);
            if (policies.size() > 0) {
                break; // done here
            } else {
                // no enabled ike policies!
                constraintViolations.add(new MessageData("VAL.ipsecNoEnabledIkev2Policies",
                        "", profile));
                break;
            }
        }
    }

    private boolean isSystemDefinedCheckOk(final IkevTwoPolicy entity,
            final IkevTwoPolicy currentEntity) {
        // Lifetime, name and priority must equal the stored values. Only if they do are the four
        // algorithm lists compared.
        boolean isItOkay = true; // its okay unless we find something not right

        if (!currentEntity.getLifeTime().equals(entity.getLifeTime()) ||
                !currentEntity.getName().equals(entity.getName()) ||
                !currentEntity.getPriority().equals(entity.getPriority())) {
            isItOkay = false;
        }

        if (isItOkay) {
            // The lists are compared as sets, so order and repeats are ignored. For example, [A,
            // B] equals [B, A, A]. Stored arrays are wrapped directly, while the request's arrays
            // go through toSet, so a null there becomes an empty set.
            final Set<IkevTwoEncryptionType> encryptionSet1 = new HashSet<>(
                    Arrays.asList(currentEntity.getEncryptionTypes()));
            final Set<IkevTwoEncryptionType> encryptionSet2 = toSet(entity.getEncryptionTypes());
            final Set<IntegrityType> integritySet1 = new HashSet<>(
                    Arrays.asList(currentEntity.getIntegrityTypes()));
            final Set<IntegrityType> integritySet2 = toSet(entity.getIntegrityTypes());
            final Set<IkevTwoGroupType> groupSet1 = new HashSet<>(
                    Arrays.asList(currentEntity.getGroupTypes()));
            final Set<IkevTwoGroupType> groupSet2 = toSet(entity.getGroupTypes());
            final Set<PrfType> prfSet1 = new HashSet<>(
                    Arrays.asList(currentEntity.getPrfTypes()));
            final Set<PrfType> prfSet2 = toSet(entity.getPrfTypes());

            if (!encryptionSet1.equals(encryptionSet2) ||
                    !integritySet1.equals(integritySet2) ||
                    !groupSet1.equals(groupSet2) ||
                    !prfSet1.equals(prfSet2)) {
                isItOkay = false;
            }
        }
        return isItOkay;
    }

    // null-safe conversion of a type array to a set
    private static <T> Set<T> toSet(final T[] values) {
        // A null array becomes an empty set, so a missing list differs from a stored non-empty
        // one.
        return values == null ? new HashSet<>() : new HashSet<>(Arrays.asList(values));
    }

    /**
     * Get all enabled IKEv2 policies except the ones given to exclude.
     * 
     * @param context validation context
     * @param skipPolicyUuids uuids of policies to skip
     * 
     * @return enabled IKEv2 policies
     */
    public Collection<IkevTwoPolicy> getEnabledIkevTwoPolicies(final ValidationContext context,
            final Set<String> skipPolicyUuids) {
        // Returns a new list holding only policies that pass isTrue(getEnabled()) and whose uuid
        // is not in skipPolicyUuids. A null skip set excludes nothing.
        final List<IkevTwoPolicy> enabledPolicies = new ArrayList<>(20);

        Collection<IkevTwoPolicy> allPolicies;

        // On DEL the candidates come from the repository. Otherwise they come from the validation
        // context, excluding the current entity, with no references resolved.
        if (ActionType.DEL.equals(context.getAction())) {
            final RepositoryParam repositoryParam = new RepositoryParam()
                    .userName(context.getParam().getUserName())
                    .numRefLevels(0);
            final EntityList<IkevTwoPolicy> profileList = configurationEntityRepository.getAll(IkevTwoPolicy.class,
                    repositoryParam);
            allPolicies = profileList.getEntities();
        } else {
            final ContextParam contextParam = new ContextParam()
                    .userName(context.getParam().getUserName())
                    .numRefLevels(0)
                    .includeCurrent(false);
            allPolicies = context.getAll(IkevTwoPolicy.class, contextParam);
        }

        // A null source yields an empty list, which callers read as "no enabled policies".
        if (null == allPolicies) {
            return enabledPolicies;
        }

        for (final IkevTwoPolicy p : allPolicies) {
            if ((null != skipPolicyUuids && skipPolicyUuids.contains(p.getUuid()))
                    || !isTrue(p.getEnabled())) {
                continue;
            }
            enabledPolicies.add(p);
        }
        return enabledPolicies;
    }

    private void validateUnsupportedTypes(final IkevTwoPolicy entity,
            Collection<MessageData> violations, final ValidationContext context) {
        // Requests from upgrade import/export skip all four unsupported-type checks, so older
        // saved configurations can still load.
        final RequestSourceType[] sources = { RequestSourceType.UPGRADE_IMPORT_EXPORT };
        if (context.getParam().isFromEitherOf(sources)) {
            // Unsupported type checks are skipped for upgrade import/export requests
            LOGGER.info("Unsupported params checking is skipped with request source UPGRADE_IMPORT_EXPORT");
            return;
        }
        // Each check adds at most one message. All four run, so several unsupported categories are
        // reported together.
        validateEncryptionTypes(entity, violations);
        validateGroupTypes(entity, violations);
        validateIntegrityTypes(entity, violations);
        validatePrfTypes(entity, violations);
    }

    private void validateEncryptionTypes(final IkevTwoPolicy entity, Collection<MessageData> violations) {
        // Both checks below can add a message for the same policy.
        if (isEnabledDesCryptoCompliantType(entity)) {
            violations.add(new MessageData("VAL.unsupportedIkevTwoEncryptionStrong", entity, new String[0]));
        }
        // Whether a type is unsupported is decided by the enum over the whole array, not per
        // element here.
        if (IkevTwoEncryptionType.isUnsupportedEncryptionType(entity.getEncryptionTypes())) {
            violations.add(new MessageData("VAL.unsupportedIkevTwoEncryption", entity, new String[0]));
        }
    }

    private void validateGroupTypes(IkevTwoPolicy entity, Collection<MessageData> violations) {
        // Any group type the enum reports as unsupported adds one generic message.
        if (IkevTwoGroupType.isUnsupportedGroupType(entity.getGroupTypes())) {
            violations.add(new MessageData("VAL.unsupportedIkevTwoGroup", entity, new String[0]));
        }
    }

    private void validateIntegrityTypes(IkevTwoPolicy entity, Collection<MessageData> violations) {
        // Same pattern for integrity algorithms, judged by IntegrityType.
        if (IntegrityType.isUnsupportedIntegrityType(entity.getIntegrityTypes())) {
            violations.add(new MessageData("VAL.unsupportedIkevTwoIntegrity", entity, new String[0]));
        }
    }

    private void validatePrfTypes(IkevTwoPolicy entity, Collection<MessageData> violations) {
        // Same pattern for PRF algorithms, judged by PrfType.
        if (PrfType.isUnsupportedPrfType(entity.getPrfTypes())) {
            violations.add(new MessageData("VAL.unsupportedIkevTwoPrf", entity, new String[0]));
        }
    }

    private boolean isEnabledDesCryptoCompliantType(final IkevTwoPolicy entity) {
        // The counterpart of checkCryptoRestriction. This case applies only on a crypto-compliant
        // device: the policy is enabled and contains types the enum flags as unsupported for
        // crypto compliance. The non-compliant case is handled by checkCryptoRestriction.
        final boolean containsDesEncryption = IkevTwoEncryptionType
                .isUnsupportedForCryptoCompliance(entity.getEncryptionTypes());
        return containsDesEncryption
                && entity.getEnabled()
                && cryptoComplianceChecker.isCryptoCompliant();
    }

}
