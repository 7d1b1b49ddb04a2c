/*
 * Turns a site-to-site VPN connection profile into device CLI lines and appends them to the
 * DeltaCliRuntime line list. The lines cover the group policy, tunnel group, pre-shared keys or
 * certificates, crypto map entries, an inline ACL and optional NAT exempt rules.
 * generateDeltaCliLines chooses create, delete, or delete-then-create for an edit, then records
 * the profile UUID and action in a map cached on the runtime. Creation and removal both rebuild
 * per-profile IPv4 and IPv6 network-group names from the local and remote networks. A family with
 * no networks gets a null name, which later renders as "any". The static reGenerateNatExemptRules
 * reuses the same helpers to negate and re-add only the NAT exempt rules of a profile that is
 * already deployed.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.backend.models.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S2S connection profile (crypto-map) Delta CLI generation. This includes IKEv1 as well as
 * IKEv2. Both IKEv1 and IKEv2 elements could be deployed on same SToSConnectionProfile.
 */
public class SToSConnectionProfileCli extends GenericDeployingObjectCli<SToSConnectionProfile> {

    /**
     * Sequence number, with its leading space, appended to the static crypto map name when
     * clearing the entry that binds the dynamic map; it equals the number written literally into
     * that binding line in createNewProfile.
     */
    private static final String SEQUENCE_NUMBER_SUFFIX = " 30000";

    private static Logger logger = LoggerFactory.getLogger(SToSConnectionProfileCli.class);

    /**
     * Map names shared by every profile. All static profiles add entries to one crypto map and all
     * dynamic-peer profiles add entries to one dynamic map, each entry distinguished by the
     * profile's sequence number; dynamic peers use the default tunnel group.
     */
    public static final String CRYPTO_MAP_NAME = "s2sCryptoMap";
    public static final String DYNAMIC_CRYPTO_MAP_NAME = "s2sDynamicCryptoMap";
    public static final String DEFAULT_TUNNEL_GROUP = "DefaultL2LGroup";

    /**
     * Each object-group and ACL name below joins a fixed tag with the profile UUID. Each profile
     * therefore owns its own groups and ACL, and the same profile always yields the same names, so
     * removal and regeneration can rebuild them from the deployed object alone.
     */
    public static String getAclSrcNetworkGroupNameIpv4(SToSConnectionProfile profile){
        return "|s2sAclSrcNwgV4|"+profile.getUuid();
    }

    public static String getAclSrcNetworkGroupNameIpv6(SToSConnectionProfile profile){
        return "|s2sAclSrcNwgV6|"+profile.getUuid();
    }

    public static String getAclDestNetworkGroupNameIpv4(SToSConnectionProfile profile){
        return "|s2sAclDestNwgV4|"+profile.getUuid();
    }

    public static String getAclDestNetworkGroupNameIpv6(SToSConnectionProfile profile){
        return "|s2sAclDestNwgV6|"+profile.getUuid();
    }

    public static String getAclName(SToSConnectionProfile profile){
        return "|s2sAcl|"+profile.getUuid();
    }

    /**
     * Group policies are keyed by peer rather than by profile. Every dynamic-peer profile shares
     * "|s2sGP|dynamic", and a static profile with remote peer address P gets "|s2sGP|P", the same
     * name as any other profile with that peer.
     */
    public static String getGroupPolicyName(SToSConnectionProfile profile){
        if (profile.getIsRemotePeerIpDynamic()) {
            return "|s2sGP|dynamic";
        } else {
            return "|s2sGP|"+profile.getRemotePeerIpAddress();
        }
    }

