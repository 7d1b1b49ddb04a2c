/*
 * Seeds the default IKEv1 and IKEv2 policies and proposals for site-to-site VPN and, on a delta
 * bootstrap, first cleans up and adjusts the ones already stored. The cleanup runs before
 * creation, in a fixed order: delete unsupported policies, then unsupported proposals, then
 * disable weak-encryption policies, then add SHA256 to the DES defaults. Each default set is
 * created only when the first UUID of its set is absent from storage. When any policy already
 * exists, stored policies whose names or priorities clash with a default are renamed or moved
 * before the default is created. Reads and deletes go through the service, while creates, updates
 * and name lookups go through the repository.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.constants.DefaultEntityInfo;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.vpn.IkePolicyBase;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Performs Bootstrap operations in order to add default values for IKE Policies and IKE Proposals
 */

@Component
public class IkePolicyProposalBootstrap extends EntityBootstrap {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(IkePolicyProposalBootstrap.class);
    /**
     * Appended to the name of an existing policy whose name equals a default's name, so
     * AES-SHA-SHA becomes AES-SHA-SHA-UPGRADE and the default can take the original name.
     */
    private static final String UPGRADE_PREFIX = "-UPGRADE";
    /**
     * Used for getAll, getObjectByUuid and delete calls.
     */
    private final ConfigurationEntityService configurationEntityService;
    /**
     * Used for create, update and getObjectByName calls, including those that write defaults and
     * upgrade changes.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Both collaborators are injected by Spring when the component is built.
     */
    @Autowired
    public IkePolicyProposalBootstrap(
            ConfigurationEntityService configurationEntityService,
            ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityService = configurationEntityService;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * The delta steps run only when deltaBootstrap is true; default creation runs on every call
     * and guards itself by checking for existing UUIDs.
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        if (deltaBootstrap) {
            // One INTERNAL param is shared by all four delta steps; the creation methods build
            // their own.
            final ServiceParam serviceParam = new ServiceParam().userName("")
                    .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
            // Deletions run first, so the disable and add-type steps below only see entities that
            // survived them.
            deleteUnusedUnsupportedPolicies(serviceParam);
            deleteUnusedUnsupportedProposals(serviceParam);
            disableDesEncryptedIkePoliciesIfStosNotConfigured(serviceParam);
            addMissingTypesDuringUpgrade(serviceParam);
        }
        // Policies are created before proposals; the two are independent, and each method switches
        // to its own request source.
        createIkePolicies();
        createIkeProposals();
    }

    /**
     * Applies the same delete rule to IKEv1 and then IKEv2 policies.
     */
    private void deleteUnusedUnsupportedPolicies(
        ServiceParam serviceParam) throws NGFWApplicationException {
        deleteUnusedUnsupportedPolicies(IkevOnePolicy.class, serviceParam);
        deleteUnusedUnsupportedPolicies(IkevTwoPolicy.class, serviceParam);
    }

    /**
     * A policy is deleted only if it has unsupported fields and is also either disabled or the
     * device has no S2S connection profile at all. Whether a profile actually references this
     * policy is not checked.
     */
    private <T extends IkePolicyBase> void deleteUnusedUnsupportedPolicies(
        Class<T> entityClass,
        ServiceParam serviceParam) throws NGFWApplicationException {
        // get all policies
        final Collection<T> allPolicies = configurationEntityService
            .getAll(entityClass, serviceParam).getEntities();

        // get all S2S connection profiles
        final Collection<SToSConnectionProfile> connectionProfiles = getAllConnectionProfiles(serviceParam);

        // filter out unused policies that no longer have supported field values
        final List<T> policiesToDelete = allPolicies.stream().filter(policy -> {
            boolean isUnsupported = policy.hasUnsupportedFields();
            // With one or more profiles present, only disabled policies count as unused; an
            // enabled unsupported policy is kept.
            boolean isUnused = !policy.getEnabled() || connectionProfiles.isEmpty();
            return isUnsupported && isUnused;
        }).collect(Collectors.toList());

        LOGGER.info("Found {} unsupported {}.", policiesToDelete.size(), entityClass.getSimpleName());
        for (T policy : policiesToDelete) {
            LOGGER.info("Deleting {} with name {}.", entityClass.getSimpleName(), policy.getName());
            // Each policy is deleted by UUID in its own call, so a failure part way leaves the
            // earlier deletions in place.
            configurationEntityService.delete(entityClass, policy.getUuid(), serviceParam);
        }
    }

