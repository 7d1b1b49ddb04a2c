/*
 * Summarizes the deployed access rules that are marked for CLI removal, so that a caller can size
 * the negated DENY rules before building a delta. All the work happens in the constructor: each
 * tagged entry is classified as the policy default action or an ordinary rule, and the network and
 * port references of every counted DENY rule are pooled. The pooled references are then expanded
 * through a resolver that reads the deployed store, split by protocol, and reduced to leaf
 * host/network objects. The getters only expose this precomputed state, and the count methods
 * multiply the sizes of the lists to estimate how many expanded entries the negation would
 * produce.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates.accesspolicy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy.AccessRuleUuidEntry;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectGroupExpandUtils;
import com.cisco.ngfw.onbox.ngfw.utils.PortGroupExpandUtils;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;
import com.cisco.ngfw.onbox.ngfw.utils.ProtocolTypeCodeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the deployed rules that are marked for removal, counts the DENY rules that will be negated,
 * and resolves their merged source/destination networks and ports.
 */
public class AccessPolicyPreDeltaResolver {
    private static Logger LOGGER = LoggerFactory.getLogger(AccessPolicyPreDeltaResolver.class);

    /**
     * Ceiling compared by isObjectCountsProductTooHigh; the -1 is replaced in the constructor
     * before any method can read it.
     */
    private int maxObjectCountsProduct = -1;
    private AccessRuleUuidEntry[] allUuidEntriesInDeployedPolicy = null;
    private AccessPolicy deployedAccessPolicy = null;
    private ConfigEntityReferenceResolver referenceResolver = null;
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * The -1 and the null lists below are replaced by scanNegatedRules during construction, so
     * every getter returns computed values once the constructor has finished.
     */
    private int numNegatedBlockRules = -1;
    private boolean anySrcNetwork = false;
    private boolean anyDestNetwork = false;
    private List<NetworkObject> resolvedSrcNetworkObjects = null;
    private List<NetworkObject> resolvedDestNetworkObjects = null;
    private List<PortObjectNumberUtils.PortNumberRange> resolvedSrcTcpPortRanges = null;
    private List<PortObjectNumberUtils.PortNumberRange> resolvedDestTcpPortRanges = null;
    private List<PortObjectNumberUtils.PortNumberRange> resolvedSrcUdpPortRanges = null;
    private List<PortObjectNumberUtils.PortNumberRange> resolvedDestUdpPortRanges = null;
    private List<ICMPv4PortObject> resolvedIcmpv4Objects = null;
    private List<ICMPv6PortObject> resolvedIcmpv6Objects = null;
    private List<ProtocolObject> resolvedProtocolObjects = null;

    /**
     * All results are computed here, so the arrays and repository passed in must already reflect
     * the deployed policy; later changes to them are not picked up.
     */
    public AccessPolicyPreDeltaResolver(AccessRuleUuidEntry[] allUuidEntriesInDeployedPolicy,
                                        AccessPolicy deployedAccessPolicy,
                                        final int maxObjectCountsProduct,
                                        ConfigurationEntityRepository configurationEntityRepository) {
        this.allUuidEntriesInDeployedPolicy = allUuidEntriesInDeployedPolicy;
        this.deployedAccessPolicy = deployedAccessPolicy;
        this.maxObjectCountsProduct = maxObjectCountsProduct;
        this.configurationEntityRepository = configurationEntityRepository;
        // Used by the group-expansion utilities to turn references into full entities, always
        // looking them up by uuid in the deployed store rather than the pending configuration.
        this.referenceResolver = new ConfigEntityReferenceResolver() {
            @Override
            public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
                // Return the fully-resolved entity from deployed store
                return (T) configurationEntityRepository.getDeployedObjectByUuid(
                        ConfigEntity.class, entityReference.getUuid(), RepositoryParam.internal());
            }
        };

        // Scan through all deployed rules that are tagged for DELETE as pre-delta, and count numNegatedBlockRules,
        // as well as compute merged nwos and ports, if applicable
        scanNegatedRules();

