/*
 * Turns one access rule into an AccessRuleLinaData bundle for access-list output: the action to
 * apply, the security zones and their member interfaces, the network objects and geo counts, the
 * TCP/UDP port ranges, and the ICMP and protocol objects. The constructor stores the runtime,
 * policy and deploying flag, and wraps the runtime's reference lookup in a resolver that it passes
 * to the expand utilities, so every reference resolves against the view picked at construction.
 * resolveForLinaCli runs four steps that each read the rule and fill their own fields of one
 * shared data object. Empty zone lists, and the empty side of a one-sided TCP or UDP port pair,
 * get a single null entry, so a caller iterating those lists still gets one pass.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.CountryBase;
import com.cisco.ngfw.onbox.models.GeoLocation;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectGroupExpandUtils;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;
import com.cisco.ngfw.onbox.ngfw.utils.ProtocolTypeCodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         Resolve lina access-list related data for access-rule.
 * 
 */
public class AccessRuleLinaDataResolver {

	private DeltaCliRuntime deltaCliRuntime = null;

	private AccessPolicy accessPolicy = null;

	/**
	 * Chooses whether references resolve against the deploying or the deployed view, and is copied
	 * into every data object this instance produces.
	 */
	private boolean forDeploying = false;

	/**
	 * Adapter built once in the constructor and handed to every ObjectGroupExpandUtils call and
	 * network lookup in this class.
	 */
	private ObjectGroupExpandUtils.ObjectReferenceResolver referenceResolver = null;

	public AccessRuleLinaDataResolver(DeltaCliRuntime deltaCliRuntimeParam, AccessPolicy accessPolicyParam,
			boolean forDeployingParam) {
		this.deltaCliRuntime = deltaCliRuntimeParam;
		this.accessPolicy = accessPolicyParam;
		this.forDeploying = forDeployingParam;

		referenceResolver = new ObjectGroupExpandUtils.ObjectReferenceResolver() {
			@Override
			public <T extends IdEntity> T resolveReferencedEntity(T entityReference) {
				// The reference is cast to ConfigEntity for the runtime call, and the result is
				// cast back to the caller's type T without a check.
				return (T) AccessRuleLinaDataResolver.this.deltaCliRuntime.resolveReferencedEntity(
						(ConfigEntity) entityReference, AccessRuleLinaDataResolver.this.forDeploying);
			}
		};
	}

	/**
	 * Resolve access-rule entity and return resolved lina access-list data.
	 * 
	 * @param accessRule
	 *            Access rule object.
	 * @return Resolved access-list data.
	 */
	public AccessRuleLinaData resolveForLinaCli(AccessRule accessRule) {
		AccessRuleLinaData data = new AccessRuleLinaData();
		data.setAccessRule(accessRule);
		data.setForDeploying(forDeploying);

		// The four steps write separate fields and read only the access rule plus the fields they
		// set themselves, so their order does not change the result.
		resolveRuleAction(data);
		resolveZoneAndInterfaces(data);
		resolveNetworkObjects(data);
		resolvePortObjects(data);

		return data;
	}

	/**
	 * Resolve access-list rule action.
	 * 
	 * @param data
	 *            Lina data for access-rule.
	 */
	private void resolveRuleAction(AccessRuleLinaData data) {
		AccessControlRuleBase.AcRuleAction ruleAction = data.getAccessRule().getRuleAction();
		// right order matter
		if (data.getAccessRule().hasL7Features()) {
			// L7 features are tested before TRUST, so a rule with L7 features always resolves to
			// PERMIT, whatever its configured action; for example, TRUST with L7 features gives
			// PERMIT even with no prefilter. A TRUST rule without L7 features becomes PERMIT only
			// when prefilter is enabled and otherwise stays TRUST, and every other action passes
			// through unchanged.
			ruleAction = AccessControlRuleBase.AcRuleAction.PERMIT;
		} else if (ruleAction == AccessControlRuleBase.AcRuleAction.TRUST) {
			if (isPrefilterEnabled()) {
				ruleAction = AccessControlRuleBase.AcRuleAction.PERMIT;
			}
		}

		data.setResolvedRuleAction(ruleAction);
	}