    /**
     * Reads IKEv1 and IKEv2 proposals together through the shared base class, then keeps those
     * with unsupported fields.
     */
    private void deleteUnusedUnsupportedProposals(ServiceParam serviceParam) throws NGFWApplicationException {
        final Collection<IkeProposalBase> proposals =
            configurationEntityService.getAll(IkeProposalBase.class, serviceParam).getEntities();

        // filter out proposals with field values that are no longer supported
        final List<IkeProposalBase> unsupportedProposals = proposals.stream()
            .filter(IkeProposalBase::hasUnsupportedFields)
            .collect(Collectors.toList());

        LOGGER.info("Found {} unsupported IKE proposals (V1 + V2).", unsupportedProposals.size());
        // Skips the profile fetch and the delete call when nothing is unsupported.
        if (!unsupportedProposals.isEmpty()) {
            deleteUnusedProposals(unsupportedProposals, serviceParam);
        }
    }

    /**
     * Unlike policies, proposals are checked against real references: an unsupported proposal is
     * deleted only if no S2S connection profile lists its UUID among its IKE proposals.
     */
    private void deleteUnusedProposals(List<IkeProposalBase> unsupportedProposals, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // get all S2S connection profiles
        final Collection<SToSConnectionProfile> profiles = getAllConnectionProfiles(serviceParam);
        // Gathers the UUIDs referenced by all profiles into one set, so each membership check
        // below costs a single hash lookup.
        final Set<String> usedProposalUuids = profiles.stream()
            .map(SToSConnectionProfile::getIkeProposals)
            .flatMap(Collection::stream)
            .map(IdEntity::getUuid)
            .collect(Collectors.toSet());
        LOGGER.info("Found {} IKE proposals that are used by S2S connection profiles (V1 + V2).",
            usedProposalUuids.size());

        // Example: unsupported {P1, P2} with profiles using {P2, P9} leaves {P1} to delete. If
        // every unsupported proposal is in use, the set passed to delete is empty.
        final Set<String> unusedProposalUuids = unsupportedProposals.stream()
            .filter(proposal -> !usedProposalUuids.contains(proposal.getUuid()))
            .map(IdEntity::getUuid)
            .collect(Collectors.toSet());
        LOGGER.info("Found {} unused IKE proposals (V1 + V2). Deleting them.", unusedProposalUuids.size());
        // A single bulk delete by UUID set; the returned entities are used only for the log lines
        // below.
        final Iterable<IkeProposalBase> deletedProposals =
            configurationEntityService.delete(IkeProposalBase.class, unusedProposalUuids, serviceParam);

        for (IkeProposalBase deletedProposal : deletedProposals) {
            LOGGER.info("Deleted {} named as {} because it is no longer supported and not used " +
                "by S2S connection profiles.", deletedProposal.getClass().getSimpleName(),
                deletedProposal.getName());
        }
    }

    /**
     * Shared by the delete and disable steps; each call fetches the profiles again.
     */
    private Collection<SToSConnectionProfile> getAllConnectionProfiles(ServiceParam serviceParam) throws NGFWApplicationException {
        return configurationEntityService.getAll(SToSConnectionProfile.class, serviceParam)
            .getEntities();
    }


    /**
     * If STOS is not configured, disable all IKE policies which has DES Encryption (If they are enabled)
     *
     * @param serviceParam service param
     * @throws NGFWApplicationException exception
     */
    private void disableDesEncryptedIkePoliciesIfStosNotConfigured(ServiceParam serviceParam)
        throws NGFWApplicationException {
        if (isStosNotConfigured(serviceParam)) {
            final List<IkePolicyBase> policiesToBeDisabled = new ArrayList<>();
            filterEnabledIkevOnePolicyWithDesEncryption(policiesToBeDisabled, serviceParam);
            filterEnabledIkevTwoPolicyWithDesEncryption(policiesToBeDisabled, serviceParam);
            disablePolicies(policiesToBeDisabled, serviceParam);
        }
    }

    /**
     * STOS counts as not configured exactly when no S2S connection profile exists.
     */
    private boolean isStosNotConfigured(ServiceParam serviceParam) throws NGFWApplicationException {
        return getAllConnectionProfiles(serviceParam).isEmpty();
    }

    /**
     * Appends, rather than replaces, matching IKEv1 policies to the caller's list, so the IKEv2
     * pass can add to the same list.
     */
    private void filterEnabledIkevOnePolicyWithDesEncryption(List<IkePolicyBase> policiesToBeDisabled,
                                                               ServiceParam param) throws NGFWApplicationException {

        final Collection<IkevOnePolicy> allIkevOnePolicies = configurationEntityService.getAll(IkevOnePolicy.class, param)
            .getEntities();
        allIkevOnePolicies.stream()
            .filter(isEnabledIkevOnePolicyWithDesEncryption())
            .forEach(policiesToBeDisabled::add);
    }

    /**
     * Matches enabled IKEv1 policies whose single encryption type reports false from
     * isCryptoRestricted.
     */
    private static Predicate<IkevOnePolicy> isEnabledIkevOnePolicyWithDesEncryption() {
        return p -> p.getEnabled() && !p.getEncryptionType().isCryptoRestricted();
    }

