/*
 * Finds the deployed rules flagged for CLI removal whose action is DENY, and collects their source
 * and destination network and port references. It expands those references into leaf objects
 * through ObjectGroupExpandUtils, with a resolver backed by the DeltaCliRuntime. All of this runs
 * once, inside the constructor: scanNegatedRules gathers the references, then resolvePortObjects
 * and resolveNetworkObjects fill the result fields. The getters and count methods only read those
 * fields, so callers see a fixed snapshot. The product of source-network, destination-network and
 * service counts is compared with a caller-supplied limit to decide whether the combination is too
 * large.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectGroupExpandUtils;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;
import com.cisco.ngfw.onbox.ngfw.utils.ProtocolTypeCodeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AccessPolicyPreDeltaResolver scans the DENY rules of the currently deployed access policy that
 * are to be negated, and resolves their (expanded) network and service objects so the size of
 * the resulting object combinations can be checked against a maximum.
 */
public class AccessPolicyPreDeltaResolver {
  private static Logger LOGGER = LoggerFactory.getLogger(AccessPolicyPreDeltaResolver.class);

  /**
   * Limit for getObjectCountsProduct, set by the constructor; the comparison uses >=, so a product
   * equal to it already counts as too high.
   */
  private int maxObjectCountsProduct = -1;
  private AccessRuleUuidEntry[] allUuidEntriesInDeployedPolicy = null;
  private AccessPolicy deployedAccessPolicy = null;
  private DeltaCliRuntime deltaCliRuntime = null;
  private ObjectGroupExpandUtils.ObjectReferenceResolver referenceResolver = null;

  /**
   * Stays -1 only until scanNegatedRules runs; it counts a negated DENY default action as one
   * rule, alongside each counted DENY access rule.
   */
  private int numNegatedBlockRules = -1;
  /**
   * Set to true by a negated DENY default action, or by any expanded leaf on that side whose
   * subtype is neither HOST nor NETWORK.
   */
  private boolean anySrcNetwork = false;
  private boolean anyDestNetwork = false;

  /**
   * Hold only HOST and NETWORK leaves, so a list may be empty while the matching any flag is true.
   */
  private List<NetworkObject> resolvedSrcNetworkObjects = null;
  private List<NetworkObject> resolvedDestNetworkObjects = null;

  /**
   * After resolvePortObjects, a side may hold a single null entry when only the opposite side has
   * ranges of that protocol.
   */
  private List<PortObjectNumberUtils.PortNumberRange> resolvedSrcTcpPortRanges = null;
  private List<PortObjectNumberUtils.PortNumberRange> resolvedDestTcpPortRanges = null;
  private List<PortObjectNumberUtils.PortNumberRange> resolvedSrcUdpPortRanges = null;
  private List<PortObjectNumberUtils.PortNumberRange> resolvedDestUdpPortRanges = null;
  private List<ICMPv4PortObject> resolvedIcmpv4Objects = null;
  private List<ICMPv6PortObject> resolvedIcmpv6Objects = null;
  private List<ProtocolObject> resolvedProtocolObjects = null;

  public AccessPolicyPreDeltaResolver(AccessRuleUuidEntry[] allUuidEntriesInDeployedPolicy,
                                      AccessPolicy deployedAccessPolicy,
                                      int maxObjectCountsProduct,
                                      DeltaCliRuntime deltaCliRuntime) {
    this.allUuidEntriesInDeployedPolicy = allUuidEntriesInDeployedPolicy;
    this.deployedAccessPolicy = deployedAccessPolicy;
    this.maxObjectCountsProduct = maxObjectCountsProduct;
    this.deltaCliRuntime = deltaCliRuntime;

    // Adapts the runtime lookup to the interface that ObjectGroupExpandUtils expects; each
    // reference is cast to ConfigEntity, and the result is cast back to the caller's type without
    // a check.
    this.referenceResolver = new ObjectGroupExpandUtils.ObjectReferenceResolver() {
      @Override
      public <T extends IdEntity> T resolveReferencedEntity(T entityReference) {
        return (T) deltaCliRuntime.resolveReferencedEntity((ConfigEntity)entityReference, false);
      }
    };
    // Must run before the product is computed, because getObjectCountsProduct reads the resolved
    // lists; here the product is only logged.
    scanNegatedRules();

    int product = getObjectCountsProduct();
    LOGGER.info("AccessPolicyPreDeltaResolver - objectCountProduct is {}, maxAllowedObjectCountsProduct is {}",
                product, maxObjectCountsProduct);
  }

