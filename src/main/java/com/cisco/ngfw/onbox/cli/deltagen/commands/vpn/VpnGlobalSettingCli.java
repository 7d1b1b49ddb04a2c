/*
 * Turns AnyConnect profiles, site-to-site connection profiles, IKE proposals and RA VPN settings
 * into device CLI lines for webvpn enablement, SSL trust-points, per-interface crypto IKE
 * enablement and crypto-map binding. The work happens in two phases. Each inspection call records
 * outside interfaces and server certificates into maps and a set held in the DeltaCliRuntime cache
 * under the string keys declared here, split into deployed, deploying and re-deploying entries
 * keyed by interface UUID. postCliGenAction must run after those calls; it diffs the cached maps
 * and appends negation lines, then add lines, to the runtime's CLI line list. In full-CLI mode the
 * deployed side is ignored, so every deploying interface is emitted as new.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra.VpnGatewaySettingsCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds no per-deployment state in fields; all data collected during inspection lives in the
 * DeltaCliRuntime cache, so one instance can serve repeated runs as long as each run uses its own
 * runtime.
 */
@Component
public class VpnGlobalSettingCli implements
		ConfigEntityCliVisitor {

	private static Logger logger = LoggerFactory.getLogger(VpnGlobalSettingCli.class);

	/**
	 * Cache keys for AnyConnect data, each mapping an interface UUID to an interface or
	 * certificate. inspectDeployingAnyConnectProfile writes them, and generateWebvpnCommands and
	 * generateInterfaceTrustpointCommands read them back under the same keys.
	 */
	public static final String WEBVPN_OUTSIDE_INTF_DEPLOYED = "anyConnectOutsideIntfsDeployed";
	public static final String WEBVPN_OUTSIDE_INTF_DEPLOYING = "anyConnectOutsideIntfsDeploying";
	public static final String WEBVPN_OUTSIDE_INTF_RE_DEPLOYING = "anyConnectOutsideIntfsReDeploying";
	public static final String WEBVPN_OUTSIDE_INTF_UUID_TO_CERT_DEPLOYING = "anyConnectOutsideIntfUuidToCertDeploying";
	public static final String WEBVPN_OUTSIDE_INTF_UUID_TO_CERT_DEPLOYED = "anyConnectOutsideIntfUuidToCertDeployed";

	/* These cached data maps are filled in by inspectDeployingS2SConnectProfile(...) */
	public static final String IKEV1_OUTSIDE_INTF_DEPLOYED = "ikev1OutsideIntfsDeployed";
	/**
	 * IKEv1 maps hold only interfaces of site-to-site profiles whose ikev1 flag is true.
	 * generateCryptoIkeCommands reads them to emit the crypto ikev1 enable lines.
	 */
	public static final String IKEV1_OUTSIDE_INTF_DEPLOYING = "ikev1OutsideIntfsDeploying";
	public static final String IKEV1_OUTSIDE_INTF_RE_DEPLOYING = "ikev1OutsideIntfsReDeploying";
	/**
	 * IKEv2 counterparts of the maps above, filled only from profiles whose ikev2 flag is true.
	 */
	public static final String IKEV2_OUTSIDE_INTF_DEPLOYED = "ikev2OutsideIntfsDeployed";
	public static final String IKEV2_OUTSIDE_INTF_DEPLOYING = "ikev2OutsideIntfsDeploying";
	public static final String IKEV2_OUTSIDE_INTF_RE_DEPLOYING = "ikev2OutsideIntfsReDeploying";

	/**
	 * Hold every outside interface of every site-to-site profile regardless of IKE version;
	 * generateCryptoMapCommands binds the crypto map from these.
	 */
	public static final String S2S_OUTSIDE_INTF_DEPLOYING = "s2sOutsideIntfsDeploying";
	public static final String S2S_OUTSIDE_INTF_DEPLOYED = "s2sOutsideIntfsDeployed";
	public static final String S2S_OUTSIDE_INTF_RE_DEPLOYING = "s2sOutsideIntfsReDeploying";
	/* This cached data set is filled in by inspectDeployingS2SConnectProfile(...) */
	public static final String S2S_AFFECTED_OR_DELETED_PROFILE = "s2sAffectedOrDeletedProfiles";


	/**
	 * Shared helper that handles proposal entities directly. It is also called for each
	 * site-to-site profile, and it emits the proposal commands as the last step of
	 * postCliGenAction.
	 */
	@Autowired
	ProposalRefsCli proposalRefsCli;

	/**
	 * Builds a new mutable list on every call, so a caller that edits the returned list does not
	 * change what later calls return.
	 */
	@Override
	public List<Class<? extends ConfigEntity>> acceptsEntityTypes()
	{
		return new ArrayList<> (
				Arrays.asList(AnyConnectProfile.class, SToSConnectionProfile.class, IkevOneProposal.class,
						IkevTwoProposal.class, RaVpn.class)
		);
	}

	@Override
	public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity, ConfigEntity deployedEntity,
			ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {
		// Either deployingEntity or deployedEntity may be null; the type is taken from whichever is present.

		ConfigEntity deployingOrDeployed = deployingEntity != null?deployingEntity:deployedEntity;
		// The type check runs on whichever side is non-null, and a cast of a null deployedEntity
		// succeeds in Java, so added-only or deleted-only pairs still reach the right handler.
		if (deployingOrDeployed instanceof AnyConnectProfile) {
			// We need both deployingEntity and deployedEntity
			inspectDeployingAnyConnectProfile((AnyConnectProfile)deployingOrDeployed, (AnyConnectProfile) deployedEntity,
					deployingAction, deltaCliRuntime);
		}
		else if (deployingOrDeployed instanceof SToSConnectionProfile)
		{
			inspectDeployingS2SConnectProfile((SToSConnectionProfile)deployingOrDeployed, (SToSConnectionProfile) deployedEntity,
					deployingAction, deltaCliRuntime);
		}
		else if (deployingOrDeployed instanceof IkeProposalBase) {
			// Proposal pairs are passed through unchanged; this class records nothing for them.
			proposalRefsCli.inspectDeployingProposal((IkeProposalBase) deployingOrDeployed, (IkeProposalBase)deployedEntity,
					deployingAction, deltaCliRuntime);
		}
		else if (deployingOrDeployed instanceof RaVpn) {
			// The gateway settings handler is created fresh for each RaVpn pair rather than
			// injected.
			VpnGatewaySettingsCli vpnGatewaySettingsCli = new VpnGatewaySettingsCli();
			vpnGatewaySettingsCli.inspectDeployingAnyConnectProfile((RaVpn) deployingEntity, (RaVpn) deployedEntity, deployingAction, deltaCliRuntime);
		}
	}

	/**
	 * Records one AnyConnect profile's outside interface and server certificate. The deployed side
	 * fills the deployed maps. Unless the action is DEL, the deploying side fills the deploying
	 * maps and, when the profile counts as re-deploying, the re-deploying map as well.
	 */
	private void inspectDeployingAnyConnectProfile(
	        AnyConnectProfile deployingProfile, AnyConnectProfile deployedProfile,
	        ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {

        // All five maps are fetched up front under their cache keys, so entries added by earlier
        // profiles accumulate in the same collections that the generate methods later read.
        Map<String, InterfaceBase> outsideInterfacesDeployed =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(WEBVPN_OUTSIDE_INTF_DEPLOYED, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> outsideInterfacesDeploying =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(WEBVPN_OUTSIDE_INTF_DEPLOYING, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> outsideInterfacesReDeploying =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(WEBVPN_OUTSIDE_INTF_RE_DEPLOYING, new HashMap<String, InterfaceBase> ());
        Map<String, InternalCertificate> outsideIntfUuidToCertDeploying = (Map<String, InternalCertificate>)deltaCliRuntime.getOrPutCachedData(
                WEBVPN_OUTSIDE_INTF_UUID_TO_CERT_DEPLOYING, new HashMap<String, InternalCertificate>());
        Map<String, InternalCertificate> outsideIntfUuidToCertDeployed = (Map<String, InternalCertificate>)deltaCliRuntime.getOrPutCachedData(
                WEBVPN_OUTSIDE_INTF_UUID_TO_CERT_DEPLOYED,new HashMap<String, InternalCertificate>());

		if (deployedProfile == null ) {
			if (deployingProfile.getObjectState() == ObjectState.DEPLOYED) {
				// if deployedProfile wasn't given by the caller, and the deployingProfile indicates that the system is
				// in DEPLOYED state, then deployingProfile is indeed the deployed profile
				deployedProfile = deployingProfile;

			}
		}

		// Entries are keyed by interface UUID, so two profiles on the same interface leave one
		// entry and the later one wins. A certificate entry is stored only when the certificate
		// resolves to non-null; an interface without one gets no trust-point line later.
		if (deployedProfile != null) {
			InterfaceBase intf = deltaCliRuntime.resolveReferencedEntity(deployedProfile.getOutsideInterface(), false);
			outsideInterfacesDeployed.put(intf.getUuid(), intf);
			InternalCertificate cert = deltaCliRuntime.resolveReferencedEntity(deployedProfile.getServerCertificate(), false);
			if (cert != null) {
				outsideIntfUuidToCertDeployed.put(intf.getUuid(), cert);
			}
		}

		if (deployingProfile != null) {
			// A deleted profile contributes nothing to the deploying maps. Its interface then
			// appears only on the deployed side, and the generate step negates it.
			if (deployingAction != ActionType.DEL) {
				boolean isReDeploying = false;
				// Re-deploy detection applies only in delta mode. A profile counts as re-deploying
				// when it is DEPLOYED and its deploy entry is flagged affected, or when it is
				// DEPLOYING under an EDIT action. For example, an edited DEPLOYING profile on
				// interface A puts A into the re-deploying map, which makes its trust-point get
				// negated and re-added.
				if (deltaCliRuntime.isDeltaCli()) {
					if (deployingProfile.getObjectState() == ObjectState.DEPLOYED) {
						ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getEntryByUuid(deployingProfile.getUuid());
						if (entry != null && entry.isAffected()) {
							isReDeploying = true;
						}
					}
					else if (deployingProfile.getObjectState() == ObjectState.DEPLOYING) {
						if (deployingAction == ActionType.EDIT) {
							isReDeploying = true;
						}
					}

				}
				InterfaceBase intf = deltaCliRuntime.resolveReferencedEntity(deployingProfile.getOutsideInterface(), true);
				outsideInterfacesDeploying.put(intf.getUuid(), intf);
				if (isReDeploying) {
					outsideInterfacesReDeploying.put(intf.getUuid(), intf);
				}
				InternalCertificate cert = deltaCliRuntime.resolveReferencedEntity(deployingProfile.getServerCertificate(), true);
				if (cert != null) {
					outsideIntfUuidToCertDeploying.put(intf.getUuid(), cert);
				}
			}
		}
	}


	/**
	 * Does for site-to-site profiles what the AnyConnect path does, but over a list of outside
	 * interfaces. It further splits each interface by IKE version and records the UUIDs of
	 * profiles that are re-deploying or deleted, which later forces the crypto map to be
	 * re-applied.
	 */
	private void inspectDeployingS2SConnectProfile(
			SToSConnectionProfile deployingProfile, SToSConnectionProfile deployedProfile,
			ActionType deployingAction, DeltaCliRuntime deltaCliRuntime) {
		// For site-to-site VPN, the ordering of operations are the same as AnyConnect. first, we
		// must attach interface to the global vpn/ikevx setting, then we can attach the interface to an
		// crypto-map.

		// The ike proposals referenced by the profile are inspected here as well.
		proposalRefsCli.inspectDeployingS2SConnectProfile(deployingProfile, deployedProfile, deployingAction, deltaCliRuntime);

        Map<String, InterfaceBase> ikev1OutsideInterfacesDeployed =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV1_OUTSIDE_INTF_DEPLOYED, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> ikev1OutsideInterfacesDeploying =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV1_OUTSIDE_INTF_DEPLOYING, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> ikev1OutsideInterfacesReDeploying =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV1_OUTSIDE_INTF_RE_DEPLOYING, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> ikev2OutsideInterfacesDeployed =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV2_OUTSIDE_INTF_DEPLOYED, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> ikev2OutsideInterfacesDeploying =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV2_OUTSIDE_INTF_DEPLOYING, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> ikev2OutsideInterfacesReDeploying =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV2_OUTSIDE_INTF_RE_DEPLOYING, new HashMap<String, InterfaceBase> ());

		// These maps ignore the IKE flags, so an interface of a profile with both versions
		// disabled still receives the crypto map.
		Map<String, InterfaceBase> s2sOutsideInterfacesDeploying =
				(Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(S2S_OUTSIDE_INTF_DEPLOYING,
						new HashMap<String, InterfaceBase> ());
		Map<String, InterfaceBase> s2sOutsideInterfacesDeployed =
				(Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(S2S_OUTSIDE_INTF_DEPLOYED,
						new HashMap<String, InterfaceBase> ());
		Map<String, InterfaceBase> s2sOutsideInterfacesReDeploying =
				(Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(S2S_OUTSIDE_INTF_RE_DEPLOYING,
						new HashMap<String, InterfaceBase> ());

		// A set of profile UUIDs rather than interfaces; generateCryptoMapCommands only checks
		// whether it is non-empty.
		Set<String> s2sAffectedOrDeletedProfiles =
				(Set<String>)deltaCliRuntime.getOrPutCachedData(S2S_AFFECTED_OR_DELETED_PROFILE, new HashSet<String>());

		if (deployedProfile == null ) {
			if (deployingProfile.getObjectState() == ObjectState.DEPLOYED) {
				// if deployedProfile wasn't given by the caller, and the profile indicates that the system is
				// in DEPLOYED state, then profile is indeed the deployed profile
				deployedProfile = deployingProfile;

			}
		}

		// A null interface list records nothing. For example, a deployed profile with interfaces A
		// and B, ikev1 true and ikev2 false puts A and B into the s2s and ikev1 deployed maps and
		// neither into the ikev2 map.
		if (deployedProfile != null && deployedProfile.getOutsideInterfaces() != null) {
			for (InterfaceBase intf: deployedProfile.getOutsideInterfaces()) {
				intf = deltaCliRuntime.resolveReferencedEntity(intf, false);
				s2sOutsideInterfacesDeployed.put(intf.getUuid(), intf);
				if (GenericDeployingObjectCli.isTrue(deployedProfile.getIkev1Enabled())) {
					ikev1OutsideInterfacesDeployed.put(intf.getUuid(), intf);
				}

				if (GenericDeployingObjectCli.isTrue(deployedProfile.getIkev2Enabled())) {
					ikev2OutsideInterfacesDeployed.put(intf.getUuid(), intf);
				}
			}
		}

		if (deployingProfile != null) {
			// A DEL action or a missing interface list leaves the deploying maps untouched for
			// this profile, so all of its interfaces are treated as removed.
			if (deployingAction != ActionType.DEL && deployingProfile.getOutsideInterfaces() != null) {
				boolean isReDeploying = false;

				if (deltaCliRuntime.isDeltaCli()) {
					if (deployingProfile.getObjectState() == ObjectState.DEPLOYED) {
						ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getEntryByUuid(deployingProfile.getUuid());
						if (entry != null && entry.isAffected()) {
							isReDeploying = true;
						}
					}
					else if (deployingProfile.getObjectState() == ObjectState.DEPLOYING) {
						if (deployingAction == ActionType.EDIT) {
							isReDeploying = true;
						}
					}

					// The profile UUID is recorded only for a delta-mode re-deploy; in full mode
					// the set stays empty from this branch.
					if (isReDeploying) {
						s2sAffectedOrDeletedProfiles.add(deployingProfile.getUuid());
					}
				}

				// One isReDeploying value applies to every interface of the profile, so an
				// affected profile marks all its interfaces for remove-and-re-add in each map that
				// holds them.
				for (InterfaceBase intf: deployingProfile.getOutsideInterfaces()) {
					intf = deltaCliRuntime.resolveReferencedEntity(intf, true);
					s2sOutsideInterfacesDeploying.put(intf.getUuid(), intf);
					if (isReDeploying) {
						s2sOutsideInterfacesReDeploying.put(intf.getUuid(), intf);
					}
					if (GenericDeployingObjectCli.isTrue(deployingProfile.getIkev1Enabled())) {
						ikev1OutsideInterfacesDeploying.put(intf.getUuid(), intf);
						if (isReDeploying) {
							ikev1OutsideInterfacesReDeploying.put(intf.getUuid(), intf);
						}
					}

					if (GenericDeployingObjectCli.isTrue(deployingProfile.getIkev2Enabled())) {
						ikev2OutsideInterfacesDeploying.put(intf.getUuid(), intf);
						if (isReDeploying) {
							ikev2OutsideInterfacesReDeploying.put(intf.getUuid(), intf);
						}
					}


				}
			}
		}

		// Handled apart from the branch above, because a DEL action skips it; a delta-mode
		// deletion still flags the set even though it adds no deploying interfaces.
		if (deployingProfile != null) {
			if (deployingAction == ActionType.DEL && deltaCliRuntime.isDeltaCli()) {
				s2sAffectedOrDeletedProfiles.add(deployingProfile.getUuid());
			}
		}
	}

	/**
	 * Lines are appended in this fixed order: webvpn blocks, trust-points, IKE enablement,
	 * crypto-map bindings, then proposals. Because it only reads cached data, it produces nothing
	 * useful unless every inspection call has already run.
	 */
	@Override
	public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {
		generateWebvpnCommands(deltaCliRuntime);
		generateInterfaceTrustpointCommands(deltaCliRuntime);
		generateCryptoIkeCommands(deltaCliRuntime);
		generateCryptoMapCommands(deltaCliRuntime);
		proposalRefsCli.generateIkeProposalCommands(deltaCliRuntime);
	}

	/**
	 * Diffs deployed and deploying webvpn interfaces. An interface on both sides is removed and
	 * re-added when its own deploy entry is affected or its name changed. All removals go into one
	 * webvpn block of no enable lines, and all additions into a second block of enable lines.
	 */
	private void generateWebvpnCommands(DeltaCliRuntime deltaCliRuntime) {
		Map<String, InterfaceBase> deployedMap =
				(Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(WEBVPN_OUTSIDE_INTF_DEPLOYED, new HashMap<String, InterfaceBase> (0));
		// For non-delta-cli, none of the webvpn commands are being reused. So we don't pay attention to
		// the deployedMap
		if (!deltaCliRuntime.isDeltaCli()) {
			deployedMap = new HashMap<> (0);
		}
		Map<String, InterfaceBase> deployingMap =
				(Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(WEBVPN_OUTSIDE_INTF_DEPLOYING, new HashMap<String, InterfaceBase> (0));
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();

		// Example: deployed {A named outside} and deploying {A named outside2, B named dmz}. The
		// name change puts outside into the remove list and outside2 into the add list, and B adds
		// dmz. The output is webvpn, no enable outside, exit, then webvpn, enable outside2 and
		// enable dmz in map iteration order, then exit.
		List<InterfaceBase> removeIntf = new ArrayList<InterfaceBase>(deployedMap.size());
		List<InterfaceBase> addIntf = new ArrayList<InterfaceBase>(deployingMap.size());

		for (String uuid : deployedMap.keySet()) {
			if (!deployingMap.containsKey(uuid)) {
				removeIntf.add(deployedMap.get(uuid));
			}
			else {
				// If the interface is being redeployed, we remove it and add it back.
				// If the names of the interfaces are different, we have to remove and re-add the interface.
				InterfaceBase intfDeployed = deployedMap.get(uuid);
				InterfaceBase intfDeploying = deployingMap.get(uuid);
				// The lookup uses the interface's own UUID, not a profile's, so this catches
				// interfaces changed by some other edit.
				ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().
						getEntryByUuid(intfDeployed.getUuid());
				if (entry != null && entry.isAffected()) {
					removeIntf.add(intfDeployed);
					addIntf.add(intfDeploying);
				}
				else if (!GenericDeployingObjectCli.equalStrings(intfDeployed.getName(), intfDeploying.getName(), false)) {
					// The names are different, we have to remove and add back the interface names
					removeIntf.add(intfDeployed);
					addIntf.add(intfDeploying);
				}
			}
		}

		for (String uuid : deployingMap.keySet()) {
			if (!deployedMap.containsKey(uuid)) {
				addIntf.add(deployingMap.get(uuid));
			}
		}

		// Each block is emitted only when non-empty. Nested lines use indent level 1 and are
		// closed by exit, and the opening line carries a command type that sets the removal block
		// apart from the addition block.
		if (removeIntf.size() > 0) {
			cliLines.add(new CliLine(0, "webvpn", CliLine.CommandType.NO_WEBVPN));
			for (InterfaceBase intf: removeIntf) {
				cliLines.add(new CliLine(1, "no enable " + intf.getName()));
			}

			cliLines.add(new CliLine(1, "exit"));
		}

		if (addIntf.size() > 0) {
			cliLines.add(new CliLine(0, "webvpn", CliLine.CommandType.WEBVPN));
			for (InterfaceBase intf: addIntf) {
				cliLines.add(new CliLine(1, "enable " + intf.getName()));
			}

			cliLines.add(new CliLine(1, "exit"));
		}
	}

	/**
	 * Emits no ssl trust-point for each deployed interface whose certificate must go, then ssl
	 * trust-point for each deploying one that must be set. A certificate must go or be set when
	 * its interface is re-deploying, when the other side has no certificate for that interface, or
	 * when the certificate UUIDs differ. Example: deployed A with cert1 and deploying A with cert2
	 * gives a negation naming cert1 and then an addition naming cert2.
	 */
	private void generateInterfaceTrustpointCommands(DeltaCliRuntime deltaCliRuntime)
	{
        Map<String, InterfaceBase> outsideInterfacesDeployed =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(WEBVPN_OUTSIDE_INTF_DEPLOYED, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> outsideInterfacesDeploying =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(WEBVPN_OUTSIDE_INTF_DEPLOYING, new HashMap<String, InterfaceBase> ());
        Map<String, InterfaceBase> outsideInterfacesReDeploying =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(WEBVPN_OUTSIDE_INTF_RE_DEPLOYING, new HashMap<String, InterfaceBase> ());

        Map<String, InternalCertificate> outsideIntfUuidToCertDeploying = (Map<String, InternalCertificate>)deltaCliRuntime.getOrPutCachedData(
                WEBVPN_OUTSIDE_INTF_UUID_TO_CERT_DEPLOYING, new HashMap<String, InternalCertificate>());
        Map<String, InternalCertificate> outsideIntfUuidToCertDeployed = (Map<String, InternalCertificate>)deltaCliRuntime.getOrPutCachedData(
                WEBVPN_OUTSIDE_INTF_UUID_TO_CERT_DEPLOYED,new HashMap<String, InternalCertificate>());

        // With the deployed certificate map empty, the negation loop does nothing and every
        // deploying certificate falls into the shouldAdd branch.
        if (!deltaCliRuntime.isDeltaCli()) {
        	// In full-cli mode the deployed interface/cert maps are ignored
            outsideInterfacesDeployed =  new HashMap<>();
            outsideIntfUuidToCertDeployed = new HashMap<String, InternalCertificate>(0);
            // There is no re-deploying interface
            outsideInterfacesReDeploying = new HashMap<String, InterfaceBase> (0);
        }
        // First we take care of "no ssl trust-point" statement

        for (String uuid: outsideIntfUuidToCertDeployed.keySet()) {
        	InternalCertificate deployedCert = outsideIntfUuidToCertDeployed.get(uuid);

        	boolean shouldNegate = false;

        	if (outsideInterfacesReDeploying.containsKey(uuid)) {
        		// For redeploying interface, we always negate them.
        		shouldNegate = true;
			}
        	else if (!outsideIntfUuidToCertDeploying.containsKey(uuid)) {
        		// Not present in deploying set, we negate
        		shouldNegate = true;
        	}
        	else {
        		InternalCertificate deployingCert = outsideIntfUuidToCertDeploying.get(uuid);
        		// If the deployed and deploying certs are different, then we have to negate
        		shouldNegate = !deployedCert.getUuid().equals(deployingCert.getUuid());
        	}

        	if (shouldNegate)
			{
				// The negation uses the deployed certificate name and deployed interface name, so
				// it matches what is on the device even if either was renamed in the deploying
				// config.
				InterfaceBase intf = outsideInterfacesDeployed.get(uuid);
				String line = "no ssl trust-point " + deployedCert.getName() + " " + intf.getName();
				deltaCliRuntime.getCliLines().add(new CliLine(0, line,
						CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
			}
		}

		// Certificates are compared by UUID only, so renaming the same certificate without
		// re-deploying its interface produces no line.
		for (String uuid: outsideIntfUuidToCertDeploying.keySet())
		{
			InternalCertificate deployingCert = outsideIntfUuidToCertDeploying.get(uuid);
			boolean shouldAdd = false;
			if (outsideInterfacesReDeploying.containsKey(uuid)) {
				shouldAdd = true;
			}
			else if (!outsideIntfUuidToCertDeployed.containsKey(uuid)) {
				shouldAdd = true;
			}
			else {
				InternalCertificate deployedCert = outsideIntfUuidToCertDeployed.get(uuid);
				shouldAdd = !deployingCert.getUuid().equals(deployedCert.getUuid());
			}

			if (shouldAdd) {
				// The addition uses deploying names, the mirror of the negation loop above.
				InterfaceBase intf = outsideInterfacesDeploying.get(uuid);
				String line = "ssl trust-point " + deployingCert.getName() + " " + intf.getName();
				deltaCliRuntime.getCliLines().add(new CliLine(0, line,
						CliLine.CommandType.VPN_TUNNEL_GROUP));
			}
		}
	}


	/**
	 * Runs the same diff once per IKE version, each with its own maps. Only the deployed maps are
	 * emptied in full mode; the re-deploying maps are then never consulted, because every
	 * deploying UUID takes the not-deployed branch.
	 */
	private void generateCryptoIkeCommands(DeltaCliRuntime deltaCliRuntime)
	{
        Map<String, InterfaceBase> ikev1DeployedMap =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV1_OUTSIDE_INTF_DEPLOYED, new HashMap<String, InterfaceBase> (0));
        if (!deltaCliRuntime.isDeltaCli()) {
            ikev1DeployedMap = new HashMap<> (0);
        }
        Map<String, InterfaceBase> ikev1DeployingMap =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV1_OUTSIDE_INTF_DEPLOYING, new HashMap<String, InterfaceBase> (0));
        Map<String, InterfaceBase> ikev1ReDeployingMap =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV1_OUTSIDE_INTF_RE_DEPLOYING, new HashMap<String, InterfaceBase> (0));
        generateCryptoIkeOneVersion(ikev1DeployedMap, ikev1DeployingMap, "ikev1", deltaCliRuntime, ikev1ReDeployingMap);

        Map<String, InterfaceBase> ikev2DeployedMap =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV2_OUTSIDE_INTF_DEPLOYED, new HashMap<String, InterfaceBase> (0));
        if (!deltaCliRuntime.isDeltaCli()) {
            ikev2DeployedMap = new HashMap<> (0);
        }
        Map<String, InterfaceBase> ikev2DeployingMap =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV2_OUTSIDE_INTF_DEPLOYING, new HashMap<String, InterfaceBase> (0));
        Map<String, InterfaceBase> ikev2ReDeployingMap =
                (Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(IKEV2_OUTSIDE_INTF_RE_DEPLOYING, new HashMap<String, InterfaceBase> (0));
        generateCryptoIkeOneVersion(ikev2DeployedMap, ikev2DeployingMap, "ikev2", deltaCliRuntime, ikev2ReDeployingMap);

	}

	/**
	 * Negates an interface when it is absent from the deploying map, is in the re-deploying map,
	 * or has an affected deploy entry of its own; the add pass uses the mirror rules. Every
	 * negation is appended before any enable, so a re-deployed interface named outside with token
	 * ikev1 produces no crypto ikev1 enable outside and then crypto ikev1 enable outside.
	 */
	private void generateCryptoIkeOneVersion(Map<String, InterfaceBase> deployedMap, Map<String, InterfaceBase> deployingMap,
                                             String ikevxToken, DeltaCliRuntime deltaCliRuntime,
                                             Map<String, InterfaceBase> reDeployingMap)
	{
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();

		List<InterfaceBase> removeIntf = new ArrayList<InterfaceBase>(deployedMap.size());

		for (String uuid : deployedMap.keySet()) {
			// Note that we check deployingMap map first to decide if we should negate command.
			// For a interface that is no longer in the deploying map, we negate the interface
			// regardless of the interface name.
			if (!deployingMap.containsKey(uuid)) {
				// Removal lines take the name from the deployed map, so they name the interface as
				// currently configured on the device.
				removeIntf.add(deployedMap.get(uuid));
			}
            else {
                // If an interface is redeploying, we negate it.
                if (reDeployingMap.containsKey(uuid)) {
                    removeIntf.add(deployedMap.get(uuid));
                }
                else {
                    InterfaceBase intf = deployedMap.get(uuid);
                    // If the interface's own deploy entry is affected, the interface is also being re-deployed
                    ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().
                            getEntryByUuid(intf.getUuid());
                    if (entry != null && entry.isAffected()) {
                        removeIntf.add(intf);
                    }
                }
            }
		}

		for (InterfaceBase intf : removeIntf) {
			cliLines.add(new CliLine(0, "no crypto " + ikevxToken + " enable " + intf.getName(),
					CliLine.CommandType.NO_VPN_GLOBAL));

		}

		// Neither list is sorted, so the order of lines follows HashMap iteration over interface
		// UUIDs.
		List<InterfaceBase> addIntf = new ArrayList<InterfaceBase>(deployingMap.size());
		for (String uuid : deployingMap.keySet()) {
			// For an interface that is not in the deployed map, we add it
			if (!deployedMap.containsKey(uuid)) {
				addIntf.add(deployingMap.get(uuid));
			}
			// For an interface that is being re-deployed, we add it back again. Note that the negation commands
			// have been generated already.
            else {
                // If the interface is redeploying, we add it back again
				if (reDeployingMap.containsKey(uuid)) {
					addIntf.add(deployingMap.get(uuid));
				}
                else {
                    // The deploying map is used for the interface. The UUIDs match on both
                    // sides, so the line carries the deploying name.
                    InterfaceBase intf = deployingMap.get(uuid);
                    // If the interface's own deploy entry is affected, the interface is also being re-deployed
                    ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().
                            getEntryByUuid(intf.getUuid());
                    if (entry != null && entry.isAffected()) {
                        addIntf.add(intf);
                    }
                }
			}
		}

		for (InterfaceBase intf : addIntf) {
			cliLines.add(new CliLine(0, "crypto " + ikevxToken + " enable " + intf.getName(),
					CliLine.CommandType.VPN_GLOBAL));
		}
	}

	/**
	 * Binds the fixed crypto map s2sCryptoMap to interfaces. Removal follows the same three rules
	 * as the IKE path and uses deployed names. Additions are emitted in sorted name order, so
	 * output is stable across runs.
	 */
	private void generateCryptoMapCommands(DeltaCliRuntime deltaCliRuntime)
	{
		Map<String, InterfaceBase> deployedMap =
				(Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(S2S_OUTSIDE_INTF_DEPLOYED,
						new HashMap<String, InterfaceBase> (0));
        if (!deltaCliRuntime.isDeltaCli()) {
            deployedMap = new HashMap<> (0);
        }
		Map<String, InterfaceBase> deployingMap =
				(Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(S2S_OUTSIDE_INTF_DEPLOYING,
						new HashMap<String, InterfaceBase> (0));
		Map<String, InterfaceBase> reDeployingMap =
				(Map<String, InterfaceBase>)deltaCliRuntime.getOrPutCachedData(S2S_OUTSIDE_INTF_RE_DEPLOYING,
						new HashMap<String, InterfaceBase> (0));
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		String cryptoMapPrefix = "crypto map s2sCryptoMap interface ";
		String noCryptoMapPrefix = "no " + cryptoMapPrefix;
		// First, remove the interfaces that are not in deployment map

		List<InterfaceBase> removeIntf = new ArrayList<InterfaceBase> (deployedMap.size());

		// Negation decisions use the true deployed map; the reset further down happens only after
		// all removal lines are built.
		for (String uuid: deployedMap.keySet()) {
			if (!deployingMap.containsKey(uuid)) {
				removeIntf.add(deployedMap.get(uuid));
			}
			else {
				// If the interface is being redeployed, then we remove and add the same interface
				if (reDeployingMap.containsKey(uuid)) {
					removeIntf.add(deployedMap.get(uuid));
				}
                else {
                    InterfaceBase intf = deployedMap.get(uuid);
                    // If the interface's own deploy entry is affected, the interface is also being re-deployed
                    ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().
                            getEntryByUuid(intf.getUuid());
                    if (entry != null && entry.isAffected()) {
                        removeIntf.add(intf);
                    }
                }
			}
		}

		for (InterfaceBase intf: removeIntf) {
			cliLines.add(new CliLine(0, noCryptoMapPrefix + intf.getName(),
					CliLine.CommandType.NO_VPN_GLOBAL));
		}

		// If any profile has been affected or deleted, every deploying interface is treated as new,
		// so the crypto map is applied again on all of them.
		Set<String> s2sAffectedOrDeletedProfiles =
				(Set<String>)deltaCliRuntime.getOrPutCachedData(S2S_AFFECTED_OR_DELETED_PROFILE,
						new HashSet<String>());
		// Example: profiles P1 on A and P2 on B, with P2 deleted. The set holds P2, so B is
		// negated above, and clearing the deployed map here also re-issues crypto map s2sCryptoMap
		// interface for A even though A did not change.
		if (s2sAffectedOrDeletedProfiles.size() > 0) {
			deployedMap = new HashMap<> (0);
		}

		// Then we add the interfaces that are in deployment map but not in deployed map
		List<String> addIntfNames = new ArrayList<String>(deployingMap.size());

		// Values are matched by intf.getUuid(), which equals their map key because every put above
		// used the interface UUID as the key.
		for (InterfaceBase intf: deployingMap.values()) {
			if (!deployedMap.containsKey(intf.getUuid())) {
				addIntfNames.add(intf.getName());
			}
			else {
				if (reDeployingMap.containsKey(intf.getUuid())) {
					addIntfNames.add(intf.getName());
				}
                else {
                    // If the interface's own deploy entry is affected, the interface is also being re-deployed
                    ConfigEntityDeployEntry entry = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().
                            getEntryByUuid(intf.getUuid());
                    if (entry != null && entry.isAffected()) {
                        addIntfNames.add(intf.getName());
                    }
                }
			}
		}

		// Sort the names for a deterministic ordering
		Collections.sort(addIntfNames);

		for (String intfName: addIntfNames) {
			cliLines.add(new CliLine(0, cryptoMapPrefix + intfName, CliLine.CommandType.VPN_GLOBAL));
		}

	}
}