    /**
     * Same accumulation pattern as the IKEv1 filter, for IKEv2 policies.
     */
    private void filterEnabledIkevTwoPolicyWithDesEncryption(List<IkePolicyBase> policiesToBeDisabled,
                                                               ServiceParam param) throws NGFWApplicationException {

        final Collection<IkevTwoPolicy> allIkevTwoPolicies =
            configurationEntityService.getAll(IkevTwoPolicy.class, param).getEntities();
        allIkevTwoPolicies.stream()
            .filter(isEnabledIkevTwoPolicyWithDesEncryption())
            .forEach(policiesToBeDisabled::add);
    }

    /**
     * An IKEv2 policy holds an array of encryption types, so the whole array is passed to the
     * enum's check rather than a single value.
     */
    private static Predicate<IkevTwoPolicy> isEnabledIkevTwoPolicyWithDesEncryption() {
        return p -> p.getEnabled() &&
                IkevTwoPolicy.IkevTwoEncryptionType.isUnsupportedForCryptoCompliance(p.getEncryptionTypes());
    }

    /**
     * Both versions are updated through the IkePolicyBase class, one repository update per policy,
     * and each policy is flipped to disabled before its update.
     */
    private void disablePolicies(Iterable<IkePolicyBase> policies, ServiceParam serviceParam) {
        for (IkePolicyBase policy: policies) {
            policy.setEnabled(false);
            configurationEntityRepository.update(IkePolicyBase.class, policy, serviceParam);
            LOGGER.info("Policy with DES encryption {} name was disabled", policy.getName());
        }
    }