  private void scanNegatedRules() {
    LOGGER.info("scanNegatedRules - Starts");
    numNegatedBlockRules = 0;
    anySrcNetwork = false;
    anyDestNetwork = false;

    List<NetworkObjectBase> allSrcNwkBase = new ArrayList<NetworkObjectBase>();
    List<NetworkObjectBase> allDestNwkBase = new ArrayList<NetworkObjectBase>();
    List<PortObjectBase> allSrcPortBase = new ArrayList<PortObjectBase>();
    List<PortObjectBase> allDestPortBase = new ArrayList<PortObjectBase>();

    for (AccessRuleUuidEntry uuidEntry : allUuidEntriesInDeployedPolicy) {
      // Entries not flagged for CLI removal are ignored entirely, whatever their action.
      if (uuidEntry.isToRemoveCli()) {
        AccessControlRuleBase.AcRuleAction ruleAction = null;
        // An entry carrying the policy's own UUID stands for the default action; it has no
        // networks or ports, so a DENY there sets both sides to any and adds nothing to the port
        // lists.
        if (deployedAccessPolicy.getUuid().equals(uuidEntry.getRuleUuid())) {
          ruleAction = deployedAccessPolicy.getDefaultAction().getAction();
          if (ruleAction == AccessControlRuleBase.AcRuleAction.DENY) {
            LOGGER.info("scanNegatedRules - default action rule a DENY rule and will be negated");
            ++numNegatedBlockRules;
            anySrcNetwork = true;
            anyDestNetwork = true;
          }
        } else {
          // Any other UUID is looked up as a deployed entity and cast to AccessRule, so a non-rule
          // entity here throws ClassCastException.
          AccessRule accessRule = (AccessRule) deltaCliRuntime.getDeployedEntityByUuid(uuidEntry.getRuleUuid());
          ruleAction = accessRule.getRuleAction();
          if (ruleAction == AccessControlRuleBase.AcRuleAction.DENY) {
            // The returned counts are the references that are not NetworkObjectBase (the log calls
            // them GeoLocation refs); the object references have already been added to the shared
            // lists.
            int numSrcGeos = addNetworkObjectBase(accessRule.getSourceNetworks(), allSrcNwkBase);
            int numDestGeos = addNetworkObjectBase(accessRule.getDestinationNetworks(), allDestNwkBase);

            // A rule is skipped when it has at least one such non-object reference and every
            // non-empty side consists only of them; for example, 2 of 2 source refs non-object and
            // no destinations gives 2 > 0 and 2 == 2, so the rule is skipped. A side of 1
            // non-object and 1 object ref gives 1 != 2, so the rule is counted.
            if ((numSrcGeos + numDestGeos) > 0
              && ( (accessRule.getSourceNetworks() == null ||
                    accessRule.getSourceNetworks().isEmpty()) || numSrcGeos == accessRule.getSourceNetworks().size() )
              && ( (accessRule.getDestinationNetworks() == null ||
                    accessRule.getDestinationNetworks().isEmpty()) || numDestGeos == accessRule.getDestinationNetworks().size() )
            ) {
              LOGGER.info("scanNegatedRules - deployed AccessRule {} contains only GeoLocation refs in src/dest-networks, skipped",
                          accessRule.getName());
            }
            else {
              // Only counted rules contribute ports; a skipped rule's ports are dropped, and a
              // null port list is ignored.
              ++numNegatedBlockRules;
              if (accessRule.getSourcePorts() != null) {
                allSrcPortBase.addAll(accessRule.getSourcePorts());
              }
              if (accessRule.getDestinationPorts() != null) {
                allDestPortBase.addAll(accessRule.getDestinationPorts());
              }
            }
          }
        }
      }
    }

    resolvePortObjects(allSrcPortBase, allDestPortBase);
    resolveNetworkObjects(allSrcNwkBase, allDestNwkBase);

    LOGGER.info("scanNegatedRules - Ends. numNegatedBlockRules is {}, isAnySrcNetwork is {}, isAnyDestNetwork is {}",
                numNegatedBlockRules, anySrcNetwork, anyDestNetwork);
  }
  private int addNetworkObjectBase(Collection<Network> origNetworksColl, Collection<NetworkObjectBase> addToList) {
    if (origNetworksColl == null) return 0; // number of skipped (non-NetworkObjectBase) addresses

    int numNonNetworkObjectBase = 0;
    for (Network origRef : origNetworksColl) {
      // Every other Network implementation is excluded from expansion and only tallied.
      if (origRef instanceof NetworkObjectBase) {
        addToList.add((NetworkObjectBase)origRef);
      }
      else {
        ++numNonNetworkObjectBase;
      }
    }
    return numNonNetworkObjectBase;
  }