    /**
     * Re-generate the NAT exempt rules on the deployed SToSConnectionProfile.
     *
     * @param deltaCliRuntime
     * @param deployedProfile passing in the deployed object in order to retain any stale objects from it
     *
     */
    public static void reGenerateNatExemptRules(SToSConnectionProfile deployedProfile,
                                                DeltaCliRuntime deltaCliRuntime) {

        // Only a profile in DEPLOYED state is accepted, because the negation lines must describe
        // rules already on the device; any other state is logged and rejected with
        // IllegalStateException.
        if(deployedProfile.getObjectState()!=ObjectState.DEPLOYED) {
            logger.error("Cannot re-generate NAT exempt rules on SToSConnectionProfile {} with objectState {}",
                deployedProfile.getName(), deployedProfile.getObjectState());
            throw new IllegalStateException("Cannot re-generate NAT exempt rules on SToSConnectionProfile "
                +deployedProfile.getName()+" with objectState "+deployedProfile.getObjectState());
        }

        // Without a NAT exempt interface there is nothing to negate or add, so the whole
        // regeneration is skipped.
        if(deployedProfile.getInterfaceForNatExempt() == null){
            // NAT exempt rules are disabled on this S2S profile
            logger.info("NAT exempt is disabled on S2S profile {}", deployedProfile.getName());
            return;
        }

        // ########################## regenerate deployed configs to negate NAT exempt rules ##########################

        // regenerate source networks, non-modified
        String[] srcNwgNames = new String[]{getAclSrcNetworkGroupNameIpv4(deployedProfile),
            getAclSrcNetworkGroupNameIpv6(deployedProfile) };
        // Passing null for the line list emits no object-group lines; the call only nulls a slot
        // of srcNwgNames when that family has no networks, resolving references with
        // isForDeploying false.
        generateInlineNetworkGroups(deployedProfile.getLocalNetworks(), false, deltaCliRuntime,
            srcNwgNames, null);

        // regenerate destination networks, non-modified
        String[] destNwgNames = new String[]{getAclDestNetworkGroupNameIpv4(deployedProfile),
            getAclDestNetworkGroupNameIpv6(deployedProfile) };
        generateInlineNetworkGroups(deployedProfile.getRemoteNetworks(), false, deltaCliRuntime,
            destNwgNames, null);

        // first, negate existing NAT exempt rules
        List<String[]> srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames, deployedProfile);
        // Negation uses the combos built from the deployed-side resolution, so each "no nat" line
        // repeats the shape of a rule that was added earlier.
        negateDeployedNatExemptRules(deltaCliRuntime, srcDestNwgCombos, deployedProfile);

        // ########################## regenerate modified configs to create NAT exempt rules ##########################
        // regenerate the modified source networks
        srcNwgNames = new String[]{getAclSrcNetworkGroupNameIpv4(deployedProfile),
            getAclSrcNetworkGroupNameIpv6(deployedProfile) };
        // Same name-only pass with isForDeploying true, so the nulled slots now reflect the
        // networks being deployed; the group names themselves do not change, since they depend
        // only on the UUID.
        generateInlineNetworkGroups(deployedProfile.getLocalNetworks(), true, deltaCliRuntime,
            srcNwgNames, null);

        // regenerate the modified destination networks
        destNwgNames = new String[]{getAclDestNetworkGroupNameIpv4(deployedProfile),
            getAclDestNetworkGroupNameIpv6(deployedProfile) };
        generateInlineNetworkGroups(deployedProfile.getRemoteNetworks(), true, deltaCliRuntime,
            destNwgNames, null);

