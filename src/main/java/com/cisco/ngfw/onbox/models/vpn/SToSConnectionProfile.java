package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Index;

/**
 * This contains configuration for a Site-to-Site tunnel connection.
 */
public class SToSConnectionProfile extends VpnConnectionProfileBase {

    /**
     * The xmlValue string, not the constant name, is the external form of each method.
     */
    public enum AuthMethod {
        PRE_SHARED_KEY("pre_shared_key"), CERTIFICATE("certificate");

        private final String value;

        private AuthMethod(String v) {
            value = v;
        }

        public String xmlValue() {
            return value;
        }
    }

    /**
     * Enumerations of all possible values for PFS Group of an IKE policy. Note that the {@link #cliToken}
     * value in each entry is the text string used for this attribute in the configuration CLI.
     */
    public enum PerfectForwardSecrecyGroupType {
        /**
         * The second argument marks groups usable only with IKEv2; groups 1, 2, 5 and 14 are also
         * allowed for IKEv1.
         */
        GROUP1("group1", false),
        GROUP2("group2", false),
        GROUP5("group5", false),
        GROUP14("group14", false),
        GROUP15("group15", true),
        GROUP16("group16", true),
        GROUP19("group19", true),
        GROUP20("group20", true),
        GROUP21("group21", true),
        GROUP24("group24", true),
        GROUP31("group31", true);

        private final String cliToken;
		private final boolean ikev2Only;

		PerfectForwardSecrecyGroupType(String cliToken, boolean ikev2Only) {
            this.cliToken = cliToken;
			this.ikev2Only = ikev2Only;
		}

        public String getCliToken() {
            // Returns a string that may be provided to the config parser to install the associated configuration
            return cliToken;
        }
		public boolean isIkev2Only() {
			return ikev2Only;
        }
        /**
         * Groups 1, 2 and 24 are unsupported; group 24 is also IKEv2-only, so both checks apply to
         * it.
         */
        public boolean isUnsupported(){
            return matches(GROUP1, GROUP2, GROUP24);
        }
        private boolean matches(PerfectForwardSecrecyGroupType... pfsTypes) {
            return Arrays.stream(pfsTypes).
                anyMatch(pfsType -> pfsType == this);
        }
    }

    /**
     * Each constant carries a hyphenated string that differs from the constant name, for example
     * INITIATE_ONLY maps to "initiator-only".
     */
    public static enum ConnectionType {
        BIDIRECTIONAL("bidirectional"), INITIATE_ONLY("initiator-only"), RESPOND_ONLY("responder-only");

        private final String value;

        private ConnectionType(String v) {
            value = v;
        }
    }

	/**
	 * Validation rejects a null set and any interface that fails the HA or ECMP-zone checks.
	 */
	@NotNull
	@NotHAInterface
	@NotECMPZoneInterface
    private SortedSet<InterfaceBase> outsideInterfaces = new TreeSet<InterfaceBase>();

    /**
     * TreeSet fields need elements that are Comparable or have a comparator, or adding them
     * throws.
     */
    private SortedSet<NetworkObjectBase> localNetworks = new TreeSet<NetworkObjectBase>();

    private Boolean isRemotePeerIpDynamic = Boolean.FALSE;

    @NotNull
	private AuthMethod ikev1AuthMethod = AuthMethod.PRE_SHARED_KEY;

    @NotNull
	private AuthMethod ikev2AuthMethod = AuthMethod.PRE_SHARED_KEY;

	private InternalCertificate ikev1IDCertificate = null;

	private InternalCertificate ikev2IDCertificate = null;


    /**
     * Indexed for lookup by peer address; must be a valid IP and contain no HTML.
     */
    @IP
    @Index
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String remotePeerIpAddress = null;

    @Valid
    private List<BackupPeer> remoteBackupPeers = new ArrayList<BackupPeer>();

    private SortedSet<NetworkObjectBase> remoteNetworks = new TreeSet<NetworkObjectBase>();