  private void resolvePortObjects(List<PortObjectBase> allSrcPortBase, List<PortObjectBase> allDestPortBase) {
    // Each side is expanded separately into TCP, UDP, ICMPv4, ICMPv6 and protocol buckets.
    ObjectGroupExpandUtils.PortGroupExpandResult srcResult = ObjectGroupExpandUtils.expandAndSortPortObjectGroups(allSrcPortBase, referenceResolver);
    ObjectGroupExpandUtils.PortGroupExpandResult destResult = ObjectGroupExpandUtils.expandAndSortPortObjectGroups(allDestPortBase, referenceResolver);

    // Source ports may hold only TCP and UDP objects; anything else throws, which aborts
    // construction.
    if (srcResult.getIcmpv4Objects().size() > 0 ||
        srcResult.getIcmpv6Objects().size() > 0 ||
        srcResult.getProtocolObjects().size() > 0) {
      throw new IllegalStateException("Unexpected ICMP or other protocol object references in source-ports field!");
    }

    resolvedSrcTcpPortRanges = PortObjectNumberUtils.getTcpPortRanges(srcResult.getTcpPortObjects());
    resolvedSrcUdpPortRanges = PortObjectNumberUtils.getUdpPortRanges(srcResult.getUdpPortObjects());
    resolvedDestTcpPortRanges = PortObjectNumberUtils.getTcpPortRanges(destResult.getTcpPortObjects());
    resolvedDestUdpPortRanges = PortObjectNumberUtils.getUdpPortRanges(destResult.getUdpPortObjects());
    // ICMP and protocol objects come only from the destination side, and only these are
    // deduplicated here.
    resolvedIcmpv4Objects = ProtocolTypeCodeUtils.dedupeAndSortIcmpv4Objects(destResult.getIcmpv4Objects());
    resolvedIcmpv6Objects = ProtocolTypeCodeUtils.dedupeAndSortIcmpv6Objects(destResult.getIcmpv6Objects());
    resolvedProtocolObjects = ProtocolTypeCodeUtils.dedupeAndSortProtocolObjects(destResult.getProtocolObjects());

    int srcTcpCount = resolvedSrcTcpPortRanges.size();
    int destTcpCount = resolvedDestTcpPortRanges.size();
    // When exactly one side has TCP ranges, the empty side gets a single null entry so that
    // pairing sources with destinations still yields combinations. For example, 0 source and 3
    // destination ranges become [null] and 3, giving 1 × 3.
    if ((srcTcpCount + destTcpCount) > 0) {
      if (resolvedSrcTcpPortRanges.isEmpty()) {
        resolvedSrcTcpPortRanges.add(null);
      }
      if (resolvedDestTcpPortRanges.isEmpty()) {
        resolvedDestTcpPortRanges.add(null);
      }
    }

    int srcUdpCount = resolvedSrcUdpPortRanges.size();
    int destUdpCount = resolvedDestUdpPortRanges.size();
    // Same padding for UDP; when both sides are empty they stay empty, so no UDP combinations are
    // counted.
    if ((srcUdpCount + destUdpCount) > 0) {
      if (resolvedSrcUdpPortRanges.isEmpty()) {
        resolvedSrcUdpPortRanges.add(null);
      }
      if (resolvedDestUdpPortRanges.isEmpty()) {
        resolvedDestUdpPortRanges.add(null);
      }
    }
  }

  private void resolveNetworkObjects(List<NetworkObjectBase> allSrcNwkBase, List<NetworkObjectBase> allDestNwkBase){
    // Expanded leaves that are neither HOST nor NETWORK are dropped from the list and widen the
    // source side to any instead.
    List<NetworkObject> leafSrcNwos = ObjectGroupExpandUtils.expandAndSortNetworkObjectGroups(allSrcNwkBase, referenceResolver);
    resolvedSrcNetworkObjects = new ArrayList<NetworkObject>(leafSrcNwos.size());
    for (NetworkObject nwo: leafSrcNwos) {
      if (nwo.getSubType() != NetworkObjectType.HOST && nwo.getSubType() != NetworkObjectType.NETWORK) {
        LOGGER.info("resolveNetworkObjects - negated block rule contains src-network of type {}, wildcard src-network to any", nwo.getSubType());
        anySrcNetwork = true;
      }
      else {
        resolvedSrcNetworkObjects.add(nwo);
      }
    }

    // Same filtering for the destination side, setting anyDestNetwork.
    List<NetworkObject> leafDestNwos = ObjectGroupExpandUtils.expandAndSortNetworkObjectGroups(allDestNwkBase, referenceResolver);
    resolvedDestNetworkObjects = new ArrayList<NetworkObject>(leafDestNwos.size());
    for (NetworkObject nwo: leafDestNwos) {
      if (nwo.getSubType() != NetworkObjectType.HOST && nwo.getSubType() != NetworkObjectType.NETWORK) {
        LOGGER.info("resolveNetworkObjects - negated block rule contains dest-network of type {}, wildcard dest-network to any", nwo.getSubType());
        anyDestNetwork = true;
      }
      else {
        resolvedDestNetworkObjects.add(nwo);
      }
    }
  }