        // Computed only for the log line; the caller repeats the check with
        // isObjectCountsProductTooHigh.
        int product = this.getObjectCountsProduct();
        LOGGER.info("AccessPolicyPreDeltaResolver - objectCountProduct is {}, maxAllowedObjectCountsProduct is {}",
                product, maxObjectCountsProduct);
    }

    private void scanNegatedRules() {
        LOGGER.info("scanNegatedRules - Starts");
        // Counters and flags are reset here, so each scan starts from zero even though the field
        // initializers differ.
        numNegatedBlockRules = 0;
        anySrcNetwork = false;
        anyDestNetwork = false;

        List<NetworkObjectBase> allSrcNwkBase = new ArrayList<>();
        List<NetworkObjectBase> allDestNwkBase = new ArrayList<>();
        List<PortObjectBase> allSrcPortBase = new ArrayList<>();
        List<PortObjectBase> allDestPortBase = new ArrayList<>();
        // Only entries with isToRemoveCli set are considered; entries that are kept or added never
        // affect the counts.
        for (AccessRuleUuidEntry uuidEntry : allUuidEntriesInDeployedPolicy) {
            if (uuidEntry.isToRemoveCli()) { // Deployed, need to remove
                AccessControlRuleBase.AcRuleAction ruleAction = null;
                // An entry whose rule uuid equals the policy uuid stands for the default action
                // rather than for an AccessRule, so it is read from the policy instead of the
                // repository.
                if (deployedAccessPolicy.getUuid().equals(uuidEntry.getRuleUuid())) {
                    ruleAction = deployedAccessPolicy.getDefaultAction().getAction();
                    if (ruleAction == AccessControlRuleBase.AcRuleAction.DENY) {
                        // default-action rule (uuid is policyUuid) only contains the action field, not any sub-fields,
                        // hence the negated rule is ANY for both src- and dest-nwk, and covers all src/dest ports
                        LOGGER.info("scanNegatedRules - default action rule a DENY rule and will be negated");
                        numNegatedBlockRules += 1;
                        anySrcNetwork = true;
                        anyDestNetwork =true;
                    }
                    // No aggregation of source/dest-port required for default-action rule
                } else { // A rule in the deployed AccessPolicy
                    // The rule is loaded from the deployed store by uuid because the entry holds
                    // only identifiers.
                    AccessRule accessRule = configurationEntityRepository.getDeployedObjectByUuid(
                            AccessRule.class, uuidEntry.getRuleUuid(), RepositoryParam.internal());
                    ruleAction = accessRule.getRuleAction();
                    if (ruleAction == AccessControlRuleBase.AcRuleAction.DENY) {
                        // The return value counts references that are not NetworkObjectBase (the
                        // geo-location references in the comment below); only NetworkObjectBase
                        // references go into the pooled list.
                        int numSrcGeos = addNetworkObjectBase(
                                accessRule.getSourceNetworks(), allSrcNwkBase);
                        int numDestGeos = addNetworkObjectBase(
                                accessRule.getDestinationNetworks(), allDestNwkBase);
                        // If there's at least one geo-loc ref, and each direction is either empty or
                        // contains only geo-loc refs, this deployed rule should be
                        // dropped from calculating the negated block rule.
                        if (numSrcGeos + numDestGeos > 0 &&
                                (accessRule.getSourceNetworks() == null || accessRule.getSourceNetworks().isEmpty() ||
                                    numSrcGeos == accessRule.getSourceNetworks().size()) &&
                                (accessRule.getDestinationNetworks() == null || accessRule.getDestinationNetworks().isEmpty() ||
                                    numDestGeos == accessRule.getDestinationNetworks().size())) {
                            LOGGER.info("scanNegatedRules - deployed AccessRule {} contains only GeoLocation refs in "+
                                        "src/dest-networks, skipped", accessRule.getName());
                        } else {
                            // Ports are pooled only for counted rules, while networks were pooled
                            // before the skip test; the two stay consistent because a skipped rule
                            // contributes no networks.
                            numNegatedBlockRules += 1;
                            if (accessRule.getSourcePorts() != null) { // Might be NULL!
                                allSrcPortBase.addAll(accessRule.getSourcePorts());
                            }
                            if (accessRule.getDestinationPorts() != null) { // Might be NULL!
                                allDestPortBase.addAll(accessRule.getDestinationPorts());
                            }
                        }
                    }
                }
            }
        }

        // Both resolve steps run after every entry is seen, so they work on the union over all
        // negated rules; resolveNetworkObjects can still set the any-network flags after the loop.
        resolvePortObjects(allSrcPortBase, allDestPortBase);
        resolveNetworkObjects(allSrcNwkBase, allDestNwkBase);

        LOGGER.info("scanNegatedRules - Ends. numNegatedBlockRules is {}, isAnySrcNetwork is {}, isAnyDestNetwork is {}",
                numNegatedBlockRules, anySrcNetwork, anyDestNetwork);
    }

    /**
     * Returns how many elements of the collection are not NetworkObjectBase; a null collection
     * adds nothing and returns 0.
     */
    private int addNetworkObjectBase(Collection<Network> origNetworksColl, Collection<NetworkObjectBase> addToList) {
        if (origNetworksColl == null) {
            return 0;
        }

        int numNonNetworkObjectBase = 0;
        for (Network origRef : origNetworksColl) {
            if (origRef instanceof NetworkObjectBase) {
                addToList.add((NetworkObjectBase)origRef);
            } else {
                numNonNetworkObjectBase += 1;
            }
        }

        return numNonNetworkObjectBase;
    }

    private void resolvePortObjects(List<PortObjectBase> allSrcPortBase, List<PortObjectBase> allDestPortBase) {
        // Groups in each pooled list are expanded to leaf objects and sorted into TCP, UDP,
        // ICMPv4, ICMPv6 and protocol buckets.
        PortGroupExpandUtils.PortGroupExpandResult srcResult = PortGroupExpandUtils.expandAndSortPortObjectGroups(allSrcPortBase, referenceResolver);
        PortGroupExpandUtils.PortGroupExpandResult destResult = PortGroupExpandUtils.expandAndSortPortObjectGroups(allDestPortBase, referenceResolver);

        // The source side may hold only TCP and UDP objects; any ICMP or protocol object stops the
        // whole construction with IllegalStateException.
        if (srcResult.getIcmpv4Objects().size() > 0 || srcResult.getIcmpv6Objects().size() > 0 || srcResult.getProtocolObjects().size() > 0) { // Totally unexpected. Source don't handle these
            throw new IllegalStateException("Unexpected ICMP or other protocol object references in source-ports field!");
        }

        resolvedSrcTcpPortRanges = PortObjectNumberUtils.getTcpPortRanges(srcResult.getTcpPortObjects());
        resolvedSrcUdpPortRanges = PortObjectNumberUtils.getUdpPortRanges(srcResult.getUdpPortObjects());
        resolvedDestTcpPortRanges = PortObjectNumberUtils.getTcpPortRanges(destResult.getTcpPortObjects());
        resolvedDestUdpPortRanges = PortObjectNumberUtils.getUdpPortRanges(destResult.getUdpPortObjects());
        // ICMP and protocol objects come from the destination side only, since the check above
        // rules them out on the source side.
        resolvedIcmpv4Objects =
                ProtocolTypeCodeUtils.dedupeAndSortIcmpv4Objects(destResult.getIcmpv4Objects());
        resolvedIcmpv6Objects =
                ProtocolTypeCodeUtils.dedupeAndSortIcmpv6Objects(destResult.getIcmpv6Objects());
        resolvedProtocolObjects =
                ProtocolTypeCodeUtils.dedupeAndSortProtocolObjects(destResult.getProtocolObjects());

        // When either src or dest side contains ports, insert a NULL to emulate "all ports" for the side
        // that contains nothing
        int srcTcpCount = resolvedSrcTcpPortRanges.size();
        int destTcpCount = resolvedDestTcpPortRanges.size();
        // Example: source TCP has 2 ranges and destination TCP has none, so destination becomes
        // [null] and later counts as 1, giving 2 x 1 combinations. When both sides are empty
        // nothing is inserted and the protocol adds no combinations. This relies on the lists
        // returned by PortObjectNumberUtils being modifiable.
        if (srcTcpCount + destTcpCount > 0) {
            if (resolvedSrcTcpPortRanges.isEmpty()) {
                resolvedSrcTcpPortRanges.add(null);
            }
            if (resolvedDestTcpPortRanges.isEmpty()) {
                resolvedDestTcpPortRanges.add(null);
            }
        }
        int srcUdpCount = resolvedSrcUdpPortRanges.size();
        int destUdpCount = resolvedDestUdpPortRanges.size();
        // Same padding as for TCP, applied on its own to UDP, so one protocol can be padded while
        // the other stays empty.
        if (srcUdpCount + destUdpCount > 0) {
            if (resolvedSrcUdpPortRanges.isEmpty()) {
                resolvedSrcUdpPortRanges.add(null);
            }
            if (resolvedDestUdpPortRanges.isEmpty()) {
                resolvedDestUdpPortRanges.add(null);
            }
        }
    }

    /**
     * Expands pooled network groups to leaf objects and keeps only HOST and NETWORK subtypes as
     * explicit entries.
     */
    private void resolveNetworkObjects(List<NetworkObjectBase> allSrcNwkBase, List<NetworkObjectBase> allDestNwkBase) {
        List<NetworkObject> leafSrcNwos = ObjectGroupExpandUtils.expandAndSortNetworkObjectGroups(allSrcNwkBase, referenceResolver);
        this.resolvedSrcNetworkObjects = new ArrayList<>(leafSrcNwos.size());
        for (NetworkObject nwo : leafSrcNwos) {
            // Any other subtype is dropped from the list and instead sets the any flag for that
            // side, while the HOST and NETWORK objects already collected stay in the list.
            if (nwo.getSubType() == NetworkObjectType.HOST || nwo.getSubType() == NetworkObjectType.NETWORK) {
                resolvedSrcNetworkObjects.add(nwo);
            } else {
                LOGGER.info("resolveNetworkObjects - negated block rule contains" +
                        " src-network of type {}, wildcard src-network to any", nwo.getSubType());
                anySrcNetwork = true;
            }
        }

        // The destination side follows the same rule on its own, so one side can become any while
        // the other keeps explicit objects.
        List<NetworkObject> leafDestNwos = ObjectGroupExpandUtils.expandAndSortNetworkObjectGroups(allDestNwkBase, referenceResolver);
        this.resolvedDestNetworkObjects = new ArrayList<>(leafDestNwos.size());
        for (NetworkObject nwo : leafDestNwos) {
            if (nwo.getSubType() == NetworkObjectType.HOST || nwo.getSubType() == NetworkObjectType.NETWORK) {
                resolvedDestNetworkObjects.add(nwo);
            } else {
                LOGGER.info("resolveNetworkObjects - negated block rule contains" +
                        " dest-network of type {}, wildcard dest-network to any", nwo.getSubType());
                anyDestNetwork = true;
            }
        }
    }

    public int getNumNegatedBlockRules() {
        return numNegatedBlockRules;
    }

    public boolean isAnySrcNetwork() {
        return anySrcNetwork;
    }

    public boolean isAnyDestNetwork() {
        return anyDestNetwork;
    }

    /**
     * Can hold objects even when isAnySrcNetwork is true, so callers should check the flag first.
     */
    public List<NetworkObject> getResolvedSrcNetworkObjects() {
        return resolvedSrcNetworkObjects;
    }

    public List<NetworkObject> getResolvedDestNetworkObjects() {
        return resolvedDestNetworkObjects;
    }

    /**
     * May hold a single null element standing for all ports when only the destination side has TCP
     * ranges.
     */
    public List<PortObjectNumberUtils.PortNumberRange> getResolvedSrcTcpPortRanges() {
        return resolvedSrcTcpPortRanges;
    }

    /**
     * May hold a single null element standing for all ports when only the source side has TCP
     * ranges.
     */
    public List<PortObjectNumberUtils.PortNumberRange> getResolvedDestTcpPortRanges() {
        return resolvedDestTcpPortRanges;
    }

    /**
     * May hold a single null element standing for all ports when only the destination side has UDP
     * ranges.
     */
    public List<PortObjectNumberUtils.PortNumberRange> getResolvedSrcUdpPortRanges() {
        return resolvedSrcUdpPortRanges;
    }

    /**
     * May hold a single null element standing for all ports when only the source side has UDP
     * ranges.
     */
    public List<PortObjectNumberUtils.PortNumberRange> getResolvedDestUdpPortRanges() {
        return resolvedDestUdpPortRanges;
    }

    public List<ICMPv4PortObject> getResolvedIcmpv4Objects() {
        return resolvedIcmpv4Objects;
    }

    public List<ICMPv6PortObject> getResolvedIcmpv6Objects() {
        return resolvedIcmpv6Objects;
    }

    public List<ProtocolObject> getResolvedProtocolObjects() {
        return resolvedProtocolObjects;
    }

    /**
     * Returns the number of service objects: ICMPv4, ICMPv6 and protocol objects, plus the
     * src x dest combinations of the tcp and udp port ranges.
     * The src and dest port-range lists do not have to have the same size.
     * @return the total service object count
     */
    public int getTotalServiceObjectCount() {
        // ICMP and protocol objects each count once because they appear only on the destination
        // side.
        int count = resolvedIcmpv4Objects.size();
        count += resolvedIcmpv6Objects.size();
        count += resolvedProtocolObjects.size();

        int srcTcpSize = resolvedSrcTcpPortRanges.size();
        int destTcpSize = resolvedDestTcpPortRanges.size();
        // After the padding in resolvePortObjects, neither TCP list is empty when the other is
        // not, so the zero-to-one mapping only matters for lists that were never padded. Example:
        // 1 ICMPv4 object, source TCP 2 ranges, destination TCP [null] gives 1 + 2 x 1 = 3.
        if (srcTcpSize + destTcpSize > 0) {
            count += (srcTcpSize == 0 ? 1 : srcTcpSize) * (destTcpSize == 0 ? 1 : destTcpSize);
        }

        int srcUdpSize = resolvedSrcUdpPortRanges.size();
        int destUdpSize = resolvedDestUdpPortRanges.size();
        if (srcUdpSize + destUdpSize > 0) {
            count += (srcUdpSize == 0 ? 1 : srcUdpSize) * (destUdpSize == 0 ? 1 : destUdpSize);
        }

        return count;
    }

    /**
     * Returns (src networks) * (dest networks) * (services), where an empty count is taken as 1.
     * @return the object counts product
     */
    protected int getObjectCountsProduct() {
        // An empty or null list is taken as 1, because no explicit objects means a single any
        // entry rather than zero entries.
        int srcNetworksCount =
                resolvedSrcNetworkObjects == null || resolvedSrcNetworkObjects.isEmpty() ?
                        1 : resolvedSrcNetworkObjects.size();
        int destNetworksCount =
                resolvedDestNetworkObjects == null || resolvedDestNetworkObjects.isEmpty() ?
                        1 : resolvedDestNetworkObjects.size();
        int servicesCount =
                getTotalServiceObjectCount();
                // No services counts as 1 so that a rule with networks but no ports still yields a
                // nonzero product.
                servicesCount = servicesCount <= 0 ? 1 : servicesCount;

        // Example: 3 source objects, no destination objects and 4 services give 3 x 1 x 4 = 12.
        return srcNetworksCount*destNetworksCount*servicesCount;
    }

    public boolean isObjectCountsProductTooHigh() {
        // The comparison is inclusive, so a product equal to the maximum counts as too high; the
        // product is recomputed from the stored lists on each call.
        return getObjectCountsProduct() >= maxObjectCountsProduct;
    }
}