    private void createIkePolicies() throws NGFWApplicationException {
        final ServiceParam serviceParam = new ServiceParam().userName("")
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Priority for each of the six IKEv1 defaults, by index; index 4 gets priority 1.
        int[] priorities = new int[] {20, 10, 5, 160, 1, 150};
        int numDefaults = 0;
        String[] uuids = DefaultEntityInfo.IKEV1_POLICY_UUIDS;
        // Set to true when at least one IKEv1 or IKEv2 policy already exists, which marks this run
        // as an upgrade over stored data.
        boolean isUpgrade = Boolean.FALSE;
        // The original INTERNAL source is saved so that it can be put back after the upgrade-time
        // writes.
        final RepositoryParam.RequestSourceType requestSource = serviceParam.getRequestSource() ;
        Map<Integer, IkevOnePolicy> ikev1PolicyPrioritiesMap = new HashMap<>();
        Map<Integer, IkevTwoPolicy> ikev2PolicyPrioritiesMap = new HashMap<>();

        // Existing policies indexed by name and by priority
        EntityList<IkevOnePolicy> policyList =
            configurationEntityService.getAll(IkevOnePolicy.class, serviceParam);
        Map<String, IkevOnePolicy> nameToIkev1PolicyMap = new HashMap<>();
        // Existing IKEv1 policies are indexed twice: by name for rename clashes, and by priority
        // for priority clashes. In the priority map, a later policy with the same priority
        // replaces an earlier one.
        if (policyList != null && policyList.getCount() > 0) {
            if (!isUpgrade) {
                isUpgrade = Boolean.TRUE;
            }

            for( IkevOnePolicy policy: policyList.getEntities()) {
                nameToIkev1PolicyMap.put(policy.getName(), policy);
                ikev1PolicyPrioritiesMap.put(policy.getPriority(), policy);
            }
        }

        Map<String, IkevTwoPolicy> nameToIkev2PolicyMap = new HashMap<>();
        EntityList<IkevTwoPolicy> ike2PolicyList =
            configurationEntityService.getAll(IkevTwoPolicy.class, serviceParam);
        if (ike2PolicyList != null && ike2PolicyList.getCount() > 0) {
            if (!isUpgrade) {
                isUpgrade = Boolean.TRUE;
            }

            for(IkevTwoPolicy policy : ike2PolicyList.getEntities()) {
                nameToIkev2PolicyMap.put(policy.getName(), policy);
                ikev2PolicyPrioritiesMap.put(policy.getPriority(), policy);
            }
        }


        // On upgrade, every write below is made with the UPGRADE_IMPORT_EXPORT source until the
        // source is restored at the end.
        if(isUpgrade){
            serviceParam.requestSource(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT);
        }

        // Only the first default UUID is checked; if it is present, none of the six IKEv1 defaults
        // are created, even if others are missing.
        if (null != configurationEntityService.getObjectByUuid(IkevOnePolicy.class, uuids[0], serviceParam)) {
            LOGGER.info("There is already one IkevOnePolicy, Class will not be instantiated.");
        } else {
            LOGGER.info("Starting to create Ikev1 policies");
            // The count comes from the priorities array, so IKEV1_POLICY_UUIDS must hold at least
            // six entries.
            numDefaults = priorities.length;
            IkevOnePolicy.AuthenticationType[] authentications = new IkevOnePolicy.AuthenticationType[numDefaults];
            // Indices 0 to 3 use a pre-shared key and 4 to 5 use a certificate. Example: index 4
            // pairs CERTIFICATE with AES256 at priority 1.
            Arrays.fill(authentications,0, 4, IkevOnePolicy.AuthenticationType.PRE_SHARED_KEY);
            Arrays.fill(authentications,4, 6, IkevOnePolicy.AuthenticationType.CERTIFICATE);

            IkevOnePolicy.IkevOneEncryptionType[] encryptions = new IkevOnePolicy.IkevOneEncryptionType[] {
                    IkevOnePolicy.IkevOneEncryptionType.AES,
                    IkevOnePolicy.IkevOneEncryptionType.AES192,
                    IkevOnePolicy.IkevOneEncryptionType.AES256,
                    IkevOnePolicy.IkevOneEncryptionType.DES,
                    IkevOnePolicy.IkevOneEncryptionType.AES256,
                    IkevOnePolicy.IkevOneEncryptionType.DES
            };

            IkevOnePolicy.HashType[] hashes = new IkevOnePolicy.HashType[numDefaults];
            Arrays.fill(hashes, IkevOnePolicy.HashType.SHA);

            IkevOnePolicy.IkevOneGroupType[] groups = new IkevOnePolicy.IkevOneGroupType[numDefaults];
            Arrays.fill(groups, IkevOnePolicy.IkevOneGroupType.GROUP14);

            // Every default is created disabled and marked system-defined, with SHA hash and
            // GROUP14 for all six.
            for (int i = 0; i < numDefaults; i++) {
                final IkevOnePolicy policy = new IkevOnePolicy();
                policy.setUuid(uuids[i]);
                policy.setSystemDefined(true);
                policy.setAuthenticationType(authentications[i]);
                policy.setPriority(priorities[i]);
                policy.setEnabled(false);
                policy.setEncryptionType(encryptions[i]);
                policy.setGroupType(groups[i]);
                policy.setHashType(hashes[i]);
                //policy names will be similar to SHA-AES-GROUP14-PRE_SHARED_KEY
                String name = hashes[i] + "-" + encryptions[i].toString() + "-" + groups[i] + "-" + authentications[i];
                policy.setName(name);
                // Any stored policy already using this name is renamed with the UPGRADE suffix
                // before the default is created under that name.
                updateNameUpgradedPolicy(nameToIkev1PolicyMap, name, serviceParam);

                // If a stored policy holds this default's priority, it is moved to the next free
                // priority above it before the default is written.
                if (ikev1PolicyPrioritiesMap.keySet().contains(policy.getPriority())) {
                    IkevOnePolicy ikePolicy = ikev1PolicyPrioritiesMap.get(policy.getPriority());
                    // Re-read by UUID so the priority update starts from the stored state,
                    // including a rename written just above.
                    ikePolicy = configurationEntityService.getObjectByUuid(IkevOnePolicy.class, ikePolicy.getUuid(), serviceParam);
                    int priority = policy.getPriority()+1;
                    priority = updatePriorityForIkeVOnePolicy(priority, ikev1PolicyPrioritiesMap, ikePolicy);
                    ikePolicy.setPriority(priority);
                    configurationEntityRepository.update(IkevOnePolicy.class, ikePolicy, serviceParam);
                }

                LOGGER.info("Creating Ikev1 policy {}", policy.getName());
                configurationEntityRepository.create(IkevOnePolicy.class, policy, serviceParam);
            }
            LOGGER.info("Done creating Ikev1 policies");
        }

        // IKEv2 defaults are guarded the same way, by the first of their own UUIDs.
        uuids = DefaultEntityInfo.IKEV2_POLICY_UUIDS;
        if (null != configurationEntityService.getObjectByUuid(IkevTwoPolicy.class, uuids[0], serviceParam)) {
            LOGGER.info("There is already one IkevTwoPolicy, Class will not be instantiated.");
        } else {
            LOGGER.info("Starting to create Ikev2 policies");

            // The count comes from the UUID array, while the lists and arrays below hold three
            // entries each, so the loop relies on IKEV2_POLICY_UUIDS having no more than three.
            numDefaults = uuids.length;
            final List<IkevTwoPolicy.IkevTwoEncryptionType[]> encryptionList = new ArrayList<>(numDefaults);
            // Index 0 is the AES-GCM set, paired below with NULL integrity. Index 1 is AES, and
            // index 2 is DES only.
            encryptionList.add(new IkevTwoPolicy.IkevTwoEncryptionType[] {
                    IkevTwoPolicy.IkevTwoEncryptionType.AES_GCM,
                    IkevTwoPolicy.IkevTwoEncryptionType.AES_GCM192,
                    IkevTwoPolicy.IkevTwoEncryptionType.AES_GCM256});
            encryptionList.add(new IkevTwoPolicy.IkevTwoEncryptionType[] {
                    IkevTwoPolicy.IkevTwoEncryptionType.AES,
                    IkevTwoPolicy.IkevTwoEncryptionType.AES192,
                    IkevTwoPolicy.IkevTwoEncryptionType.AES256});
            encryptionList.add(new IkevTwoPolicy.IkevTwoEncryptionType[] {
                    IkevTwoPolicy.IkevTwoEncryptionType.DES});

            final List<IkevTwoPolicy.IntegrityType[]> integrityList = new ArrayList<>(numDefaults);
            integrityList.add(new IkevTwoPolicy.IntegrityType[] {IkevTwoPolicy.IntegrityType.NULL});
            integrityList.add(new IkevTwoPolicy.IntegrityType[] {
                    IkevTwoPolicy.IntegrityType.SHA512,
                    IkevTwoPolicy.IntegrityType.SHA384,
                    IkevTwoPolicy.IntegrityType.SHA,
                    IkevTwoPolicy.IntegrityType.SHA256});
            integrityList.add(new IkevTwoPolicy.IntegrityType[] {
                    IkevTwoPolicy.IntegrityType.SHA,
                    IkevTwoPolicy.IntegrityType.SHA256});

            final List<IkevTwoPolicy.PrfType[]> prfList = new ArrayList<>(numDefaults);
            prfList.add(new IkevTwoPolicy.PrfType[] {
                    IkevTwoPolicy.PrfType.SHA512,
                    IkevTwoPolicy.PrfType.SHA384,
                    IkevTwoPolicy.PrfType.SHA256});
            prfList.add(new IkevTwoPolicy.PrfType[] {
                    IkevTwoPolicy.PrfType.SHA512,
                    IkevTwoPolicy.PrfType.SHA384,
                    IkevTwoPolicy.PrfType.SHA,
                    IkevTwoPolicy.PrfType.SHA256});
            prfList.add(new IkevTwoPolicy.PrfType[] {
                    IkevTwoPolicy.PrfType.SHA,
                    IkevTwoPolicy.PrfType.SHA256});

            // Priorities for the IKEv2 defaults by index: AES-GCM gets 10, AES-SHA gets 20 and
            // DES-SHA-SHA gets 100.
            int[] priority = new int[] {10, 20, 100};

            final List<IkevTwoPolicy.IkevTwoGroupType[]> groupList = new ArrayList<>(numDefaults);
            groupList.add(new IkevTwoPolicy.IkevTwoGroupType[]{
                    IkevTwoPolicy.IkevTwoGroupType.GROUP21,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP20,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP19,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP16,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP15,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP14});
            groupList.add(new IkevTwoPolicy.IkevTwoGroupType[]{
                    IkevTwoPolicy.IkevTwoGroupType.GROUP21,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP20,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP16,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP15,
                    IkevTwoPolicy.IkevTwoGroupType.GROUP14});
            groupList.add(new IkevTwoPolicy.IkevTwoGroupType[]{
                    IkevTwoPolicy.IkevTwoGroupType.GROUP14});

            // These names are also the keys used for clash checks; the DES-SHA-SHA name is looked
            // up later, during a delta bootstrap, by addMissingPolicyTypes.
            String[] policyNames = new String[] {"AES-GCM-NULL-SHA", "AES-SHA-SHA", "DES-SHA-SHA"};

            for (int i = 0; i < numDefaults; i++) {
                final IkevTwoPolicy policy = new IkevTwoPolicy();
                policy.setSystemDefined(true);
                policy.setUuid(uuids[i]);
                policy.setEnabled(false);
                policy.setEncryptionTypes(encryptionList.get(i));
                policy.setGroupTypes(groupList.get(i));
                policy.setIntegrityTypes(integrityList.get(i));
                policy.setPriority(priority[i]);
                policy.setPrfTypes(prfList.get(i));
                policy.setName(policyNames[i]);

                // Same rename rule as IKEv1, done inline: a stored policy with this name is
                // fetched again by UUID and renamed with the UPGRADE suffix.
                if (nameToIkev2PolicyMap != null && nameToIkev2PolicyMap.size() >0) {
                    if (nameToIkev2PolicyMap.containsKey(policyNames[i])) {
                        final String policyName = policyNames[i] + UPGRADE_PREFIX;
                        IkevTwoPolicy ikev2Policy = configurationEntityService.getObjectByUuid(IkevTwoPolicy.class,
                                nameToIkev2PolicyMap.get(policyNames[i]).getUuid(), serviceParam);
                        ikev2Policy.setName(policyName);
                        configurationEntityRepository.update(IkevTwoPolicy.class, ikev2Policy, serviceParam);
                        LOGGER.info("Policy name is changed from {} to {}", policyNames[i], policyName);
                    }
                }

                // Same priority move as IKEv1. Example: with stored policies at 10 and 11, the
                // default at 10 pushes the first to 12, because 11 is taken.
                if (ikev2PolicyPrioritiesMap.keySet().contains(policy.getPriority())) {
                    IkevTwoPolicy ikePolicy = ikev2PolicyPrioritiesMap.get(policy.getPriority());
                    ikePolicy = configurationEntityService.getObjectByUuid(IkevTwoPolicy.class, ikePolicy.getUuid(), serviceParam);
                    int policyPriority = policy.getPriority()+1;
                    policyPriority = updatePriorityForIkeVTwoPolicy(policyPriority, ikev2PolicyPrioritiesMap, ikePolicy);
                    ikePolicy.setPriority(policyPriority);
                    configurationEntityRepository.update(IkevTwoPolicy.class, ikePolicy, serviceParam);
                }

                LOGGER.info("Creating Ikev2 policy {}", policy.getName());
                configurationEntityRepository.create(IkevTwoPolicy.class, policy, serviceParam);
            }
            LOGGER.info("Done creating Ikev2 policies");
        }

        // Puts back the INTERNAL source saved before the upgrade switch.
        if(isUpgrade){
            serviceParam.requestSource(requestSource);
        }
    }