	/**
	 * Check to see if prefilter policy is enabled.
	 * 
	 * @return true if either security intelligence or identity policy is configured.
	 */
	protected boolean isPrefilterEnabled() {
		// Protected so a subclass can supply its own prefilter test; by default it checks the
		// policy given at construction.
		return prefilterEnabled(accessPolicy);
	}

	/**
	 * Check if the passed in access-policy enables prefilter policy.
	 * 
	 * @param anAccessPolicy
	 *            Access policy from ngfw backend.
	 * @return true if access-policy enables prefilter policy.
	 */
	public static boolean prefilterEnabled(AccessPolicy anAccessPolicy) {
		// Prefilter counts as enabled as soon as either reference is non-null; the contents of the
		// referenced policy are not examined.
		return anAccessPolicy.getSecurityIntelligence() != null || anAccessPolicy.getIdentityPolicy() != null;

	}

	/**
	 * Resolve source and destination security zones.
	 * 
	 * @param data
	 *            The access-rule data.
	 */
	private void resolveZoneAndInterfaces(AccessRuleLinaData data) {
		// Zone groups are expanded through the resolver into a sorted zone list, and the member
		// interfaces of those zones are collected alongside.
		ObjectGroupExpandUtils.SecurityZoneExpandResult srcResult = ObjectGroupExpandUtils.expandAndSortSecurityZones(data.getAccessRule()
				.getSourceZones(), referenceResolver);
		ObjectGroupExpandUtils.SecurityZoneExpandResult destResult = ObjectGroupExpandUtils.expandAndSortSecurityZones(data.getAccessRule()
				.getDestinationZones(), referenceResolver);

		// The source zones are stored as a new list, while the destination zones below are stored
		// as the list the expand result returned.
		data.setSourceSecurityZones(new ArrayList<>(srcResult.getSecurityZones()));
		data.setSourceInterfaces(srcResult.getMemberInterfaces());
		if (data.getSourceSecurityZones().isEmpty()) {
			// With no source zone, a single null is appended to the interface list, so the
			// interface list must be mutable.
			data.getSourceInterfaces().add(null);
		}
		data.setDestinationSecurityZones(destResult.getSecurityZones());
		data.setDestinationInterfaces(destResult.getMemberInterfaces());
		if (data.getDestinationSecurityZones().isEmpty()) {
			data.getDestinationInterfaces().add(null);
		}
	}

	/**
	 * Resolve source and destination network objects and geo-locations for access-rule.
	 * 
	 * @param data
	 *            The access-rule data.
	 */
	private void resolveNetworkObjects(AccessRuleLinaData data) {
		// Each network is sorted by type: NetworkObjectBase entries are resolved and kept,
		// GeoLocation and CountryBase entries are only counted, and any other type is dropped. For
		// example, sources [host object, geo-location, country] give one source object and a
		// sourceGeoCount of 2. A null network list yields an empty list and a count of 0.
		List<NetworkObjectBase> srcNobs = new ArrayList<>();
		int sourceGeoCount = 0;
		if (data.getAccessRule().getSourceNetworks() != null) {
			for (Network nw : data.getAccessRule().getSourceNetworks()) {
				if (nw instanceof NetworkObjectBase) {
					srcNobs.add(referenceResolver.resolveReferencedEntity((NetworkObjectBase) nw));
				} else if (nw instanceof GeoLocation || nw instanceof CountryBase) {
					sourceGeoCount++;
				}
			}
		}
		List<NetworkObjectBase> destNobs = new ArrayList<>();
		int destinationGeoCount = 0;
		if (data.getAccessRule().getDestinationNetworks() != null) {
			for (Network nw : data.getAccessRule().getDestinationNetworks()) {
				if (nw instanceof NetworkObjectBase) {
					// The destination side repeats the source logic, so both sides are classified
					// the same way.
					destNobs.add(referenceResolver.resolveReferencedEntity((NetworkObjectBase) nw));
				} else if (nw instanceof GeoLocation || nw instanceof CountryBase) {
					destinationGeoCount++;
				}
			}
		}
		data.setSourceGeoCount(sourceGeoCount);
		data.setSourceNetworkObjects(srcNobs);
		data.setDestinationNetworkObjects(destNobs);
		data.setDestinationGeoCount(destinationGeoCount);
	}