    @NotNull
    private Boolean ikev1Enabled = Boolean.TRUE;

    @NotNull
    private Boolean ikev2Enabled = Boolean.TRUE;

    @NotNull
    private Boolean rriEnabled = Boolean.FALSE;

    @NotNull
    private Boolean dynamicRRIEnabled = Boolean.FALSE;

    /**
     * Primitive boolean, unlike the Boolean flags beside it, so it can never be null.
     */
    private boolean staticVTIEnabled = Boolean.FALSE;

    private String ikev1PreSharedKey = null;

    /**
     * Null means no group is set; nothing in this class supplies a default.
     */
    private PerfectForwardSecrecyGroupType diffieHellmanGroup = null;

    private String ikev2LocalPreSharedKey = null;

    private String ikev2RemotePeerPreSharedKey = null;

    /**
     * Proposal sets are sorted, so the proposal types must define an ordering or adding to them
     * throws.
     */
    private SortedSet<IkevOneProposal> ikev1Proposals = new TreeSet<>();

    private SortedSet<IkevTwoProposal> ikev2Proposals = new TreeSet<>();

    private ConnectionType connectionType;

    /**
     * The default of 28800 seconds is 8 hours; the upper bound is Integer.MAX_VALUE.
     */
    @Range(min=120, max=2147483647L, message="VAL.s2sLifetimeSec")
    @NotNull
    private Integer ipsecLifetimeInSeconds = 28800;

    /**
     * The default is 4608000 KB, about 4.4 GB; the upper bound is Integer.MAX_VALUE.
     */
    @Range(min=10, max=2147483647L, message="VAL.s2sLifetimeKB")
    @NotNull
    private Integer ipsecLifetimeInKiloBytes = 4608000;

    @NotNull
    private Boolean ipsecLifetimeUnlimited = Boolean.FALSE;

	/**
	 * Used for NAT exemption; it must not be an HA interface or a member interface.
	 */
	@NotHAInterface
	@NotMemberInterface(dependingObjectName = "StoS connection profile")
    private InterfaceBase interfaceForNatExempt = null;

    // Not serialized to JSON
    @JsonIgnore
	private Integer sequenceNumber = null;

    /**
     * Gets the outside interfaces.
     * 
     * @return the outside interfaces.
     */
    public SortedSet<InterfaceBase> getOutsideInterfaces() {
        // Returns the live set, so changes made by the caller alter this profile.
        return outsideInterfaces;
    }

    /**
     * Sets the outside interfaces.
     * 
     * @param outsideInterfaces
     *            the outside interfaces to set.
     */
    public void setOutsideInterfaces(SortedSet<InterfaceBase> outsideInterfaces) {
        // Replaces the set reference without copying; a null here fails @NotNull validation.
        this.outsideInterfaces = outsideInterfaces;
    }

    /**
     * Gets the ip address of remote peer.
     * 
     * @return the ip address of remote peer.
     */
    public String getRemotePeerIpAddress() {
        return remotePeerIpAddress;
    }

    /**
     * Sets the ip address of remote peer.
     * 
     * @param remotePeerIpAddress
     *            the ip address of remote peer to set.
     */
    public void setRemotePeerIpAddress(String remotePeerIpAddress) {
        this.remotePeerIpAddress = remotePeerIpAddress;
    }

     /**
     * Gets the remote backup peers.
     * 
     * @return the remote peers.
     */
    public List<BackupPeer> getRemoteBackupPeers() {
        // Returns the live list; callers share and can modify it.
        return remoteBackupPeers;
    }

    /**
     * Sets the remote backup peers.
     * 
     * @param remoteBackupPeers
     *            the list of remote peers to set.
     */
    public void setRemoteBackupPeers(List<BackupPeer> remoteBackupPeers) {
        this.remoteBackupPeers = remoteBackupPeers;
    }

    /**
     * Gets remote peer ip address type.
     * @return the isRemotePeerIpDynamic value.
     */
    public Boolean getIsRemotePeerIpDynamic() {
        return isRemotePeerIpDynamic;
    }