    /**
     * Starting from the proposed priority, rescans every stored priority; when a different policy
     * (by UUID) already holds it, adds one and recurses. Example: proposed 11 with others at 11
     * and 12 gives 13. The moved policy's own entry is skipped, so it never blocks itself.
     */
    private Integer updatePriorityForIkeVOnePolicy(int priority, Map<Integer, IkevOnePolicy> ikev1PolicyPrioritiesMap, IkevOnePolicy policyNeedsToBeUpdated) {
        for(Map.Entry<Integer, IkevOnePolicy> policyEntry : ikev1PolicyPrioritiesMap.entrySet()) {
            if(!policyNeedsToBeUpdated.getUuid().equals(policyEntry.getValue().getUuid()) && (priority == policyEntry.getKey())) {
                priority = priority + 1;
                priority = updatePriorityForIkeVOnePolicy(priority, ikev1PolicyPrioritiesMap, policyNeedsToBeUpdated);
            }
        }
        return priority;
    }

    /**
     * IKEv2 twin of the IKEv1 priority search, with the same skip-self and increment-and-recurse
     * rule.
     */
    private Integer updatePriorityForIkeVTwoPolicy(int priority, Map<Integer, IkevTwoPolicy> ikev2PolicyPrioritiesMap,
            IkevTwoPolicy policyNeedsToBeUpdated) {
        for(Map.Entry<Integer, IkevTwoPolicy> policyEntry : ikev2PolicyPrioritiesMap.entrySet()) {
            if(!policyNeedsToBeUpdated.getUuid().equals(policyEntry.getValue().getUuid()) && (priority == policyEntry.getKey())) {
                priority = priority + 1;
                priority = updatePriorityForIkeVTwoPolicy(priority, ikev2PolicyPrioritiesMap, policyNeedsToBeUpdated);
            }
        }
        return priority;
    }