	/**
	 * Expand and sort source and destination port objects.
	 * 
	 * @param data
	 *            The access-rule data.
	 */
	private void resolvePortObjects(AccessRuleLinaData data) {
		// Both port fields are expanded through the same resolver, and each result is split into
		// TCP, UDP, ICMPv4, ICMPv6 and protocol objects.
		ObjectGroupExpandUtils.PortGroupExpandResult srcResult = ObjectGroupExpandUtils.expandAndSortPortObjectGroups(data.getAccessRule()
				.getSourcePorts(), referenceResolver);

		ObjectGroupExpandUtils.PortGroupExpandResult destResult = ObjectGroupExpandUtils.expandAndSortPortObjectGroups(data.getAccessRule()
				.getDestinationPorts(), referenceResolver);

		if (srcResult.getIcmpv4Objects().size() > 0 || srcResult.getIcmpv6Objects().size() > 0
				|| srcResult.getProtocolObjects().size() > 0) {
			// Source ports may hold only TCP and UDP objects; any ICMP or protocol object there
			// stops the whole resolve with an exception that names the rule.
			throw new IllegalStateException(
					"Unexpected ICMP or other protocol object references in source-ports field! Access-rule name is "
							+ data.getAccessRule().getName());
		}

		// TCP and UDP objects are turned into per-protocol port ranges separately for each side.
		data.setSourceTcpPortRanges(PortObjectNumberUtils.getTcpPortRanges(srcResult.getTcpPortObjects()));
		data.setSourceUdpPortRanges(PortObjectNumberUtils.getUdpPortRanges(srcResult.getUdpPortObjects()));
		data.setDestinationTcpPortRanges(PortObjectNumberUtils.getTcpPortRanges(destResult.getTcpPortObjects()));
		data.setDestinationUdpPortRanges(PortObjectNumberUtils.getUdpPortRanges(destResult.getUdpPortObjects()));

		// ICMP and protocol objects are taken only from the destination ports, then deduplicated
		// and sorted.
		data.setIcmpv4Objects(ProtocolTypeCodeUtils.dedupeAndSortIcmpv4Objects(destResult.getIcmpv4Objects()));
		data.setIcmpv6Objects(ProtocolTypeCodeUtils.dedupeAndSortIcmpv6Objects(destResult.getIcmpv6Objects()));
		data.setProtocolObjects(ProtocolTypeCodeUtils.dedupeAndSortProtocolObjects(destResult.getProtocolObjects()));

		int srcTcpCount = data.getSourceTcpPortRanges().size();
		int destTcpCount = data.getDestinationTcpPortRanges().size();
		// When either side has TCP ranges, the empty side gets a single null, so both lists can be
		// paired. For example, source [] and destination [80] become source [null] and destination
		// [80]. When both sides are empty, both stay empty, so the output has no TCP entries.
		if (srcTcpCount + destTcpCount > 0) {
			if (data.getSourceTcpPortRanges().isEmpty()) {
				data.getSourceTcpPortRanges().add(null);
			}
			if (data.getDestinationTcpPortRanges().isEmpty()) {
				data.getDestinationTcpPortRanges().add(null);
			}
		}
		int srcUdpCount = data.getSourceUdpPortRanges().size();
		int destUdpCount = data.getDestinationUdpPortRanges().size();
		// Same pairing rule for UDP, applied independently of TCP.
		if (srcUdpCount + destUdpCount > 0) {
			if (data.getSourceUdpPortRanges().isEmpty()) {
				data.getSourceUdpPortRanges().add(null);
			}
			if (data.getDestinationUdpPortRanges().isEmpty()) {
				data.getDestinationUdpPortRanges().add(null);
			}
		}
	}
}