    /**
     * Sets remote peer ip address type.
     * @param isRemotePeerIpDynamic   marks whether remote peer ip address type is static or dynamic.
     */
    public void setIsRemotePeerIpDynamic(Boolean isRemotePeerIpDynamic) {
        this.isRemotePeerIpDynamic = isRemotePeerIpDynamic;
    }

    /**
     * Gets the local networks.
     * 
     * @return the local networks.
     */
    public SortedSet<NetworkObjectBase> getLocalNetworks() {
        return localNetworks;
    }

    /**
     * Sets the local networks.
     * 
     * @param localNetworks
     *            the local networks to set.
     */
    public void setLocalNetworks(SortedSet<NetworkObjectBase> localNetworks) {
        this.localNetworks = localNetworks;
    }

    /**
     * Gets the remote networks.
     * 
     * @return the remote networks.
     */
    public SortedSet<NetworkObjectBase> getRemoteNetworks() {
        return remoteNetworks;
    }

    /**
     * Sets the remote networks.
     * 
     * @param remoteNetworks
     *            the remote networks to set.
     */
    public void setRemoteNetworks(SortedSet<NetworkObjectBase> remoteNetworks) {
        this.remoteNetworks = remoteNetworks;
    }

    /**
     * Gets flag signifying if IKEV1 protocol is enabled
     * 
     * @return boolean value if IKEV1 protocol is enabled
     */
    public Boolean getIkev1Enabled() {
        return ikev1Enabled;
    }

    /**
     * Sets the flag signifying if IKEV1 protocol is enabled or not.
     * 
     * @param ikev1Enabled flag for IKEV1 protocol.
     */
    public void setIkev1Enabled(Boolean ikev1Enabled) {
        this.ikev1Enabled = ikev1Enabled;
    }

    /**
     * Gets flag signifying if IKEV2 protocol is enabled
     * 
     * @return boolean value if IKEV2 protocol is enabled
     */
    public Boolean getIkev2Enabled() {
        return ikev2Enabled;
    }

    /**
     * Sets the flag signifying if IKEV2 protocol is enabled or not.
     * 
     * @param ikev2Enabled flag for IKEV2 protocol.
     */
    public void setIkev2Enabled(Boolean ikev2Enabled) {
        this.ikev2Enabled = ikev2Enabled;
    }
    
    /**
     * Sets the rri enabled flag.
     * @param rriEnabled Boolean to set.
     */
    public void setRriEnabled(Boolean rriEnabled) {
        this.rriEnabled = rriEnabled;
    }

    /**
     * Gets RRI enable flag
     * @return RRI enabled
     */
    public Boolean getRriEnabled() {
        return rriEnabled;
    }

    /**
     * Sets if dynamic RRI is enabled.
     * @param dynamicRRIEnabled is dynamic RRI enabled?
     */
    public void setDynamicRRIEnabled(Boolean dynamicRRIEnabled) {
        this.dynamicRRIEnabled = dynamicRRIEnabled;
    }

    /**
     * Gets if dynamic RRI is enabled.
     * @return is dynamic RRI enabled
     */
    public Boolean getDynamicRRIEnabled() {
        return dynamicRRIEnabled;
    }

    /**
     * get if static VTI is enabled
     * @return is Static VTI Enabled.
     */
    public boolean getStaticVTIEnabled() {
        return staticVTIEnabled;
    }

    /**
     * Set if static VTI is enabled
     * @param staticVTIEnabled should enable Static VTI be set to true/false
     */
    public void setStaticVTIEnabled(boolean staticVTIEnabled) {
        this.staticVTIEnabled = staticVTIEnabled;
    }

    /**
     * Gets IKEV1 pre shared key for the connection profile.
     * 
     * @return IKEV1 pre shared key
     */
    public String getIkev1PreSharedKey() {
        return ikev1PreSharedKey;
    }