    /**
     * No upgrade source switch and no rename of clashing stored names happens here; proposals are
     * written with the INTERNAL source.
     */
    private void createIkeProposals() throws NGFWApplicationException {
        final ServiceParam serviceParam = new ServiceParam().userName("")
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        String[] ikev1Uuids = DefaultEntityInfo.IKEV1_PROPOSAL_UUIDS;
        // Guarded only by the first IKEv1 proposal UUID; if it exists, the whole IKEv1 set is
        // skipped.
        if (null != configurationEntityService.getObjectByUuid(IkevOneProposal.class, ikev1Uuids[0], serviceParam)) {
            LOGGER.info("There are already one Ikev1 proposals, Classes will not be instantiated.");
        } else {
            LOGGER.info("Starting to create Ikev1 proposals");

            IkevOneProposal.EncryptionMethodType[] encryptionMethodTypes = new IkevOneProposal.EncryptionMethodType[] {
                    IkevOneProposal.EncryptionMethodType.ESP_AES256,
                    IkevOneProposal.EncryptionMethodType.ESP_AES192,
                    IkevOneProposal.EncryptionMethodType.ESP_AES,
                    IkevOneProposal.EncryptionMethodType.ESP_DES
            };

            IkevOneProposal.AuthenticationMethodType authMethod = IkevOneProposal.AuthenticationMethodType.ESP_SHA_HMAC;
            IkevOneProposal.ModeType mode = IkevOneProposal.ModeType.TUNNEL;

            // The loop runs over the UUID array against four encryption methods, so
            // IKEV1_PROPOSAL_UUIDS must have no more than four entries.
            for (int i = 0; i < ikev1Uuids.length; i++) {
                IkevOneProposal.EncryptionMethodType encryptionMethod = encryptionMethodTypes[i];
                // The name joins the string forms of the authentication, encryption and mode enums
                // with hyphens. Every proposal shares the ESP SHA HMAC authentication and tunnel
                // mode, so only the encryption part differs.
                final String proposalName = String.format("%s-%s-%s", authMethod, encryptionMethod, mode);

                IkevOneProposal proposal = new IkevOneProposal();
                proposal.setSystemDefined(true);
                proposal.setUuid(ikev1Uuids[i]);
                proposal.setAuthenticationMethod(authMethod);
                proposal.setEncryptionMethod(encryptionMethod);
                proposal.setMode(mode);
                proposal.setName(proposalName);
                LOGGER.info("Creating Ikev1 proposal {}", proposal.getName());
                configurationEntityRepository.create(IkevOneProposal.class, proposal, serviceParam);
            }

            LOGGER.info("Done creating Ikev1 proposals");
        }

        // Runs whether or not the IKEv1 proposals were created, since it has its own UUID guard.
        createIkeTwoProposals(serviceParam);
    }