        // create new NAT exempt rules
        srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames, deployedProfile);
        // The new rules are appended after the negations, so in the line list the old rules are
        // removed before their replacements are added.
        addNatExemptRules(deltaCliRuntime, srcDestNwgCombos, deployedProfile);

    }

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // CREATE builds everything and DEL tears down the deployed profile. EDIT does both in that
        // order, so the old crypto map entry, tunnel group, group policy and ACL are cleared
        // before the same names are written again from the deploying object.
        if(deployingAction==ActionType.CREATE){
            createNewProfile(deltaCliRuntime, false);
        } else if(deployingAction==ActionType.DEL){
            removeDeployedProfile(deltaCliRuntime);
        } else if(deployingAction==ActionType.EDIT){
            removeDeployedProfile(deltaCliRuntime);
            createNewProfile(deltaCliRuntime, true);
        } else {
            throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
        }

        // register that the profile has been handled in CLI generation
        Map<String, ActionType> cliDoneUuidMap = (Map) deltaCliRuntime.getOrPutCachedData("s2sProfileCliDoneUuidToActionMap",
                new HashMap<>(0));
        cliDoneUuidMap.put(this.deployingObject.getUuid(), deployingAction);
    }

    private void createNewProfile(DeltaCliRuntime deltaCliRuntime, boolean isForDeltaCli) {
        // The object groups, ACEs and NAT exempt lines are emitted first, because the crypto map
        // "match address" line below refers to the returned ACL name.
        String inlineAclName = generateInlineAclAndNatExemptLines(deltaCliRuntime);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        Map<String, String> realToMaskedLineMap = deltaCliRuntime.getRealLineToMaskedLineMap();
        String groupPolicyName = SToSConnectionProfileCli.getGroupPolicyName(this.deployingObject);
        cliLines.add(new CliLine(0, "group-policy "+groupPolicyName+" internal", CliLine.CommandType.VPN_TUNNEL_GROUP));
        // Attributes are added only when at least one IKE version is enabled; for example, with
        // both enabled the protocol line reads "vpn-tunnel-protocol ikev1 ikev2".
        if(isTrue(this.deployingObject.getIkev1Enabled())||isTrue(this.deployingObject.getIkev2Enabled())){
            cliLines.add(new CliLine(0, "group-policy "+groupPolicyName+" attributes", CliLine.CommandType.VPN_TUNNEL_GROUP));
            StringBuilder sb = new StringBuilder("vpn-tunnel-protocol");
            if(isTrue(this.deployingObject.getIkev1Enabled())){
                sb.append(" ikev1");
            }
            if(isTrue(this.deployingObject.getIkev2Enabled())){
                sb.append(" ikev2");
            }
            cliLines.add(new CliLine(1, sb.toString()));
        }
        // Dynamic-peer profiles reuse the default tunnel group and emit no "type ipsec-l2l" line;
        // static profiles get a tunnel group named by the peer IP address.
        String tunnelGroupName = DEFAULT_TUNNEL_GROUP;
        if(!this.deployingObject.getIsRemotePeerIpDynamic()){
            tunnelGroupName = this.deployingObject.getRemotePeerIpAddress();
            cliLines.add(new CliLine(0, "tunnel-group "+tunnelGroupName+" type ipsec-l2l",
                    CliLine.CommandType.VPN_TUNNEL_GROUP));
        }
        // The general attributes link the tunnel group to the group policy emitted above, so both
        // lines must use the same groupPolicyName.
        cliLines.add(new CliLine(0, "tunnel-group "+tunnelGroupName+" general-attributes", CliLine.CommandType.VPN_TUNNEL_GROUP));
        cliLines.add(new CliLine(1, "default-group-policy "+groupPolicyName));
        cliLines.add(new CliLine(0, "tunnel-group "+tunnelGroupName+" ipsec-attributes", CliLine.CommandType.VPN_TUNNEL_GROUP));

        if(this.deployingObject.getIkev1Enabled()){
            if(this.deployingObject.getIkev1AuthMethod()
                    ==SToSConnectionProfile.AuthMethod.CERTIFICATE){
                String cliString = "ikev1 trust-point "
                        + this.deployingObject.getIkev1IDCertificate().getName();
                cliLines.add(new CliLine(1, cliString));
            }
            else {
                // The stored key is decrypted into a plain-text CLI line, and the runtime's map
                // pairs that exact line with a copy whose key is replaced by asterisks.
                String keyLine = "ikev1 pre-shared-key 0 "
                        +EncryptionUtil.decrypt(
                        this.deployingObject.getIkev1PreSharedKey());
                String maskedKeyLine = "ikev1 pre-shared-key 0 *********";
                realToMaskedLineMap.put(keyLine, maskedKeyLine);
                cliLines.add(new CliLine(1, keyLine));
            }
        }

        if(this.deployingObject.getIkev2Enabled()){
            if(this.deployingObject.getIkev2AuthMethod()
                    == SToSConnectionProfile.AuthMethod.CERTIFICATE){
                // Certificate authentication names the local identity certificate and also sets
                // certificate as the remote authentication method.
                String cli = "ikev2 local-authentication certificate "
                        + this.deployingObject.getIkev2IDCertificate().getName();
                cliLines.add(new CliLine(1, cli));
                cli = "ikev2 remote-authentication certificate";
                cliLines.add(new CliLine(1, cli));
            }
            else {
                // Pre-shared key mode writes two lines, one for the key this side presents and one
                // for the key expected from the peer, and pairs each with a masked copy.
                String keyLine = "ikev2 local-authentication pre-shared-key 0 "
                        + EncryptionUtil.decrypt(this.deployingObject.getIkev2LocalPreSharedKey());
                String maskedKeyLine = "ikev2 local-authentication pre-shared-key 0 *********";
                realToMaskedLineMap.put(keyLine, maskedKeyLine);
                cliLines.add(new CliLine(1, keyLine));
                keyLine = "ikev2 remote-authentication pre-shared-key 0 "
                        +EncryptionUtil.decrypt(this.deployingObject.getIkev2RemotePeerPreSharedKey());
                maskedKeyLine = "ikev2 remote-authentication pre-shared-key 0 *********";
                realToMaskedLineMap.put(keyLine, maskedKeyLine);
                cliLines.add(new CliLine(1, keyLine));
            }
        }

        // Dynamic peers have no tunnel group named after them, so the tunnel-group map's default
        // group is set to DefaultL2LGroup.
        if(this.deployingObject.getIsRemotePeerIpDynamic()){
            // dynamic crypto map case
            cliLines.add(new CliLine(0,"tunnel-group-map default-group "+DEFAULT_TUNNEL_GROUP,
                    CliLine.CommandType.VPN_TUNNEL_GROUP));
        }

        // Each profile's entries carry its own sequence number. For example, sequence 5 on a
        // static profile gives "crypto map s2sCryptoMap 5 match address |s2sAcl|<uuid>", while
        // dynamic profiles use the dynamic-map prefix instead.
        String cryptoMapPrefix = "crypto map "+CRYPTO_MAP_NAME+" "
                +this.deployingObject.getSequenceNumber()+" ";

        String dynamicCryptoMapPrefix = "crypto dynamic-map "+DYNAMIC_CRYPTO_MAP_NAME+" "
                +this.deployingObject.getSequenceNumber()+" ";

        if(this.deployingObject.getIsRemotePeerIpDynamic()){
            cryptoMapPrefix = dynamicCryptoMapPrefix;
        }

        cliLines.add(new CliLine(0, cryptoMapPrefix+"match address "+inlineAclName, CliLine.CommandType.VPN_TUNNEL_GROUP));
        // A peer address, and for IKEv1 certificate authentication a trustpoint, are set only on
        // static entries; dynamic entries carry no peer.
        if(!this.deployingObject.getIsRemotePeerIpDynamic()){
            cliLines.add(new CliLine(0, cryptoMapPrefix+"set peer "
                    + this.deployingObject.getRemotePeerIpAddress(), CliLine.CommandType.VPN_TUNNEL_GROUP));
            if (this.deployingObject.getIkev1Enabled() && this.deployingObject.getIkev1AuthMethod() == SToSConnectionProfile.AuthMethod.CERTIFICATE) {
                cliLines.add(new CliLine(0, cryptoMapPrefix+"set trustpoint "
                    +this.deployingObject.getIkev1IDCertificate().getName(),
                    CliLine.CommandType.VPN_TUNNEL_GROUP));
            }
        }

        if(this.deployingObject.getIkev1Enabled()
                &&this.deployingObject.getIkev1Proposals()!=null){
            // Each proposal reference is resolved through the runtime with isForDeploying true
            // before its name is used, giving one transform-set or ipsec-proposal line per
            // proposal.
            for(IkevOneProposal proposal: this.deployingObject.getIkev1Proposals()){
                proposal = deltaCliRuntime.resolveReferencedEntity(proposal, true);
                cliLines.add(new CliLine(0, cryptoMapPrefix+"set ikev1 transform-set "+proposal.getName(),
                        CliLine.CommandType.VPN_TUNNEL_GROUP));
            }
        }

        if(this.deployingObject.getIkev2Enabled()
                &&this.deployingObject.getIkev2Proposals()!=null){
            for(IkevTwoProposal proposal: this.deployingObject.getIkev2Proposals()){
                proposal = deltaCliRuntime.resolveReferencedEntity(proposal, true);
                cliLines.add(new CliLine(0, cryptoMapPrefix+"set ikev2 ipsec-proposal "+proposal.getName(),
                        CliLine.CommandType.VPN_TUNNEL_GROUP));
            }
        }

        // PFS is set only when a Diffie-Hellman group is present, and the line uses that group's
        // CLI token.
        if(this.deployingObject.getDiffieHellmanGroup()!=null){
            cliLines.add(new CliLine(0, cryptoMapPrefix+"set pfs "
                    + this.deployingObject.getDiffieHellmanGroup().getCliToken(),
                    CliLine.CommandType.VPN_TUNNEL_GROUP));
        }

        // Binds the shared dynamic map into the static crypto map at sequence 30000, the same
        // entry that removal clears through SEQUENCE_NUMBER_SUFFIX.
        if(this.deployingObject.getIsRemotePeerIpDynamic()){
            String dynamicPrefix = "crypto map s2sCryptoMap 30000 ipsec-isakmp dynamic "+SToSConnectionProfileCli.DYNAMIC_CRYPTO_MAP_NAME;

            cliLines.add(new CliLine(0, dynamicPrefix, CliLine.CommandType.VPN_TUNNEL_GROUP));
        }


    }

    private void removeDeployedProfile(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        // Every removal line is computed from deployedObject, because the names on the device came
        // from the deployed peer address, UUID and sequence number.
        String groupPolicyName = SToSConnectionProfileCli.getGroupPolicyName(this.deployedObject);

        // Dynamic-peer removal clears the binding entry at 30000 and this profile's dynamic-map
        // entry, then detaches the group policy from DefaultL2LGroup instead of clearing that
        // shared tunnel group.
        if(this.deployedObject.getIsRemotePeerIpDynamic()){
            cliLines.add(new CliLine(0,"clear config crypto map "+
                CRYPTO_MAP_NAME + SEQUENCE_NUMBER_SUFFIX,
                CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
            cliLines.add(new CliLine(0,"clear configure crypto dynamic-map "+SToSConnectionProfileCli.DYNAMIC_CRYPTO_MAP_NAME
                +" "+this.deployedObject.getSequenceNumber(),
                CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
            cliLines.add(new CliLine(0,"tunnel-group " + DEFAULT_TUNNEL_GROUP + " general-attributes",
                    CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
            cliLines.add(new CliLine(1," no default-group-policy "+groupPolicyName,
                    CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
            cliLines.add(new CliLine(0," no tunnel-group " + DEFAULT_TUNNEL_GROUP + " ipsec-attributes",
                    CliLine.CommandType.NO_VPN_TUNNEL_GROUP));

        }
        else {
            // Static removal clears the profile's own crypto map entry and the tunnel group named
            // by its peer address.
            cliLines.add(new CliLine(0,"clear configure crypto map "+ CRYPTO_MAP_NAME  +" "
                +this.deployedObject.getSequenceNumber(),
                CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
            cliLines.add(new CliLine(0,"clear configure tunnel-group "+this.deployedObject.getRemotePeerIpAddress(),
                    CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
        }

        cliLines.add(new CliLine(0, "clear configure group-policy "+groupPolicyName, CliLine.CommandType.NO_VPN_GROUP_POLICY));

        // The ACL is cleared before its object groups are removed below, since its ACEs refer to
        // those groups.
        String aclName = SToSConnectionProfileCli.getAclName(this.deployedObject);
        cliLines.add(new CliLine(0,"clear configure access-list "+aclName, CliLine.CommandType.NO_VPN_TUNNEL_GROUP));

        // regenerate source networks for negation
        String[] srcNwgNames = new String[]{getAclSrcNetworkGroupNameIpv4(this.deployedObject),
            getAclSrcNetworkGroupNameIpv6(this.deployedObject) };
        // Name-only pass (null line list) that nulls the slots of empty families before the combos
        // are built and the groups are removed.
        generateInlineNetworkGroups(this.deployedObject.getLocalNetworks(), false, deltaCliRuntime,
            srcNwgNames, null);

        // regenerate destination networks for negation
        String[] destNwgNames = new String[]{getAclDestNetworkGroupNameIpv4(this.deployedObject),
            getAclDestNetworkGroupNameIpv6(this.deployedObject) };
        generateInlineNetworkGroups(this.deployedObject.getRemoteNetworks(), false, deltaCliRuntime,
            destNwgNames, null);

        // negate NAT exempt rules
        List<String[]> srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames, this.deployedObject);
        // The NAT negation lines come before the "no object-group" lines, because the NAT rules
        // refer to these groups by name.
        negateDeployedNatExemptRules(deltaCliRuntime, srcDestNwgCombos, this.deployedObject);

        // remove source network groups from deployed device, after their negation
        for(String name : srcNwgNames){
            // A null slot marks a family that had no networks; no group was created for it, so
            // none is removed.
            if(name!=null)
                cliLines.add(new CliLine(0, "no object-group network " + name,
                    CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
        }

        // remove destination network groups from deployed device, after their negation
        for(String name : destNwgNames){
            if(name!=null)
                cliLines.add(new CliLine(0, "no object-group network " + name,
                    CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
        }
    }

    /**
     * Builds the inline ACL for the deploying profile. It emits object groups per family, then one
     * ACE per combo, then the NAT exempt rules, and returns the ACL name for the crypto map.
     */
    private String generateInlineAclAndNatExemptLines(DeltaCliRuntime deltaCliRuntime) {
        String[] srcNwgNames = new String[]{getAclSrcNetworkGroupNameIpv4(this.deployingObject),
            getAclSrcNetworkGroupNameIpv6(this.deployingObject) };
        // Here the runtime's line list is passed in, so object-group definitions are emitted as
        // well as the slots being nulled.
        generateInlineNetworkGroups(this.deployingObject.getLocalNetworks(), true, deltaCliRuntime,
            srcNwgNames, deltaCliRuntime.getCliLines());

        String[] destNwgNames = new String[]{getAclDestNetworkGroupNameIpv4(this.deployingObject),
            getAclDestNetworkGroupNameIpv6(this.deployingObject) };
        generateInlineNetworkGroups(this.deployingObject.getRemoteNetworks(), true, deltaCliRuntime,
            destNwgNames, deltaCliRuntime.getCliLines());

        List<String[]> srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames, this.deployingObject);
        // A profile that yields no ACE row is rejected: the error is logged and
        // IllegalStateException stops generation.
        if(srcDestNwgCombos.isEmpty()){
            String errorMsg = "No access-list line has been generated for the inline ACL, S2S connection-profile name is "
                + this.deployingObject.getName();
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        CliLine.CommandType cmdType = CliLine.CommandType.VPN_TUNNEL_GROUP;
        String aclName = getAclName(this.deployingObject);
        // One ACE per combo. For example, IPv4 groups on both sides plus IPv6 only on the local
        // side give "permit ip object-group <v4src> object-group <v4dst>" and "permit ip
        // object-group <v6src> any".
        for(String[] srcDestNwgNames : srcDestNwgCombos){
            CliLine line = generateOneAceLine(aclName,
                srcDestNwgNames[0], srcDestNwgNames[1], cmdType);
            deltaCliRuntime.getCliLines().add(line);
        }

        addNatExemptRules(deltaCliRuntime, srcDestNwgCombos, this.deployingObject);

        return aclName;
    }

    private static void addNatExemptRules(DeltaCliRuntime deltaCliRuntime, List<String[]> srcDestNwgCombos,
                                   SToSConnectionProfile deployingProfile){

        // A null NAT exempt interface means NAT exemption is off for this profile.
        if(deployingProfile.getInterfaceForNatExempt() == null){
            // not adding any NAT exempt rules
            return ;
        }

        // Interfaces are resolved with isForDeploying true here, while the negation path uses
        // false, so added rules carry the deploying interface names and negations carry the
        // deployed ones.
        InterfaceBase insideIntf = deltaCliRuntime.resolveReferencedEntity(
            deployingProfile.getInterfaceForNatExempt(),true);

        List<InterfaceBase> destInterfaces = new ArrayList<>();

        // Without outside interfaces, a single null entry makes the destination interface render
        // as "any". Otherwise there is one rule per outside interface per combo; for example, two
        // interfaces and two combos give four lines.
        if(deployingProfile.getOutsideInterfaces()!=null && !deployingProfile.getOutsideInterfaces().isEmpty()){
            for(InterfaceBase outsideInterface: deployingProfile.getOutsideInterfaces()){
                outsideInterface = deltaCliRuntime.resolveReferencedEntity(outsideInterface, true);
                destInterfaces.add(outsideInterface);
            }
        } else {
            destInterfaces.add(null);
        }

        for(InterfaceBase destInterface: destInterfaces) {
            // create NAT exempt rules from the srcDestNwgCombos
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                CliLine line = generateOneNatExemptLine(insideIntf, destInterface,
                    srcDestNwgNames[0], srcDestNwgNames[1], CliLine.CommandType.VPN_TUNNEL_GROUP, false);
                deltaCliRuntime.getCliLines().add(line);
            }
        }
    }

    private static void negateDeployedNatExemptRules(DeltaCliRuntime deltaCliRuntime, List<String[]> srcDestNwgCombos,
                                                     SToSConnectionProfile deployedProfile){
        if(deployedProfile.getInterfaceForNatExempt() == null){
            // no NAT exempt rules to negate
            return ;
        }

        // Mirrors addNatExemptRules but resolves with false and emits negated lines typed
        // NO_VPN_TUNNEL_GROUP. It builds the same interface-by-combo set as the add path, so each
        // line repeats one added rule.
        InterfaceBase insideIntf = deltaCliRuntime.resolveReferencedEntity(
            deployedProfile.getInterfaceForNatExempt(),false);

        List<InterfaceBase> destInterfaces = new ArrayList<>();

        if(deployedProfile.getOutsideInterfaces()!=null && !deployedProfile.getOutsideInterfaces().isEmpty()){
            for(InterfaceBase outsideInterface: deployedProfile.getOutsideInterfaces()){
                outsideInterface = deltaCliRuntime.resolveReferencedEntity(outsideInterface, false);
                destInterfaces.add(outsideInterface);
            }
        } else {
            destInterfaces.add(null);
        }

        for(InterfaceBase destInterface: destInterfaces) {
            // negate NAT exempt rules from the srcDestNwgCombos
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                CliLine line = generateOneNatExemptLine(insideIntf, destInterface,
                    srcDestNwgNames[0], srcDestNwgNames[1], CliLine.CommandType.NO_VPN_TUNNEL_GROUP, true);
                deltaCliRuntime.getCliLines().add(line);
            }

        }
    }

    private static List<String[]> getSrcDestNwgCombos(String[] srcNwgNames, String[] destNwgNames,
                                                     SToSConnectionProfile profile){
        // Pairs IPv4 source with IPv4 destination and IPv6 with IPv6, never across families. A row
        // whose two names are both null is dropped; otherwise both rows are kept, even when one
        // side of a row is null and so renders as "any". With no networks at all, the IPv6 row of
        // two nulls remains.
        List<String[]> combos = new ArrayList<>(2);
        String[] rowIpv4 = { srcNwgNames[0], destNwgNames[0] };
        String[] rowIpv6 = { srcNwgNames[1], destNwgNames[1] };
        if(rowIpv4[0]==null && rowIpv4[1]==null){
            // no IPv4 networks on either side, only the IPv6 row is needed
            combos.add(rowIpv6);
        } else if(rowIpv6[0]==null && rowIpv6[1]==null) {
            // no IPv6 networks on either side, only the IPv4 row is needed
            combos.add(rowIpv4);
        } else {
            combos.add(rowIpv4);
            combos.add(rowIpv6);
        }

        return combos;
    }

    private CliLine generateOneAceLine(String aclName, String srcNwgName, String destNwgName,
                                              CliLine.CommandType cmdType) {
        // A null group name becomes "any". For example, ACL "|s2sAcl|u", source "S" and a null
        // destination give "access-list |s2sAcl|u extended permit ip object-group S any".
        StringBuilder sb = new StringBuilder("access-list ").append(aclName).append(" extended permit ip ");
        if(srcNwgName==null){
            sb.append("any ");
        } else {
            sb.append("object-group ").append(srcNwgName).append(" ");
        }

        if(destNwgName==null){
            sb.append("any");
        } else {
            sb.append("object-group ").append(destNwgName);
        }

        return new CliLine(0, sb.toString(), cmdType);
    }

    public static CliLine generateOneNatExemptLine(InterfaceBase srcInterface, InterfaceBase destInterface,
                                             String srcNwgName, String destNwgName,
                                             CliLine.CommandType cmdType, boolean isNegate) {
        // Builds a static identity NAT line in which each group is mapped to itself, so matching
        // traffic keeps its addresses. For example, interface "in", no outside interface and
        // groups S and D give "nat (in,any) 1 source static S S destination static D D
        // no-proxy-arp route-lookup"; negation adds the "no " prefix and drops the "1 ".
        StringBuilder sb = new StringBuilder("");
        if(isNegate){
            sb.append("no ");
        }
        sb.append("nat (");
        sb.append(srcInterface==null? "any": srcInterface.getName());
        sb.append(",");
        sb.append(destInterface==null? "any": destInterface.getName());
        sb.append(") ");
        if(!isNegate){
            sb.append("1 "); // no need sequence number when negating the rule
        }
        sb.append("source static ");
        sb.append(srcNwgName==null? "any": srcNwgName);
        sb.append(" ");
        sb.append(srcNwgName==null? "any": srcNwgName);
        // With no destination group, the destination clause is left out instead of being written
        // as "any".
        if(destNwgName!=null){
            sb.append(" destination static ");
            sb.append(destNwgName).append(" ").append(destNwgName);
        }
        sb.append(" no-proxy-arp route-lookup");
        return new CliLine(0, sb.toString(), cmdType);
    }

    /**
     * Splits the networks by address family and nulls the slot of nwgV4V6Names for each empty
     * family; those nulls drive getSrcDestNwgCombos and the removal loops. With a line list, it
     * also emits one object-group per non-empty family that lists each network object by its CLI
     * name.
     */
    private static void generateInlineNetworkGroups(Collection<NetworkObjectBase> networks, boolean isForDeploying,
                                                             DeltaCliRuntime deltaCliRuntime,
                                                             String[] nwgV4V6Names, List<CliLine> cliLines) {

        // separate ipv4 from ipv6
        List<NetworkObject> ipv4NetworkObjects = new ArrayList<>();
        List<NetworkObject> ipv6NetworkObjects = new ArrayList<>();
        resolveToNetworkObjects(networks, isForDeploying, deltaCliRuntime, ipv4NetworkObjects, ipv6NetworkObjects);

        if(ipv4NetworkObjects.isEmpty()){
            nwgV4V6Names[0] = null;
        }
        if(ipv6NetworkObjects.isEmpty()){
            nwgV4V6Names[1] = null;
        }

        // The negation and regeneration paths pass null because they need only the adjusted names,
        // not new group definitions.
        if(cliLines==null){
            return;
        }

        if(ipv4NetworkObjects.size()>0) {
            cliLines.add(new CliLine(0, "object-group network " + nwgV4V6Names[0], CliLine.CommandType.VPN_TUNNEL_GROUP));
            for(NetworkObject nw: ipv4NetworkObjects){
                cliLines.add(new CliLine(1, "network-object object "+ NetworkObjectCli.getLinaCliName(nw)));
            }
        }

        if(ipv6NetworkObjects.size()>0) {
            cliLines.add(new CliLine(0, "object-group network " + nwgV4V6Names[1], CliLine.CommandType.VPN_TUNNEL_GROUP));
            for(NetworkObject nw: ipv6NetworkObjects){
                cliLines.add(new CliLine(1, "network-object object "+ NetworkObjectCli.getLinaCliName(nw)));
            }
        }
    }

    public static void resolveToNetworkObjects(Collection<NetworkObjectBase> networks, boolean isForDeploying,
                                               DeltaCliRuntime deltaCliRuntime,
                                               List<NetworkObject> ipv4NetworkObjects,
                                               List<NetworkObject> ipv6NetworkObjects) {
        List<NetworkObject> allNWOs;
        // extract the network objects
        if(networks==null || networks.isEmpty()){
            return;
        }

        // remove duplicates, if any
        Set<String> uniqueNWOs = new HashSet<>();
        // Groups are expanded into network objects, and each reference is resolved through the
        // runtime with the given isForDeploying flag. The filter keeps only the first object for
        // each UUID, because Set.add returns false for a repeat, and the original order is
        // preserved.
        allNWOs = NetworkObjectUtils.extractNetworkObjects(networks,
                new ConfigEntityReferenceResolver() {
                    @Override
                    public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
                        return deltaCliRuntime.resolveReferencedEntity(entityReference, isForDeploying);
                    }
                }).stream().filter(nwo -> uniqueNWOs.add(nwo.getUuid()))
                .collect(Collectors.toList());

        // Anything not classified as IPv4 goes to the IPv6 list; there is no third bucket.
        allNWOs.forEach(nwo -> {
            if(isIpv4NetworkObject(nwo)) ipv4NetworkObjects.add(nwo);
            else ipv6NetworkObjects.add(nwo);
        });
    }

    /**
     * Delegates to NetworkObjectUtils.isIPV4; the caller above treats a false result as IPv6.
     */
    public static boolean isIpv4NetworkObject(NetworkObject networkObject) {
        return NetworkObjectUtils.isIPV4(networkObject);
    }
}