    /**
     * Sets IKEV1 pre shared key.
     * 
     * @param ikev1PreSharedKey
     *            the IKEV1 pre shared key to set.
     */
    public void setIkev1PreSharedKey(String ikev1PreSharedKey) {
        this.ikev1PreSharedKey = ikev1PreSharedKey;
    }

    /**
     * Gets IKEV2 pre shared key for the local peer for the connection profile.
     * 
     * @return IKEV2 pre shared key
     */
    public String getIkev2LocalPreSharedKey() {
        return ikev2LocalPreSharedKey;
    }

    /**
     * Sets IKEV2 pre shared key.
     * 
     * @param ikev2LocalPreSharedKey
     *            the IKEV2 pre shared key to set.
     */
    public void setIkev2LocalPreSharedKey(String ikev2LocalPreSharedKey) {
        this.ikev2LocalPreSharedKey = ikev2LocalPreSharedKey;
    }

    /**
     * Gets the IKEV2 preshared key for the remote peer.
     * 
     * @return - The IKEV2 preshared key for the remote peer.
     */
    public String getIkev2RemotePeerPreSharedKey() {
        return ikev2RemotePeerPreSharedKey;
    }

    /**
     * Sets the IKEV2 preshared key for the remote peer.
     * 
     * @param ikev2RemotePeerPreSharedKey
     *            the IKEv2 preshared key for the remote peer.
     */
    public void setIkev2RemotePeerPreSharedKey(String ikev2RemotePeerPreSharedKey) {
        this.ikev2RemotePeerPreSharedKey = ikev2RemotePeerPreSharedKey;
    }

    /**
     * Gets IKEV1 proposals for the connection profile.
     * 
     * @return the IKEV1 proposals for the connection profile
     */
    public SortedSet<IkevOneProposal> getIkev1Proposals() {
        // Returns the live sorted set; callers share and can modify it.
        return ikev1Proposals;
    }

    /**
     * Sets IKEV1 proposals for the connection profile.
     * 
     * @param ipSecIkev1Proposals
     *            the IKEV1 proposals to set.
     */
    public void setIkev1Proposals(SortedSet<IkevOneProposal> ipSecIkev1Proposals) {
        this.ikev1Proposals = ipSecIkev1Proposals;
    }

    /**
     * Gets IKEV2 proposals for the connection profile.
     * 
     * @return the IKEV2 proposals for the connection profile
     */
    public SortedSet<IkevTwoProposal> getIkev2Proposals() {
        return ikev2Proposals;
    }

    /**
     * Sets IKEV2 proposals for the connection profile.
     * 
     * @param ipSecIkev2Proposals
     *            the IKEV2 proposals to set.
     */
    public void setIkev2Proposals(SortedSet<IkevTwoProposal> ipSecIkev2Proposals) {
        this.ikev2Proposals = ipSecIkev2Proposals;
    }

    /**
     * Gets Diffie Helman Group for the connection profile.
     * 
     * @return Diffie helman group type
     */
    public PerfectForwardSecrecyGroupType getDiffieHellmanGroup() {
        return diffieHellmanGroup;
    }

    /**
     * Sets Diffie Helman Group for the connection profile.
     * 
     * @param diffieHellmanGroup
     *            the Diffie helman group to set.
     */
    public void setDiffieHellmanGroup(PerfectForwardSecrecyGroupType diffieHellmanGroup) {
        this.diffieHellmanGroup = diffieHellmanGroup;
    }

    /**
     * Gets IPsec SA life time in seconds
     * 
     * @return - IPSecSA life time in seconds
     */
    public Integer getIpsecLifetimeInSeconds() {
        return ipsecLifetimeInSeconds;
    }

    /**
     * Sets the IPSec SA life time in seconds
     * 
     * @param ipsecLifetimeInSeconds
     *            - IPSec SA life time in seconds
     */
    public void setIpsecLifetimeInSeconds(Integer ipsecLifetimeInSeconds) {
        this.ipsecLifetimeInSeconds = ipsecLifetimeInSeconds;
    }