    /**
     * Creates the three IKEv2 default proposals, guarded by the first of their UUIDs.
     */
    private void createIkeTwoProposals(final ServiceParam serviceParam) throws NGFWApplicationException {
        final String[] uuids = DefaultEntityInfo.IKEV2_PROPOSAL_UUIDS;
        if (Objects.nonNull(
            configurationEntityService.getObjectByUuid(IkevTwoProposal.class, uuids[0], serviceParam))) {
            LOGGER.info("There are already one Ikev2 proposals, Classes will not be instantiated.");
        } else {
            LOGGER.info("Starting to create Ikev2 proposals");

            // The lists below hold three entries, so IKEV2_PROPOSAL_UUIDS must have no more than
            // three.
            final int numDefaults = uuids.length;
            final List<IkevTwoProposal.IkevTwoProposalEncryptType[]> encryptionList = new ArrayList<>(numDefaults);
            final List<IkevTwoProposal.IkevTwoProposalIntegrityType[]> integrityList = new ArrayList<>(numDefaults);

            encryptionList.add(new IkevTwoProposal.IkevTwoProposalEncryptType[] {
                IkevTwoProposal.IkevTwoProposalEncryptType.AES_GCM,
                IkevTwoProposal.IkevTwoProposalEncryptType.AES_GCM192,
                IkevTwoProposal.IkevTwoProposalEncryptType.AES_GCM256});
            encryptionList.add(new IkevTwoProposal.IkevTwoProposalEncryptType[] {
                IkevTwoProposal.IkevTwoProposalEncryptType.AES,
                IkevTwoProposal.IkevTwoProposalEncryptType.AES192,
                IkevTwoProposal.IkevTwoProposalEncryptType.AES256});
            encryptionList.add(new IkevTwoProposal.IkevTwoProposalEncryptType[] {
                IkevTwoProposal.IkevTwoProposalEncryptType.DES});

            integrityList.add(new IkevTwoProposal.IkevTwoProposalIntegrityType[] {
                IkevTwoProposal.IkevTwoProposalIntegrityType.NULL});
            integrityList.add(new IkevTwoProposal.IkevTwoProposalIntegrityType[] {
                IkevTwoProposal.IkevTwoProposalIntegrityType.SHA512,
                IkevTwoProposal.IkevTwoProposalIntegrityType.SHA384,
                IkevTwoProposal.IkevTwoProposalIntegrityType.SHA256,
                IkevTwoProposal.IkevTwoProposalIntegrityType.SHA1});
            integrityList.add(new IkevTwoProposal.IkevTwoProposalIntegrityType[] {
                IkevTwoProposal.IkevTwoProposalIntegrityType.SHA1,
                IkevTwoProposal.IkevTwoProposalIntegrityType.SHA256});

            // DES-SHA-1 is the name that addMissingProposalType looks up during a delta bootstrap.
            final String[] proposalNames = new String[] {"AES-GCM", "AES-SHA", "DES-SHA-1"};

            // forEachOrdered keeps the creation order from index 0 to 2. The lambda calls only the
            // repository create, which raises no checked exception here.
            IntStream.range(0, numDefaults).forEachOrdered(i -> {
                final IkevTwoProposal proposal = new IkevTwoProposal();
                proposal.setSystemDefined(true);
                proposal.setUuid(uuids[i]);
                proposal.setEncryptionTypes(encryptionList.get(i));
                proposal.setIntegrityTypes(integrityList.get(i));
                proposal.setName(proposalNames[i]);

                LOGGER.info("Creating Ikev2 proposal {}", proposal.getName());
                configurationEntityRepository.create(IkevTwoProposal.class, proposal, serviceParam);
            });
        }
    }