  public AccessRuleUuidEntry[] getAllUuidEntriesInDeployedPolicy() {
    return allUuidEntriesInDeployedPolicy;
  }

  public AccessPolicy getDeployedAccessPolicy() {
    return deployedAccessPolicy;
  }

  public DeltaCliRuntime getDeltaCliRuntime() {
    return deltaCliRuntime;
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
   * Returns the field itself, so a caller that changes the list also changes later counts.
   */
  public List<NetworkObject> getResolvedSrcNetworkObjects() {
    return resolvedSrcNetworkObjects;
  }

  public List<NetworkObject> getResolvedDestNetworkObjects() {
    return resolvedDestNetworkObjects;
  }

  /**
   * May contain a single null entry, as set up by resolvePortObjects.
   */
  public List<PortObjectNumberUtils.PortNumberRange> getResolvedSrcTcpPortRanges() {
    return resolvedSrcTcpPortRanges;
  }

  public List<PortObjectNumberUtils.PortNumberRange> getResolvedDestTcpPortRanges() {
    return resolvedDestTcpPortRanges;
  }

  public List<PortObjectNumberUtils.PortNumberRange> getResolvedSrcUdpPortRanges() {
    return resolvedSrcUdpPortRanges;
  }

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

  public int getTotalServiceObjectCount() {
    // ICMPv4, ICMPv6 and protocol objects count one each. For tcp and udp,
    // each src port range is combined with each dest port range, so they
    // contribute the product of the src and dest range counts.
    int count = resolvedIcmpv4Objects.size();
    count += resolvedIcmpv6Objects.size();
    count += resolvedProtocolObjects.size();
    int srcTcpSize = resolvedSrcTcpPortRanges.size();
    int destTcpSize = resolvedDestTcpPortRanges.size();
    // Example: 2 ICMPv4, 0 ICMPv6, 1 protocol, 2 source and 3 destination TCP ranges and no UDP
    // give 2 + 0 + 1 + 2 × 3 = 9. The zero-to-one substitution only matters if the lists were not
    // padded, since resolvePortObjects already pads an empty side.
    if ((srcTcpSize + destTcpSize) > 0) {
      count += (srcTcpSize == 0 ? 1 : srcTcpSize) * (destTcpSize == 0 ? 1 : destTcpSize);
    }
    int srcUdpSize = resolvedSrcUdpPortRanges.size();
    int destUdpSize = resolvedDestUdpPortRanges.size();
    if ((srcUdpSize + destUdpSize) > 0) {
      count += (srcUdpSize == 0 ? 1 : srcUdpSize) * (destUdpSize == 0 ? 1 : destUdpSize);
    }

    return count;
  }

  protected int getObjectCountsProduct() {
    // Product of the source network, destination network and service object
    // counts; an empty or missing list counts as one (any).

    int srcNetworksCount = (resolvedSrcNetworkObjects != null && !resolvedSrcNetworkObjects.isEmpty()) ?
      resolvedSrcNetworkObjects.size() : 1;
    // The list can be empty while anyDestNetwork is true; either way it counts as 1.
    int destNetworksCount = (resolvedDestNetworkObjects != null && !resolvedDestNetworkObjects.isEmpty()) ?
      resolvedDestNetworkObjects.size() : 1;
    int servicesCount = getTotalServiceObjectCount();
    // A policy with no services at all still counts as one service, so the product is never zero.
    servicesCount = (servicesCount <= 0) ? 1 : servicesCount;

    // Example: 4 source networks, no destination networks and 9 services give 4 × 1 × 9 = 36.
    return srcNetworksCount * destNetworksCount * servicesCount;
  }

  public boolean isObjectCountsProductTooHigh() {
    // Recomputed on each call from the current lists; with a limit of 36, a product of 36 returns
    // true.
    return getObjectCountsProduct() >= maxObjectCountsProduct;
  }
}