    /**
     * Gets life time in kilo bytes
     * 
     * @return - life time in kilo bytes
     */
    public Integer getIpsecLifetimeInKiloBytes() {
        return ipsecLifetimeInKiloBytes;
    }

    /**
     * Sets the lifetime in kilo byte
     * 
     * @param ipsecLifetimeInKiloBytes
     *            - IPSec lifetime in kilo byte
     */
    public void setIpsecLifetimeInKiloBytes(Integer ipsecLifetimeInKiloBytes) {
        this.ipsecLifetimeInKiloBytes = ipsecLifetimeInKiloBytes;
    }

    /**
     * Gets if life time is unlimited
     * 
     * @return - True if ipsec life time is unlimited
     */
    public Boolean getIpsecLifetimeUnlimited() {
        return ipsecLifetimeUnlimited;
    }

    /**
     * Sets if the lifetime is unlimited
     * 
     * @param ipsecLifetimeUnlimited
     *            - Is ipsec life time unlimited
     */
    public void setIpsecLifetimeUnlimited(Boolean ipsecLifetimeUnlimited) {
        this.ipsecLifetimeUnlimited = ipsecLifetimeUnlimited;
    }

    /**
     * Gets {@link InterfaceBase} for NAT exempt.
     * 
     * @return - {@link InterfaceBase}
     */
    public InterfaceBase getInterfaceForNatExempt() {
        return interfaceForNatExempt;
    }

    /**
     * Sets {@link InterfaceBase} for NAT exempt.
     * 
     * @param interfaceForNatExempt
     *            - {@link InterfaceBase}
     */
    public void setInterfaceForNatExempt(InterfaceBase interfaceForNatExempt) {
        this.interfaceForNatExempt = interfaceForNatExempt;
    }

    /**
     * Gets the sequence number.
     * @return sequence number.
     */
    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Sets the sequence number.
     * @param sequenceNumber Sequence Number.
     */
    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public AuthMethod getIkev1AuthMethod() {
        return ikev1AuthMethod;
    }

    public void setIkev1AuthMethod(AuthMethod ikev1AuthMethod) {
        this.ikev1AuthMethod = ikev1AuthMethod;
    }

    public AuthMethod getIkev2AuthMethod() {
        return ikev2AuthMethod;
    }

    public void setIkev2AuthMethod(AuthMethod ikev2AuthMethod) {
        this.ikev2AuthMethod = ikev2AuthMethod;
    }

    public InternalCertificate getIkev1IDCertificate() {
        return ikev1IDCertificate;
    }

    public void setIkev1IDCertificate(InternalCertificate ikev1idCertificate) {
        ikev1IDCertificate = ikev1idCertificate;
    }

    public InternalCertificate getIkev2IDCertificate() {
        return ikev2IDCertificate;
    }

    public void setIkev2IDCertificate(InternalCertificate ikev2idCertificate) {
        ikev2IDCertificate = ikev2idCertificate;
    }

    /**
     * Return a set of IKE proposals consisting of all the proposals in both the
     * IKEv1 and IKEv2 entries.
     *
     * @param connectionProfile
     *            the connection profile that the proposals will be drawn from
     * @return a set of IKE proposals containing the union of its IKEv1 and IKEv2 proposal sets
     */
    public static Set<IkeProposalBase> getIkeProposals(SToSConnectionProfile connectionProfile) {
        // Both sets must be non-null, or building the union fails.
        final Set<IkevOneProposal> v1 = connectionProfile.getIkev1Proposals();
        final Set<IkevTwoProposal> v2 = connectionProfile.getIkev2Proposals();
        // The result is a live, unmodifiable view, so later changes to either set show through.
        // The generic widening is legal because Guava's union accepts subtypes of the element
        // type.
        return Sets.union(v1, v2);
    }

    /**
     * @return the connectionType
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * @param connectionType
     *            the connectionType to set
     */
    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
}