    /**
     * Renames the stored IKEv1 policy under this name, if there is one, by appending the UPGRADE
     * suffix. Both index maps hold the same object, so the new name is visible through the
     * priority map as well.
     */
    private void updateNameUpgradedPolicy(Map<String, IkevOnePolicy> policies,
                                              String name, ServiceParam serviceParam) {
        if (policies.containsKey(name)) {
            IkevOnePolicy ikeOnePolicy = policies.get(name);
            final String policyName = name + UPGRADE_PREFIX;
            ikeOnePolicy.setName(policyName);
            configurationEntityRepository.update(IkevOnePolicy.class, ikeOnePolicy, serviceParam) ;
            LOGGER.info("Policy name is changed from {} to {}", name, policyName);
        }
    }

    /**
     * Extends the stored DES IKEv2 policy and proposal with SHA256; it runs before the defaults
     * are created, so on a fresh system it finds nothing.
     */
    private void addMissingTypesDuringUpgrade(ServiceParam serviceParam) throws NGFWApplicationException {
        addMissingPolicyTypes(serviceParam);
        addMissingProposalType(serviceParam);
    }

    private void addMissingPolicyTypes(ServiceParam serviceParam) throws NGFWApplicationException {
        // The lookup is by name, so a policy renamed away from DES-SHA-SHA is not updated. A null
        // result is wrapped so that the missing case is a no-op.
        Optional<IkevTwoPolicy> optionalIkeTwoPolicy =
            Optional.ofNullable(configurationEntityRepository.getObjectByName(IkevTwoPolicy.class, "DES-SHA-SHA", serviceParam));
        if (optionalIkeTwoPolicy.isPresent()) {
            IkevTwoPolicy policy = optionalIkeTwoPolicy.get();
            IkevTwoPolicy.IntegrityType[] integrityTypes = policy.getIntegrityTypes();
            IkevTwoPolicy.PrfType[] prfTypes = policy.getPrfTypes();
            // Integrity is updated first on the same object, so the PRF update that may follow
            // carries both changes.
            setIntegrityTypes(policy, integrityTypes, serviceParam);
            setPrfTypes(policy, prfTypes, serviceParam);
        }
    }

    /**
     * Appends SHA256 only when it is absent, which makes a rerun a no-op. Example: [SHA] becomes
     * [SHA, SHA256] through ArrayUtils.add, which returns a new array.
     */
    private void setPrfTypes(IkevTwoPolicy policy, IkevTwoPolicy.PrfType[] prfTypes, ServiceParam param) {
        if (Arrays.stream(prfTypes).noneMatch(p -> p == IkevTwoPolicy.PrfType.SHA256)) {
            policy.setPrfTypes(ArrayUtils.add(prfTypes, IkevTwoPolicy.PrfType.SHA256));
            configurationEntityRepository.update(IkevTwoPolicy.class, policy, param);
        }
    }

    /**
     * Same rule as the PRF step, for integrity types: SHA256 is appended once and the policy is
     * updated only when the array changes.
     */
    private void setIntegrityTypes(IkevTwoPolicy policy, IkevTwoPolicy.IntegrityType[] integrityTypes, ServiceParam param) {
        if (Arrays.stream(integrityTypes)
            .noneMatch(i -> i == IkevTwoPolicy.IntegrityType.SHA256)) {
            policy.setIntegrityTypes(
                ArrayUtils.add(integrityTypes, IkevTwoPolicy.IntegrityType.SHA256));
            configurationEntityRepository.update(IkevTwoPolicy.class, policy, param);
        }
    }

    /**
     * Looks up the DES-SHA-1 proposal by name and appends SHA256 to its integrity types if
     * missing. Example: [SHA1] becomes [SHA1, SHA256].
     */
    private void addMissingProposalType(ServiceParam serviceParam) {
        Optional<IkevTwoProposal> optionalIkeTwoProposal =
            Optional.ofNullable(configurationEntityRepository.getObjectByName(IkevTwoProposal.class, "DES-SHA-1", serviceParam));
        if (optionalIkeTwoProposal.isPresent()) {
            IkevTwoProposal proposal = optionalIkeTwoProposal.get();
            IkevTwoProposal.IkevTwoProposalIntegrityType[] integrityTypes = proposal.getIntegrityTypes();
            if (Arrays.stream(integrityTypes)
                .noneMatch(i -> i == IkevTwoProposal.IkevTwoProposalIntegrityType.SHA256)) {
                proposal.setIntegrityTypes(ArrayUtils.add(integrityTypes, IkevTwoProposal.IkevTwoProposalIntegrityType.SHA256));
                configurationEntityRepository.update(IkevTwoProposal.class, proposal, serviceParam);
            }
        }
    }
}
