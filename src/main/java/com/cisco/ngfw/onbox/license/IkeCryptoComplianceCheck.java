/*
 * Loads site-to-site connection profiles and IKEv1/IKEv2 policies and proposals from the
 * configuration repository, picks one current version of each object, and appends crypto
 * validation messages to the list the caller passes in. doCryptoComplianceCheck drives the whole
 * flow: it queries five entity types, drops versions whose predecessor marks a deletion, and
 * groups the rest by uuid and object state. It keeps one preferred version per uuid, then runs
 * either the compliant-mode checks or the non-compliant-mode checks, followed by checks that run
 * in both modes. The helpers share only the repository and one query parameter, and each writes
 * into the messages list it is given. Most helpers add a message only when at least one offending
 * name was collected, joining the names with ", ".
 */
package com.cisco.ngfw.onbox.license;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.IkePolicyValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.vpn.IkePolicyBase;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing CryptoComplianceCheck. typesForChecking names the five entity
 * classes that doCryptoComplianceCheck reads back from the repository.
 */
@Component
public class IkeCryptoComplianceCheck implements CryptoComplianceCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(IkeCryptoComplianceCheck.class);
    /**
     * Shared by appendPolicyName and Collectors.joining, so every message lists names the same
     * way, e.g. "a, b".
     */
    private static final String NAMES_SEPARATOR = ", ";
    /**
     * A single parameter instance, built once per component and reused unchanged by all five
     * getAll queries in doCryptoComplianceCheck.
     */
    private final RepositoryParam<?> param = new RepositoryParam().userName("").numRefLevels(1);
    /**
     * The only dependency; it is injected through the constructor and used only for the five
     * getAll queries.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public IkeCryptoComplianceCheck(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    @Override
    public Set<Class<? extends ConfigEntity>> typesForChecking() {
        // The same five classes that doCryptoComplianceCheck queries. Sets.newHashSet returns a
        // new mutable HashSet on every call, so callers may change it without affecting this
        // component.
        return Sets.newHashSet(
                SToSConnectionProfile.class,
                IkevOnePolicy.class,
                IkevTwoPolicy.class,
                IkevOneProposal.class,
                IkevTwoProposal.class);
    }

    @Override
    public List<MessageData> doCryptoComplianceCheck(List<ConfigEntity> entities, List<MessageData> messages, boolean isCryptoCompliant) {
        // 1. Create entity lists from DB
        List<ConfigEntity> configEntities = new ArrayList<>();
        // Connection profiles are kept whatever their IKE flags; those flags are checked later,
        // profile by profile.
        List<SToSConnectionProfile> connectionProfiles = new ArrayList<>();
        // Only enabled policies land in these two lists, so disabled policies escape every policy
        // check and the enabled-limit check.
        List<IkevOnePolicy> enabledIkev1Policies = new ArrayList<>();
        List<IkevTwoPolicy> enabledIkev2Policies = new ArrayList<>();

        // Each map is keyed by uuid and then by object state, so several versions of one object,
        // such as a deployed and a committed copy, coexist until getPolicyList picks one.
        Map<String, Map<ObjectState, ConfigEntity>> uuidToIkevOnePolicyMap = new HashMap<>();
        Map<String, Map<ObjectState, ConfigEntity>> uuidToIkevTwoPolicyMap = new HashMap<>();
        Map<String, Map<ObjectState, ConfigEntity>> uuidToS2SProfileMap = new HashMap<>();
        Map<String, Map<ObjectState, ConfigEntity>> uuidToIkevOneProposalMap = new HashMap<>();
        Map<String, Map<ObjectState, ConfigEntity>> uuidToIkevTwoProposalMap = new HashMap<>();

        // A null or empty result just contributes nothing. The load order does not matter, because
        // each entity is later sorted by instanceof.
        EntityList<SToSConnectionProfile> profileList = configurationEntityRepository.getAll(SToSConnectionProfile.class, param);
        if (profileList != null && profileList.getCount() > 0) {
            configEntities.addAll(profileList.getEntities());
        }
        EntityList<IkevOnePolicy> ikevOnePolicyList = configurationEntityRepository.getAll(IkevOnePolicy.class, param);
        if (ikevOnePolicyList != null && ikevOnePolicyList.getCount() > 0) {
            configEntities.addAll(ikevOnePolicyList.getEntities());
        }
        EntityList<IkevTwoPolicy> ikevTwoPolicyList = configurationEntityRepository.getAll(IkevTwoPolicy.class, param);
        if (ikevTwoPolicyList != null && ikevTwoPolicyList.getCount() > 0) {
            configEntities.addAll(ikevTwoPolicyList.getEntities());
        }
        EntityList<IkevOneProposal> ikevOneProposalList = configurationEntityRepository.getAll(IkevOneProposal.class, param);
        if (ikevOneProposalList != null && ikevOneProposalList.getCount() > 0) {
            configEntities.addAll(ikevOneProposalList.getEntities());
        }
        EntityList<IkevTwoProposal> ikevTwoProposalList = configurationEntityRepository.getAll(IkevTwoProposal.class, param);
        if (ikevTwoProposalList != null && ikevTwoProposalList.getCount() > 0) {
            configEntities.addAll(ikevTwoProposalList.getEntities());
        }

        // 2. Process all config entities
        for (ConfigEntity configEntity : configEntities) {
            // The skip applies to one version only. If just the DEPLOYING copy of a uuid is marked
            // DEL, getPolicyList can still pick its COMMITTED or DEPLOYED copy.
            Predecessor predecessor = configEntity.getPredecessor();
            if (predecessor != null &&
                    (predecessor.getAction() == ActionType.DEL ||
                            predecessor.getAction() == ActionType.DEL_CONTAINED)) {
                continue; // should be removed so don't process
            } else if (configEntity instanceof SToSConnectionProfile) {
                // Every non-deleted version is recorded under its own state; no version is chosen
                // yet.
                updatePolicyMap(configEntity, uuidToS2SProfileMap);
            } else if (configEntity instanceof IkevOnePolicy) {
                updatePolicyMap(configEntity, uuidToIkevOnePolicyMap);
            } else if (configEntity instanceof IkevTwoPolicy) {
                updatePolicyMap(configEntity, uuidToIkevTwoPolicyMap);
            } else if (configEntity instanceof IkevOneProposal) {
                updatePolicyMap(configEntity, uuidToIkevOneProposalMap);
            } else if (configEntity instanceof IkevTwoProposal) {
                updatePolicyMap(configEntity, uuidToIkevTwoProposalMap);
            }
        }
        // Each map is reduced to one version per uuid before any cast, so the casts below rely on
        // each map holding only its own type, as the instanceof branches above ensure.
        List<ConfigEntity> s2sPolicyList = getPolicyList(uuidToS2SProfileMap);
        if (s2sPolicyList.size() > 0) {
            for (ConfigEntity entity : s2sPolicyList) {
                SToSConnectionProfile policy = (SToSConnectionProfile) entity;
                connectionProfiles.add(policy);
            }
        }
        List<ConfigEntity> ikev1PolicyList = getPolicyList(uuidToIkevOnePolicyMap);
        if (ikev1PolicyList.size() > 0) {
            for (ConfigEntity entity : ikev1PolicyList) {
                IkevOnePolicy policy = (IkevOnePolicy) entity;
                // A disabled policy is dropped here. For example, an IKEv1 policy with a weak hash
                // but enabled false produces no message at all.
                if (policy.getEnabled()) {
                    enabledIkev1Policies.add(policy);
                }
            }
        }
        List<ConfigEntity> ikev2PolicyList = getPolicyList(uuidToIkevTwoPolicyMap);
        if (ikev2PolicyList.size() > 0) {
            for (ConfigEntity entity : ikev2PolicyList) {
                IkevTwoPolicy policy = (IkevTwoPolicy) entity;
                if (policy.getEnabled()) {
                    enabledIkev2Policies.add(policy);
                }
            }
        }
        // Proposals are not filtered by any enabled flag. Every selected proposal goes to the
        // generic proposal checks, whether or not a profile references it.
        List<IkevOneProposal> allIkev1Proposals = getPolicyList(uuidToIkevOneProposalMap).stream()
                .map(entity -> (IkevOneProposal) entity)
                .collect(Collectors.toList());
        // Lets a profile's proposal reference be resolved, by node id, to the selected version.
        // Collectors.toMap throws IllegalStateException if two selected proposals share a node id.
        Map<Long, IkevOneProposal> rootNodeIdToIkev1ProposalMap = allIkev1Proposals.stream()
                .collect(Collectors.toMap(Entity::getNodeId, Function.identity()));

        List<IkevTwoProposal> allIkev2Proposals = getPolicyList(uuidToIkevTwoProposalMap).stream()
                .map(entity -> (IkevTwoProposal) entity)
                .collect(Collectors.toList());
        // Same node-id index for IKEv2 proposals, with the same duplicate-key exception from
        // Collectors.toMap.
        Map<Long, IkevTwoProposal> rootNodeIdToIkev2ProposalMap = allIkev2Proposals.stream()
                .collect(Collectors.toMap(Entity::getNodeId, Function.identity()));
        // 3. Run crypto compliance checks
        if (isCryptoCompliant) {
            // Compliant mode flags enabled policies, and proposals referenced by profiles, whose
            // encryption is unsupported for crypto compliance.
            checkUnsupportedCryptoCompliantPolicies(enabledIkev1Policies, enabledIkev2Policies, messages);
            checkUnsupportedInReferencedProposals(connectionProfiles,
                    rootNodeIdToIkev1ProposalMap,
                    rootNodeIdToIkev2ProposalMap,
                    messages);
        } else {
            // Non-compliant mode instead flags any enabled policy, or any proposal referenced by a
            // profile, that is marked crypto restricted.
            checkCryptoRestrictedFeaturesNotUsed(enabledIkev1Policies, enabledIkev2Policies, messages);
            checkReferencedProposals(connectionProfiles, rootNodeIdToIkev1ProposalMap, rootNodeIdToIkev2ProposalMap, messages);
        }
        // These checks run in both modes and after the mode-specific ones, so their messages
        // follow those already in the list.
        checkUnsupportedIkevOnePolicies(enabledIkev1Policies, messages);
        checkUnsupportedIkevTwoPolicies(enabledIkev2Policies, messages);
        checkUnsupportedIkevOneProposals(allIkev1Proposals, messages);
        checkUnsupportedIkevTwoProposals(allIkev2Proposals, messages);

        // Looks only at each profile's Diffie-Hellman group, not at its policies or proposals.
        checkUnsupportedS2SProfile(connectionProfiles, messages);

        // IKEv1 and IKEv2 enabled counts are judged separately, each under its own message key.
        checkEnabledPoliciesLimit(messages, enabledIkev1Policies, "VAL.exceedLimitEnabledIkev1Policies");
        checkEnabledPoliciesLimit(messages, enabledIkev2Policies, "VAL.exceedLimitEnabledIkev2Policies");
        // Returns the same list object that was passed in, with new messages appended; nothing
        // already in it is removed.
        return messages;
    }

    /**
     * Files one version under its uuid and object state; the map parameter receives all five kinds
     * of entity, despite its name. A second version with the same uuid and state replaces the
     * first, so the result then depends on repository order.
     */
    private void updatePolicyMap(ConfigEntity configEntity, Map<String, Map<ObjectState, ConfigEntity>> uuidToS2SProfileMap) {
        String uuid = configEntity.getUuid();
        // A new inner map is created for a uuid's first version; the put on the last line stores
        // it in either case.
        Map<ObjectState, ConfigEntity> policyStateMap = uuidToS2SProfileMap.get(uuid);
        if (policyStateMap == null) {
            policyStateMap = new HashMap<>();
        }
        policyStateMap.put(configEntity.getObjectState(), configEntity);
        uuidToS2SProfileMap.put(uuid, policyStateMap);
    }

    /**
     * Picks one version per uuid by preference DEPLOYING, then COMMITTED, then DEPLOYED. For
     * example, {DEPLOYED: v1, COMMITTED: v2} yields v2, while a uuid with none of these three
     * states contributes nothing. The output follows HashMap iteration, so the order of names in
     * later messages is not fixed.
     */
    private List<ConfigEntity> getPolicyList(Map<String, Map<ObjectState, ConfigEntity>> uuidToS2SProfileMap) {
        List<ConfigEntity> policyList = new ArrayList<>();
        if (uuidToS2SProfileMap.size() > 0) {
            for (Map.Entry<String, Map<ObjectState, ConfigEntity>> entry : uuidToS2SProfileMap.entrySet()) {
                ConfigEntity policy;
                Map<ObjectState, ConfigEntity> policyStateMap = entry.getValue();
                if (policyStateMap.containsKey(ObjectState.DEPLOYING)) {
                    policy = policyStateMap.get(ObjectState.DEPLOYING);
                } else if (policyStateMap.containsKey(ObjectState.COMMITTED)) {
                    policy = policyStateMap.get(ObjectState.COMMITTED);
                } else if (policyStateMap.containsKey(ObjectState.DEPLOYED)) {
                    policy = policyStateMap.get(ObjectState.DEPLOYED);
                } else {
                    policy = null;
                }
                if (policy != null) {
                    policyList.add(policy);
                }
            }
        }
        return policyList;
    }

    /**
     * Callers build the message before knowing whether anything was found. Only the emptiness of
     * names decides whether it is added; messageData itself is not inspected.
     */
    private static void updateErrorMessage(List<MessageData> messages, MessageData messageData, StringBuilder names) {
        if (names.length() > 0) {
            messages.add(messageData);
        }
    }

    /**
     * Compliant mode only. IKEv1 policies are judged by their single encryption type, IKEv2
     * policies by their whole set of encryption types through a static helper. Each IKE version
     * yields at most one message naming every offending policy.
     */
    private void checkUnsupportedCryptoCompliantPolicies(Collection<IkevOnePolicy> enabledIkev1Policies, Collection<IkevTwoPolicy> enabledIkev2Policies, List<MessageData> messages) {
        StringBuilder unsupportedIkev1TypeNames = new StringBuilder();
        StringBuilder unsupportedIkev2TypeNames = new StringBuilder();
        enabledIkev1Policies.stream()
                .filter(p -> p.getEncryptionType().isUnsupportedForCryptoCompliance())
                .forEach(p -> appendPolicyName(unsupportedIkev1TypeNames, p.getName()));
        enabledIkev2Policies.stream()
                .filter(p -> IkevTwoPolicy.IkevTwoEncryptionType.isUnsupportedForCryptoCompliance(p.getEncryptionTypes()))
                .forEach(p -> appendPolicyName(unsupportedIkev2TypeNames, p.getName()));
        MessageData v1Message =
                MessageData.forKeyWithExpressionVariables(
                        "VAL.cryptoNonCompliantIkev1Policy",
                        new String[]{unsupportedIkev1TypeNames.toString()});
        updateErrorMessage(messages, v1Message, unsupportedIkev1TypeNames);
        MessageData v2Message =
                MessageData.forKeyWithExpressionVariables(
                        "VAL.cryptoNonCompliantIkev2Policy",
                        new String[]{unsupportedIkev2TypeNames.toString()});
        updateErrorMessage(messages, v2Message, unsupportedIkev2TypeNames);
    }

    /**
     * A null IKE flag on a profile counts as disabled here, so such profiles skip the
     * referenced-proposal check for that version.
     */
    private void checkUnsupportedInReferencedProposals(List<SToSConnectionProfile> connectionProfiles,
                                                       Map<Long, IkevOneProposal> rootNodeIdToIkev1ProposalMap,
                                                       Map<Long, IkevTwoProposal> rootNodeIdToIkev2ProposalMap,
                                                       List<MessageData> messages) {
        for (SToSConnectionProfile profile : connectionProfiles) {
            if (Objects.nonNull(profile.getIkev1Enabled()) && profile.getIkev1Enabled()) {
                checkUnsupportedInReferencedIkev1Proposals(profile, rootNodeIdToIkev1ProposalMap, messages);
            }
            if (Objects.nonNull(profile.getIkev2Enabled()) && profile.getIkev2Enabled()) {
                checkUnsupportedInReferencedIkev2Proposals(profile, rootNodeIdToIkev2ProposalMap, messages);
            }
        }
    }

    /**
     * Node ids missing from the map are dropped silently by the nonNull filter; the IKEv2
     * counterpart logs them instead. The message carries the profile as its bean, with variables
     * {profile name, names}, for example {"P", "a, b"}.
     */
    private void checkUnsupportedInReferencedIkev1Proposals(SToSConnectionProfile profile,
                                                            Map<Long, IkevOneProposal> proposals, List<MessageData> messages) {
        StringBuilder names = new StringBuilder();

        profile.getIkev1Proposals().stream()
                .map(p -> proposals.get(p.getNodeId()))
                .filter(Objects::nonNull)
                .filter(p -> p.getEncryptionMethod().isUnsupportedForCryptoCompliance())
                .forEach(p -> appendPolicyName(names, p.getName()));

        MessageData message = new MessageData(
                "VAL.cryptoNonCompliantS2SIkev1Proposal",
                profile,
                new String[]{profile.getName(),
                names.toString()});
        updateErrorMessage(messages, message, names);
    }

    /**
     * Each referenced proposal is resolved to the version chosen by getPolicyList. A reference
     * that is not found is logged and skipped, so it cannot add a name.
     */
    private void checkUnsupportedInReferencedIkev2Proposals(SToSConnectionProfile profile,
                                                            Map<Long, IkevTwoProposal> rootNodeIdToIkev2ProposalMap,
                                                            List<MessageData> messages) {
        StringBuilder names = new StringBuilder();
        for (IkevTwoProposal p : profile.getIkev2Proposals()) {
            IkevTwoProposal proposal = rootNodeIdToIkev2ProposalMap.get(p.getNodeId());
            if (proposal == null) {
                LOGGER.error("IkevTwoProposal withh rootNodeId {} is not found in rootNodeIdToIkev2ProposalMap", p.getNodeId());
                continue;
            }
            // The whole set of encryption types of the selected version is tested, not the copy
            // held by the profile's reference.
            if (IkevTwoProposal.IkevTwoProposalEncryptType.isUnsupportedForCryptoCompliance(proposal.getEncryptionTypes())) {
                appendPolicyName(names, proposal.getName());
            }
        }
        MessageData message = new MessageData(
                "VAL.cryptoNonCompliantS2SIkev2Proposal",
                profile,
                new String[]{profile.getName(),
                names.toString()});
        updateErrorMessage(messages, message, names);
    }

    /**
     * Non-compliant mode: builds one message per IKE version that lists every enabled policy
     * marked crypto restricted, and adds it only if that list is non-empty.
     */
    static private void checkCryptoRestrictedFeaturesNotUsed(List<IkevOnePolicy> ikev1Policies, List<IkevTwoPolicy> ikev2Policies, List<MessageData> messages) {

        String ikev1Names = namesOfCryptoRestricted(ikev1Policies);
        if (ikev1Names.length() > 0) {
            MessageData messageData = MessageData.forKeyWithExpressionVariables("VAL.cryptoCompliantIkev1Policy", new String[]{ikev1Names});
            messages.add(messageData);
        }
        String ikev2Names = namesOfCryptoRestricted(ikev2Policies);
        if (ikev2Names.length() > 0) {
            MessageData messageData = MessageData.forKeyWithExpressionVariables("VAL.cryptoCompliantIkev2Policy", new String[]{ikev2Names});
            messages.add(messageData);
        }
    }

    /**
     * For each profile, checks the referenced proposals of each IKE version that the profile has
     * enabled. The flags are read as plain booleans.
     */
    private void checkReferencedProposals(List<SToSConnectionProfile> connectionProfiles,
                                                                  Map<Long, IkevOneProposal> rootNodeIdToIkev1ProposalMap,
                                                                  Map<Long, IkevTwoProposal> rootNodeIdToIkev2ProposalMap,
                                                                  List<MessageData> messages) {
        for (SToSConnectionProfile profile : connectionProfiles) {
            if (profile.getIkev1Enabled()) {
                checkReferencedIkev1Proposals(profile, rootNodeIdToIkev1ProposalMap, messages);
            }
            if (profile.getIkev2Enabled()) {
                checkReferencedIkev2Proposals(profile, rootNodeIdToIkev2ProposalMap, messages);
            }
        }
    }

    /**
     * The crypto-restricted flag is read from the selected version found by node id. For example,
     * profile P referencing restricted A and unrestricted B yields variables {"P", "A"}.
     */
    private void checkReferencedIkev1Proposals(SToSConnectionProfile profile, Map<Long, IkevOneProposal> rootNodeIdToIkev1ProposalMap,
                                                           List<MessageData> messages) {
        StringBuilder names = new StringBuilder("");
        for (IkevOneProposal p : profile.getIkev1Proposals()) {
            IkevOneProposal proposal = rootNodeIdToIkev1ProposalMap.get(p.getNodeId());
            if (proposal == null) {
                LOGGER.error("IkevOneProposal withh rootNodeId {} is not found in rootNodeIdToIkev1ProposalMap", p.getNodeId());
                continue;
            }
            // A proposal that a profile lists twice would have its name appended twice.
            if (proposal.getCryptoRestricted()) {
                appendPolicyName(names, proposal.getName());
            }
        }
        if (names.length() > 0) {
            MessageData messageData = new MessageData(
                "VAL.cryptoCompliantS2SIkev1Proposal",
                profile,
                new String[]{profile.getName(),
                names.toString()});
            messages.add(messageData);
        }
    }

    /**
     * IKEv2 counterpart of checkReferencedIkev1Proposals, with the same lookup, logging and
     * message shape.
     */
    private void checkReferencedIkev2Proposals(SToSConnectionProfile profile, Map<Long, IkevTwoProposal> rootNodeIdToIkev2ProposalMap,
                                                           List<MessageData> messages) {
        StringBuilder names = new StringBuilder("");
        for (IkevTwoProposal p : profile.getIkev2Proposals()) {
            IkevTwoProposal proposal = rootNodeIdToIkev2ProposalMap.get(p.getNodeId());
            if (proposal == null) {
                LOGGER.error("IkevTwoProposal withh rootNodeId {} is not found in rootNodeIdToIkev2ProposalMap", p.getNodeId());
                continue;
            }
            if (proposal.getCryptoRestricted()) {
                appendPolicyName(names, proposal.getName());
            }
        }
        if (names.length() > 0) {
            MessageData messageData = new MessageData(
                "VAL.cryptoCompliantS2SIkev2Proposal",
                profile,
                new String[]{profile.getName(),
                names.toString()});
            messages.add(messageData);
        }
    }

    /**
     * Profiles without a Diffie-Hellman group are filtered out first, so the consumer can call
     * methods on the group directly. Each remaining profile adds at most one message.
     */
    private void checkUnsupportedS2SProfile(Collection<SToSConnectionProfile> connectionProfiles, Collection<MessageData> messages) {
        connectionProfiles.stream()
                .filter(profile -> Objects.nonNull(profile.getDiffieHellmanGroup()))
                .forEach(addViolationData(messages));
    }

    /**
     * The unsupported test comes first, so an unsupported group reports VAL.s2sPfsNoGroup even on
     * an IKEv1 profile. Only a supported group that is IKEv2-only, on a profile with IKEv1
     * enabled, gets the field-located message for diffieHellmanGroup.
     */
    private static Consumer<SToSConnectionProfile> addViolationData(Collection<MessageData> messages) {
        return (SToSConnectionProfile profile) -> {
            if (profile.getDiffieHellmanGroup().isUnsupported()) {
                messages.add(
                        MessageData.forKeyWithExpressionVariables(
                                "VAL.s2sPfsNoGroup",
                                new String[]{profile.getName(),
                                profile.getDiffieHellmanGroup().toString()}));
            } else if (profile.getIkev1Enabled() && profile.getDiffieHellmanGroup().isIkev2Only()) {
                messages.add(
                        MessageData.forKeyWithLocationAndOffendingBean(
                                "VAL.s2sPfsGroupNotValidIkev1",
                                "diffieHellmanGroup",
                                profile));
            }
        };
    }

    /**
     * Runs the encryption check and then the integrity check over all selected IKEv2 proposals.
     * Each adds at most one message naming every offender.
     */
    private static void checkUnsupportedIkevTwoProposals(List<IkevTwoProposal> ikevTwoProposals,
                                                         List<MessageData> messages) {
        checkUnsupportedEncryptionIkevTwo(ikevTwoProposals, messages);
        checkUnsupportedIntegrity(ikevTwoProposals, messages);
    }

    /**
     * Each proposal's whole set of integrity types goes to the static helper. Names are joined,
     * and an empty join means no message.
     */
    private static void checkUnsupportedIntegrity(List<IkevTwoProposal> ikevTwoProposals, List<MessageData> messages) {
        String names = ikevTwoProposals.stream()
                .filter(p -> IkevTwoProposal.IkevTwoProposalIntegrityType.isUnsupportedIntegrityType(p.getIntegrityTypes()))
                .map(IkeProposalBase::getName)
                .collect(Collectors.joining(NAMES_SEPARATOR));
        if (!names.isEmpty()) {
            MessageData message = MessageData.forKeyWithExpressionVariables(
                    "VAL.cryptoNonCompliantIkev2ProposalForIntegrityType",
                    new String[]{names}
            );
            messages.add(message);
        }
    }

    /**
     * Uses the general unsupported test, not the crypto-compliance one, so it runs in both modes.
     */
    private static void checkUnsupportedEncryptionIkevTwo(List<IkevTwoProposal> ikevTwoProposals, List<MessageData> messages) {
        String names = ikevTwoProposals.stream()
                .filter(p -> IkevTwoProposal.IkevTwoProposalEncryptType.isUnsupportedEncryptionType(p.getEncryptionTypes()))
                .map(IkeProposalBase::getName)
                .collect(Collectors.joining(NAMES_SEPARATOR));
        if (!names.isEmpty()) {
            MessageData message = MessageData.forKeyWithExpressionVariables(
                    "VAL.cryptoNonCompliantIkev2ProposalForEncryptionType",
                    new String[]{names}
            );
            messages.add(message);
        }
    }

    /**
     * Authentication check first, then encryption, each over every selected IKEv1 proposal.
     */
    private static void checkUnsupportedIkevOneProposals(List<IkevOneProposal> ikevOneProposals,
                                                         List<MessageData> messages) {
        checkUnsupportedAuthentication(ikevOneProposals, messages);
        checkUnsupportedEncryptionIkevOne(ikevOneProposals, messages);
    }

    /**
     * One message listing all IKEv1 proposals whose single authentication method is unsupported.
     */
    private static void checkUnsupportedAuthentication(List<IkevOneProposal> ikevOneProposals,
                                                       List<MessageData> messages) {
        String names = ikevOneProposals.stream()
                .filter(p -> p.getAuthenticationMethod().isUnsupported())
                .map(IkeProposalBase::getName)
                .collect(Collectors.joining(NAMES_SEPARATOR));
        if (!names.isEmpty()) {
            MessageData message = MessageData.forKeyWithExpressionVariables(
                    "VAL.cryptoNonCompliantIkev1ProposalForAuthMethod",
                    new String[]{names}
            );
            messages.add(message);
        }
    }

    /**
     * One message listing all IKEv1 proposals whose single encryption method is unsupported.
     */
    private static void checkUnsupportedEncryptionIkevOne(List<IkevOneProposal> ikevOneProposals,
                                                          List<MessageData> messages) {
        String names = ikevOneProposals.stream()
                .filter(p -> p.getEncryptionMethod().isUnsupported())
                .map(IkeProposalBase::getName)
                .collect(Collectors.joining(NAMES_SEPARATOR));
        if (!names.isEmpty()) {
            MessageData message = MessageData.forKeyWithExpressionVariables(
                    "VAL.cryptoNonCompliantIkev1ProposalForEncryptionType",
                    new String[]{names}
            );
            messages.add(message);
        }
    }

    /**
     * Encryption, group and hash are tested independently, so one policy can be named in several
     * messages. Messages are added in that order, each only if its list is non-empty.
     */
    private void checkUnsupportedIkevOnePolicies(Iterable<IkevOnePolicy> policies, List<MessageData> messages) {
        StringBuilder unsupportedEncryptionTypes = new StringBuilder();
        StringBuilder unsupportedGroupTypes = new StringBuilder();
        StringBuilder unsupportedHashTypes = new StringBuilder();

        policies.forEach(policy -> {
            if (policy.getEncryptionType().isUnsupported()) {
                appendPolicyName(unsupportedEncryptionTypes, policy.getName());
            }
            if (policy.getGroupType().isUnsupported()) {
                appendPolicyName(unsupportedGroupTypes, policy.getName());
            }
            if (policy.getHashType().isUnsupported()) {
                appendPolicyName(unsupportedHashTypes, policy.getName());
            }
        });

        MessageData unsupportedEncryptionMessage = MessageData.forKeyWithExpressionVariables(
            "VAL.cryptoNonCompliantIkev1PolicyForEncryption",
            new String[]{unsupportedEncryptionTypes.toString()});
        updateErrorMessage(messages, unsupportedEncryptionMessage, unsupportedEncryptionTypes);

        MessageData unsupportedGroupMessage = MessageData.forKeyWithExpressionVariables(
            "VAL.cryptoNonCompliantIkev1PolicyForGroup", new String[]{unsupportedGroupTypes.toString()});
        updateErrorMessage(messages, unsupportedGroupMessage, unsupportedGroupTypes);

        MessageData unsupportedHashMessage = MessageData.forKeyWithExpressionVariables(
            "VAL.cryptoNonCompliantIkev1PolicyForHash", new String[]{unsupportedHashTypes.toString()});
        updateErrorMessage(messages, unsupportedHashMessage, unsupportedHashTypes);
    }

    /**
     * Same pattern for IKEv2 over four attributes, each tested on the policy's whole set of types.
     * Messages are added in the order encryption, group, integrity, PRF.
     */
    private void checkUnsupportedIkevTwoPolicies(Iterable<IkevTwoPolicy> policies, List<MessageData> messages) {
        StringBuilder unsupportedEncryptionTypes = new StringBuilder();
        StringBuilder unsupportedGroupTypes = new StringBuilder();
        StringBuilder unsupportedIntegrityhTypes = new StringBuilder();
        StringBuilder unsupportedPrfs = new StringBuilder();

        policies.forEach(policy -> {
            if (IkevTwoPolicy.IkevTwoEncryptionType.isUnsupportedEncryptionType(policy.getEncryptionTypes())) {
                appendPolicyName(unsupportedEncryptionTypes, policy.getName());
            }
            if (IkevTwoPolicy.IkevTwoGroupType.isUnsupportedGroupType(policy.getGroupTypes())) {
                appendPolicyName(unsupportedGroupTypes, policy.getName());
            }
            if (IkevTwoPolicy.IntegrityType.isUnsupportedIntegrityType(policy.getIntegrityTypes())) {
                appendPolicyName(unsupportedIntegrityhTypes, policy.getName());
            }
            if (IkevTwoPolicy.PrfType.isUnsupportedPrfType(policy.getPrfTypes())) {
                appendPolicyName(unsupportedPrfs, policy.getName());
            }
        });

        MessageData unsupportedEncryptionMessage = MessageData.forKeyWithExpressionVariables(
            "VAL.cryptoNonCompliantIkev2PolicyForEncryptionType",
            new String[]{unsupportedEncryptionTypes.toString()});
        updateErrorMessage(messages, unsupportedEncryptionMessage, unsupportedEncryptionTypes);

        MessageData unsupportedGroupMessage = MessageData.forKeyWithExpressionVariables(
            "VAL.cryptoNonCompliantIkev2PolicyForGroup", new String[]{unsupportedGroupTypes.toString()});
        updateErrorMessage(messages, unsupportedGroupMessage, unsupportedGroupTypes);

        MessageData unsupportedIntegrityMessage = MessageData.forKeyWithExpressionVariables(
            "VAL.cryptoNonCompliantIkev2PolicyForIntegrityType",
            new String[]{unsupportedIntegrityhTypes.toString()});
        updateErrorMessage(messages, unsupportedIntegrityMessage, unsupportedIntegrityhTypes);

        MessageData unsupportedPrfMessage = MessageData.forKeyWithExpressionVariables(
            "VAL.cryptoNonCompliantIkev2PolicyForPrfType",
            new String[]{unsupportedPrfs.toString()});
        updateErrorMessage(messages, unsupportedPrfMessage, unsupportedPrfs);
    }

    /**
     * Uses the crypto-restricted flag as the filter predicate and joins the names with the shared
     * separator. It returns an empty string when no policy matches, which callers test before
     * adding a message.
     */
    static private String namesOfCryptoRestricted(List<? extends IkePolicyBase> policies) {
        return policies.stream()
                .filter(IkePolicyBase::getCryptoRestricted)
                .map(IkePolicyBase::getName)
                .collect(Collectors.joining(NAMES_SEPARATOR));
    }

    /**
     * Puts the separator only between names: appending "a" then "b" gives "a" and then "a, b".
     */
    private static void appendPolicyName(StringBuilder names, String name) {
        if (names.length() == 0) {
            names.append(name);
        } else {
            names.append(NAMES_SEPARATOR).append(name);
        }
    }

    /**
     * Whether too many are enabled is left to IkePolicyValidator.areTooManyEnabled. The message,
     * keyed by msg, always carries the literal 20 as its only expression variable.
     */
    static private void checkEnabledPoliciesLimit(Collection<MessageData> messages, Collection<? extends IkePolicyBase> policies, String msg) {
        if (IkePolicyValidator.areTooManyEnabled(policies)) {
            messages.add(MessageData.forKeyWithExpressionVariables(msg, new String[]{String.valueOf(20)}));
        }
    }

}
