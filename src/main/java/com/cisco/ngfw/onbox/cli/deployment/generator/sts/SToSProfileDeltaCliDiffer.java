/*
 * Compares a committed site-to-site connection profile against the deployed one and, when no
 * critical field differs, appends incremental CLI commands that move the device from the deployed
 * state to the committed state. generateDeltaCliLines first calls shouldGenerateTrueDiffCli, which
 * runs collectCriticalFieldsChanged; that step also sets cliOwnerUuid, which every later command
 * builder reads. If any critical field changed, or static VTI is involved, nothing is appended and
 * false is returned. Otherwise the inline ACL/NAT-exempt section and the crypto-map fields each
 * fill a shared negate list and a shared update list. All negations are then emitted ahead of all
 * updates.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import static com.cisco.ngfw.onbox.cli.deltagen.utils.ConfigEntityFieldDiffUtils.hasSetOfRefsChangedInField;
import static com.cisco.ngfw.onbox.cli.deltagen.utils.ConfigEntityFieldDiffUtils.hasSingleRefChangedInField;
import static com.cisco.ngfw.onbox.cli.deltagen.utils.ConfigEntityFieldDiffUtils.sameStrings;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deltagen.utils.ConfigEntityFieldDiffUtils.ReferencedObjectsCache;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.vpn.BackupPeer;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile.AuthMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate true diff commands for an s2s-connection profile Note this is the reduced-set only.
 */
public class SToSProfileDeltaCliDiffer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SToSProfileDeltaCliDiffer.class);

    /**
     * Prefix that turns a command into its negation, e.g. "no " + prefix + "set pfs " + token;
     * every negate line in this class is built by prepending it.
     */
    private static final String NO_SPACE = "no ";

    /**
     * Target state: values read from this profile only ever feed update lines or the committed
     * side of a comparison.
     */
    private final SToSConnectionProfile committedProfile;
    /**
     * Current device state: values read from this profile feed negate lines, and its UUID and
     * crypto-map prefix are used for both sides.
     */
    private final SToSConnectionProfile deployedProfile;

    /**
     * Used to resolve referenced entities; the isForDeployed flag passed to fetchEntity selects
     * the deployed or the committed view of a reference.
     */
    private final DeltaGenContext context;
    /**
     * UUID of the deployed profile, attached as owner to every generated command; it stays null
     * until collectCriticalFieldsChanged runs, so the builders depend on that call having happened
     * first.
     */
    private String cliOwnerUuid = null;

    public SToSProfileDeltaCliDiffer(
            SToSConnectionProfile committedProfile,
            SToSConnectionProfile deployedProfile,
            DeltaGenContext context) {
        this.committedProfile = committedProfile;
        this.deployedProfile = deployedProfile;
        this.context = context;
    }

    /**
     * Generate true-diff commands for the config entity if possible. It appends the generated
     * commands to {@code cliCommands}. See {@link #shouldGenerateTrueDiffCli()} for the cases in
     * which we should or shouldn't generate true-diff commands.
     *
     * @param cliCommands the list to add the generated cli-commands to
     *
     * @return true if we can generate their cli commands, else false
     */
    public boolean generateDeltaCliLines(List<CliCommand> cliCommands) {
        // This check must run before any builder because it is what assigns cliOwnerUuid; on false
        // nothing has been added to cliCommands.
        if (!shouldGenerateTrueDiffCli()) {
            return false;
        }

        // Negations and updates are collected separately so that every "no" line from every field
        // lands before any new line, regardless of which field produced it.
        List<CliCommand> negateLines = new ArrayList<>();
        List<CliCommand> updateLines = new ArrayList<>();

        // The ACL section is always rebuilt, so a successful call emits at least its negate and
        // update lines even when no other field changed; it runs first, so its lines lead each
        // list.
        diffInlineAclAndNatExemptFields(negateLines, updateLines);
        diffCryptoMapFields(negateLines, updateLines);

        cliCommands.addAll(negateLines);
        cliCommands.addAll(updateLines);

        // True means the lists were appended; the caller's list is never touched on the false
        // path.
        return true;
    }

    /**
     * Static VTI is checked before the critical-field scan, so when it applies the scan never runs
     * and cliOwnerUuid is left unset.
     */
    protected boolean shouldGenerateTrueDiffCli() {
        // Static VTI config cannot be diffed directly.
        if (deployedProfile.getStaticVTIEnabled() ||
                committedProfile.getStaticVTIEnabled()) {
            LOGGER.info("Cannot generate true diff-CLI as static-VTI is/was enabled -" +
                    " deployedProfile VTI-enabled={}, committedProfile VTI-enabled={}",
                    deployedProfile.getStaticVTIEnabled(),
                    committedProfile.getStaticVTIEnabled());
            return false;
        }

        // True-diff is allowed only when the scan finds nothing, e.g. a changed sequence number
        // alone yields ["sequenceNumber"] and therefore false.
        List<String> criticalFieldsChanged = collectCriticalFieldsChanged();
        return criticalFieldsChanged.isEmpty();
    }

    /**
     * Collect all critical fields changed in the profile. If {@code criticalFieldsChanged} after
     * calling this method is not empty, we cannot generate true-diff CLIs for the committedProfile.
     *
     * @return the list of names of the critical fields that have changed
     */
    protected List<String> collectCriticalFieldsChanged() {
        // Besides building the list, this method assigns cliOwnerUuid from the deployed profile,
        // which the command builders later need.
        List<String> criticalFieldsChanged = new ArrayList<>();

        // for all fields checked in this method, if any is changed, we cannot generate CLI
        // commands.

        cliOwnerUuid = deployedProfile.getUuid();

        // Objects.equals treats two nulls as equal; in that case, and when both are false, the
        // address is compared because !TRUE.equals(committed) holds, while when both are true the
        // address is never compared.
        if (!Objects.equals(committedProfile.getIsRemotePeerIpDynamic(),
                deployedProfile.getIsRemotePeerIpDynamic())) {
            // It is very hard to manually construct the diff between commands due to
            // "dynamic" becoming "static".
            criticalFieldsChanged.add("isRemotePeerIpDynamic");
        } else if (!Boolean.TRUE.equals(committedProfile.getIsRemotePeerIpDynamic()) &&
                !sameStrings(committedProfile.getRemotePeerIpAddress(),
                        deployedProfile.getRemotePeerIpAddress())) {
            // remote peer ip address cannot be updated. It is only applicable for
            // static or one-side-dynamic scenario only.
            criticalFieldsChanged.add("remotePeerIpAddress");
        }

        // Any difference here, including null versus a value, is critical.
        if (!Objects.equals(committedProfile.getSequenceNumber(), deployedProfile.getSequenceNumber())) {
            // sequence number change should never happen, even if we generate crypto map commands.
            criticalFieldsChanged.add("sequenceNumber");
        }

        // An enabled-flag change is recorded alone; only when both flags are equal and true are
        // the ikev1 auth fields inspected, and the else-if chain records at most one of them.
        if (!Objects.equals(committedProfile.getIkev1Enabled(), deployedProfile.getIkev1Enabled())) {
            // Most of the configuration commands do not apply or are different in practice if
            // ikev1 enabled status changed alone. So just generate full commands
            criticalFieldsChanged.add("ikev1Enabled");
        } else if (committedProfile.getIkev1Enabled() != null && committedProfile.getIkev1Enabled()) {
            // We do not have these commands in configuration at all if ikev1 is disabled.
            // It is not possible for us to manually generate the negate-commands for them if
            // these fields changed with ikev1 disabled.
            if (committedProfile.getIkev1AuthMethod() != deployedProfile.getIkev1AuthMethod()) {
                // Auth methods are enum constants, so identity comparison is enough; a method
                // change wins over key or certificate differences.
                criticalFieldsChanged.add("ikev1AuthMethod");
            } else if (committedProfile.getIkev1AuthMethod() == AuthMethod.PRE_SHARED_KEY &&
                    !sameStrings(committedProfile.getIkev1PreSharedKey(),
                            deployedProfile.getIkev1PreSharedKey())) {
                // It is very hard to manually construct the diff between commands due to "encrypted"
                // "tunnel-group ipsec-attributes" commands.
                criticalFieldsChanged.add("ikev1PreSharedKey");
            } else if (committedProfile.getIkev1AuthMethod() == AuthMethod.CERTIFICATE &&
                    hasSingleRefChangedInField(committedProfile, committedProfile.getIkev1IDCertificate(), //
                            deployedProfile, deployedProfile.getIkev1IDCertificate(),
                            "ikev1IDCertificate", context, null)) {
                // same as ikev1-psk
                criticalFieldsChanged.add("ikev1IDCertificate");
            }
        }

        // Same structure as ikev1, except that under pre-shared-key auth both the local and the
        // remote key checks run, so both names can be recorded together.
        if (!Objects.equals(committedProfile.getIkev2Enabled(), deployedProfile.getIkev2Enabled())) {
            // Same as ikev1-enabled
            criticalFieldsChanged.add("ikev2Enabled");
        } else if (committedProfile.getIkev2Enabled() != null && committedProfile.getIkev2Enabled()) {
            // Same as ikev1
            if (committedProfile.getIkev2AuthMethod() != deployedProfile.getIkev2AuthMethod()) {
                criticalFieldsChanged.add("ikev2AuthMethod");
            } else if (committedProfile.getIkev2AuthMethod() == AuthMethod.PRE_SHARED_KEY) {
                // Compared with sameStrings from the diff utilities.
                if (!sameStrings(committedProfile.getIkev2LocalPreSharedKey(),
                        deployedProfile.getIkev2LocalPreSharedKey())) {
                    criticalFieldsChanged.add("ikev2LocalPreSharedKey");
                }
                if (!sameStrings(committedProfile.getIkev2RemotePeerPreSharedKey(),
                        deployedProfile.getIkev2RemotePeerPreSharedKey())) {
                    criticalFieldsChanged.add("ikev2RemotePeerPreSharedKey");
                }
            } else if (committedProfile.getIkev2AuthMethod() == AuthMethod.CERTIFICATE &&
                    hasSingleRefChangedInField(committedProfile, committedProfile.getIkev2IDCertificate(),
                            deployedProfile, deployedProfile.getIkev2IDCertificate(),
                            "ikev2IDCertificate", context, null)) {
                // same as ikev1-id-certificate
                criticalFieldsChanged.add("ikev2IDCertificate");
            }
        }

        // any change of the backup peers (addresses, keys or certificates) is a critical change
        Set<String> backupPeersCommitted = collectBackupPeerStrs(
                committedProfile.getRemoteBackupPeers(), false);
        // Committed peers are resolved against the committed view (false) and deployed peers
        // against the deployed view (true), so a certificate is compared through the entity each
        // side actually references.
        Set<String> backupPeersDeployed = collectBackupPeerStrs(
                deployedProfile.getRemoteBackupPeers(), true);
        // Set equality ignores peer order and duplicate peers; a null list and an empty list both
        // give an empty set and so count as equal.
        if (!backupPeersCommitted.equals(backupPeersDeployed)) {
            criticalFieldsChanged.add("remoteBackupPeers");
        }

        // Logged on every call, including the empty case, which lists nothing in the brackets.
        LOGGER.info("Will generate true diff CLI only when criticalFieldsChanged is empty: [{}]",
                String.join(", ", criticalFieldsChanged));

        return criticalFieldsChanged;
    }

    /**
     * The prefix comes from the deployed profile and is used for both negate and update lines; the
     * call order here fixes the order of crypto-map lines inside each list.
     */
    protected void diffCryptoMapFields(List<CliCommand> negateLines, List<CliCommand> updateLines) {

        final String cryptoMapPrefix = SToSProfileCliUtils.getCryptoMapPrefix(deployedProfile);

        deltaCryptoMapIkev1Proposals(cryptoMapPrefix, negateLines, updateLines);
        deltaCryptoMapIkev2Proposals(cryptoMapPrefix, negateLines, updateLines);

        deltaCryptoMapPfs(cryptoMapPrefix, negateLines, updateLines);
        deltaCryptoMapReverseRoute(cryptoMapPrefix, negateLines, updateLines);
        deltaCryptoMapLifetimeSeconds(cryptoMapPrefix, negateLines, updateLines);
        deltaCryptoMapLifetimeKbytes(cryptoMapPrefix, negateLines, updateLines);
    }

    /**
     * Only the deployed flag is checked; because a changed ikev1Enabled is critical, reaching this
     * point means the committed flag matches it.
     */
    protected void deltaCryptoMapIkev1Proposals(String cryptoMapPrefix,
                                             List<CliCommand> negateLines, List<CliCommand> updateLines) {
        if (deployedProfile.getIkev1Enabled() == null || !deployedProfile.getIkev1Enabled()) {
            return;
        }

        // A fresh cache per call; hasSetOfRefsChangedInField fills it, and the getters below read
        // the resolved proposals back, "Original" giving the deployed side and "Updated" the
        // committed side.
        ReferencedObjectsCache objectsCache = new ReferencedObjectsCache();
        if (!hasSetOfRefsChangedInField(committedProfile, committedProfile.getIkev1Proposals(), //
                deployedProfile, deployedProfile.getIkev1Proposals(),
                "ikev1Proposals", context, objectsCache)) {
            return;
        }

        Collection<IkevOneProposal> deployedProposals = objectsCache.getSetOfRefsFromOriginal(
                "ikev1Proposals", IkevOneProposal.class);
        Collection<IkevOneProposal> committedProposals = objectsCache.getSetOfRefsFromUpdated(
                "ikev1Proposals", IkevOneProposal.class);

        // The whole transform-set line is replaced rather than diffed per proposal: deployed {A,
        // B} and committed {A, C} give "no <prefix>set ikev1 transform-set A B" and "<prefix>set
        // ikev1 transform-set A C", names in collection iteration order.
        String thisPrefix = cryptoMapPrefix + "set ikev1 transform-set ";

        // An empty deployed side only logs and skips the negation; the committed side is still
        // handled independently below.
        if (deployedProposals == null || deployedProposals.isEmpty()) {
            LOGGER.error("Deployed s2s-profile {} has empty ikev1-proposals",
                    deployedProfile.getName());
        } else {
            List<String> names = new ArrayList<>(deployedProposals.size());
            deployedProposals.stream().forEach(proposal -> names.add(proposal.getName()));
            negateLines.add(SToSProfileCliUtils.buildNoVpnTunnelGroupCliCommand(cliOwnerUuid,
                    NO_SPACE + thisPrefix + String.join(" ", names)));
        }
        // An empty committed side logs and adds no update line, leaving only the negation.
        if (committedProposals == null || committedProposals.isEmpty()) {
            LOGGER.error("Committed s2s-profile {} has empty ikev1-proposals",
                    committedProfile.getName());
        } else {
            List<String> names = new ArrayList<>(committedProposals.size());
            committedProposals.stream().forEach(proposal -> names.add(proposal.getName()));
            updateLines.add(SToSProfileCliUtils.buildVpnTunnelGroupCliCommand(cliOwnerUuid,
                    thisPrefix + String.join(" ", names)));
        }
    }

    /**
     * Mirrors the ikev1 proposal handling, guarded by the deployed ikev2 flag, which the
     * critical-field scan has already matched to the committed flag.
     */
    protected void deltaCryptoMapIkev2Proposals(String cryptoMapPrefix,
                                                List<CliCommand> negateLines, List<CliCommand> updateLines) {
        if (deployedProfile.getIkev2Enabled() == null || !deployedProfile.getIkev2Enabled()) {
            return;
        }

        ReferencedObjectsCache objectsCache = new ReferencedObjectsCache();
        if (!hasSetOfRefsChangedInField(committedProfile, committedProfile.getIkev2Proposals(), //
                deployedProfile, deployedProfile.getIkev2Proposals(),
                "ikev2Proposals", context, objectsCache)) {
            return;
        }

        Collection<IkevTwoProposal> deployedProposals = objectsCache.getSetOfRefsFromOriginal(
                "ikev2Proposals", IkevTwoProposal.class);
        Collection<IkevTwoProposal> committedProposals = objectsCache.getSetOfRefsFromUpdated(
                "ikev2Proposals", IkevTwoProposal.class);

        // Proposal names are joined with single spaces after this prefix, one full line per side.
        String thisPrefix = cryptoMapPrefix + "set ikev2 ipsec-proposal ";

        if (deployedProposals == null || deployedProposals.isEmpty()) {
            LOGGER.error("Deployed s2s-profile {} has empty ikev2-proposals",
                    deployedProfile.getName());
        } else {
            List<String> names = new ArrayList<>(deployedProposals.size());
            deployedProposals.stream().forEach(proposal -> names.add(proposal.getName()));
            negateLines.add(SToSProfileCliUtils.buildNoVpnTunnelGroupCliCommand(cliOwnerUuid,
                    NO_SPACE + thisPrefix + String.join(" ", names)));
        }
        if (committedProposals == null || committedProposals.isEmpty()) {
            LOGGER.error("Committed s2s-profile {} has empty ikev2-proposals",
                    committedProfile.getName());
        } else {
            List<String> names = new ArrayList<>(committedProposals.size());
            committedProposals.stream().forEach(proposal -> names.add(proposal.getName()));
            updateLines.add(SToSProfileCliUtils.buildVpnTunnelGroupCliCommand(cliOwnerUuid,
                    thisPrefix + String.join(" ", names)));
        }
    }

    /**
     * Identity comparison short-circuits identical group objects and the both-null case before any
     * token is read.
     */
    protected void deltaCryptoMapPfs(String cryptoMapPrefix,
                                     List<CliCommand> negateLines, List<CliCommand> updateLines) {
        if (deployedProfile.getDiffieHellmanGroup() ==
                committedProfile.getDiffieHellmanGroup()) {
            // same group, or both NULL
            return;
        }

        String deployedVal = deployedProfile.getDiffieHellmanGroup() == null ? null :
                deployedProfile.getDiffieHellmanGroup().getCliToken();
        String committedVal = committedProfile.getDiffieHellmanGroup() == null ? null :
                committedProfile.getDiffieHellmanGroup().getCliToken();
        // Groups are then compared by CLI token, so distinct objects with equal tokens emit
        // nothing.
        if (!sameStrings(committedVal, deployedVal)) {
            String thisPrefix = cryptoMapPrefix + "set pfs ";
            // Only a removal produces a negation, e.g. deployed token X and committed none gives
            // "no <prefix>set pfs X"; any committed value produces only an update line and the
            // deployed token is not negated.
            if (committedVal == null) {
                negateLines.add(SToSProfileCliUtils.buildNoVpnTunnelGroupCliCommand(cliOwnerUuid,
                        NO_SPACE + thisPrefix + deployedVal));
            } else {
                updateLines.add(SToSProfileCliUtils.buildVpnTunnelGroupCliCommand(cliOwnerUuid,
                        thisPrefix + committedVal));
            }
        }
    }

    protected void deltaCryptoMapReverseRoute(String cryptoMapPrefix,
                                              List<CliCommand> negateLines, List<CliCommand> updateLines) {
        // Each side maps to null when RRI is off or unset, to "set reverse-route dynamic" when
        // both RRI and dynamic RRI are true, and otherwise to "set reverse-route".
        String deployedVal = null;
        if (deployedProfile.getRriEnabled() != null && deployedProfile.getRriEnabled()) {
            deployedVal = deployedProfile.getDynamicRRIEnabled() != null &&
                    deployedProfile.getDynamicRRIEnabled() ?
                            "set reverse-route dynamic" : "set reverse-route";
        }
        String committedVal = null;
        if (committedProfile.getRriEnabled() != null && committedProfile.getRriEnabled()) {
            committedVal = committedProfile.getDynamicRRIEnabled() != null &&
                    committedProfile.getDynamicRRIEnabled() ?
                            "set reverse-route dynamic" : "set reverse-route";
        }

        if (sameStrings(deployedVal, committedVal)) {
            return;
        }
        // Negation is emitted only when reverse route is turned off; switching deployed dynamic to
        // committed plain emits just "<prefix>set reverse-route".
        if (committedVal == null) {
            negateLines.add(SToSProfileCliUtils.buildNoVpnTunnelGroupCliCommand(cliOwnerUuid,
                    NO_SPACE + cryptoMapPrefix + deployedVal));
        } else {
            updateLines.add(SToSProfileCliUtils.buildVpnTunnelGroupCliCommand(cliOwnerUuid,
                    cryptoMapPrefix + committedVal));
        }
    }

    protected void deltaCryptoMapLifetimeSeconds(String cryptoMapPrefix,
                                                 List<CliCommand> negateLines, List<CliCommand> updateLines) {
        // Integer values are compared with Objects.equals, so equal boxed values and the both-null
        // case both return here.
        if (Objects.equals(committedProfile.getIpsecLifetimeInSeconds(),
                deployedProfile.getIpsecLifetimeInSeconds())) {
            return;
        }

        String thisPrefix = cryptoMapPrefix + "set security-association lifetime seconds ";
        Integer deployedVal = deployedProfile.getIpsecLifetimeInSeconds();
        Integer committedVal = committedProfile.getIpsecLifetimeInSeconds();
        // Deployed 28800 and committed null give "no <prefix>set security-association lifetime
        // seconds 28800"; any committed value, e.g. 3600, gives only "<prefix>set
        // security-association lifetime seconds 3600".
        if (committedVal == null) {
            negateLines.add(SToSProfileCliUtils.buildNoVpnTunnelGroupCliCommand(cliOwnerUuid,
                    NO_SPACE + thisPrefix + deployedVal));
        } else {
            updateLines.add(SToSProfileCliUtils.buildVpnTunnelGroupCliCommand(cliOwnerUuid,
                    thisPrefix + committedVal));
        }
    }

    protected void deltaCryptoMapLifetimeKbytes(String cryptoMapPrefix,
                                                List<CliCommand> negateLines, List<CliCommand> updateLines) {
        // The unlimited flag takes precedence over the kilobyte count; each side becomes
        // "unlimited", the count as text, or null when neither is set.
        String deployedVal = deployedProfile.getIpsecLifetimeUnlimited() != null &&
                deployedProfile.getIpsecLifetimeUnlimited() ? "unlimited" :
                        (deployedProfile.getIpsecLifetimeInKiloBytes() == null ? null :
                                deployedProfile.getIpsecLifetimeInKiloBytes().toString());
        String committedVal = committedProfile.getIpsecLifetimeUnlimited() != null &&
                committedProfile.getIpsecLifetimeUnlimited() ? "unlimited" :
                        (committedProfile.getIpsecLifetimeInKiloBytes() == null ? null :
                                committedProfile.getIpsecLifetimeInKiloBytes().toString());

        // Comparing the derived strings means a change in the kilobyte count is ignored while
        // unlimited stays on for both sides.
        if (sameStrings(deployedVal, committedVal)) {
            return;
        }
        String thisPrefix = cryptoMapPrefix + "set security-association lifetime kilobytes ";
        // Deployed "unlimited" and committed 4608000 give only "<prefix>set security-association
        // lifetime kilobytes 4608000"; a negation of the deployed value appears only when the
        // committed side resolves to null.
        if (committedVal == null) {
            negateLines.add(SToSProfileCliUtils.buildNoVpnTunnelGroupCliCommand(cliOwnerUuid,
                    NO_SPACE + thisPrefix + deployedVal));
        } else {
            updateLines.add(SToSProfileCliUtils.buildVpnTunnelGroupCliCommand(cliOwnerUuid,
                    thisPrefix + committedVal));
        }
    }

    /**
     * No per-entry diff is done here: the deployed ACL and NAT-exempt section is always negated
     * and the committed one always regenerated, so changes to the profile's inline traffic
     * selectors never need to be compared.
     */
    protected void diffInlineAclAndNatExemptFields(List<CliCommand> negateLines,
                                                   List<CliCommand> updateLines) {
        // Same deployed-derived prefix as in diffCryptoMapFields, computed again here.
        final String cryptoMapPrefix = SToSProfileCliUtils.getCryptoMapPrefix(deployedProfile);

        // just delete the whole inline ACL and NAT-free section.
        // re-create the whole inline ACL and NAT-free section

        // The deployed ACL name is used to negate the deployed ACL.
        final String aclNameDeployed = SToSProfileCliUtils.getAclName(deployedProfile);

        // negate the "crypto map ... match address <acl-name>" command
        negateLines.add(SToSProfileCliUtils.buildNoVpnTunnelGroupCliCommand(cliOwnerUuid,
                NO_SPACE + cryptoMapPrefix + "match address " + aclNameDeployed));

        // negate the ACL and NAT-free sections
        SToSProfileCliUtils.negateInlineAclAndNatExemptLines(deployedProfile, context, negateLines,
            cliOwnerUuid);

        // generate the ACL and NAT-free sections
        SToSProfileCliUtils.generateInlineAclAndNatExemptLines(committedProfile, context,
                updateLines, cliOwnerUuid);

        // generate the "crypto map ... match address <acl-name>"
        updateLines.add(SToSProfileCliUtils.buildVpnTunnelGroupCliCommand(cliOwnerUuid,
                cryptoMapPrefix + "match address " +
                        SToSProfileCliUtils.getAclName(committedProfile)));
    }

    /**
     * Reduces each backup peer to one tab-joined signature: address, ikev1 key, ikev2 local key,
     * ikev2 remote key, ikev1 certificate node id and ikev2 certificate node id.
     */
    protected Set<String> collectBackupPeerStrs(Collection<BackupPeer> backupPeers, boolean isForDeployed) {
        // A null or empty collection falls through to an empty set, so both compare equal to each
        // other.
        if (backupPeers != null && !backupPeers.isEmpty()) {
            Set<String> peerStrs = new HashSet<>(backupPeers.size());
            for (BackupPeer peer : backupPeers) {
                InternalCertificate ikev1Cert = peer.getIkev1IDCertificate();
                InternalCertificate ikev2Cert = peer.getIkev2IDCertificate();
                // References are re-fetched through the context for the requested side so that the
                // node id comes from the resolved certificate entity.
                if (ikev1Cert != null) {
                    ikev1Cert = context.fetchEntity(InternalCertificate.class, ikev1Cert.getUuid(),
                        isForDeployed);
                }
                if (ikev2Cert != null) {
                    ikev2Cert = context.fetchEntity(InternalCertificate.class, ikev2Cert.getUuid(),
                        isForDeployed);
                }
                // Null and empty strings are both normalized to "", so a peer with a null key and
                // one with an empty key produce the same signature.
                String peerIpAddress = StringUtils.isEmpty(peer.getPeerIpAddress()) ?
                    "" : peer.getPeerIpAddress();
                String ike1Key = StringUtils.isEmpty(peer.getIkev1PreSharedKey()) ?
                    "" : peer.getIkev1PreSharedKey();
                String ike2KeyLocal = StringUtils.isEmpty(peer.getIkev2LocalPreSharedKey()) ?
                    "" : peer.getIkev2LocalPreSharedKey();
                String ike2KeyRemote = StringUtils.isEmpty(peer.getIkev2RemotePeerPreSharedKey()) ?
                    "" : peer.getIkev2RemotePeerPreSharedKey();
                // String.format renders a missing certificate as the text "null"; a peer with
                // address P and only an ikev2 certificate of node id N becomes "P\t\t\t\tnull\tN".
                String sigStr = String.format("%s\t%s\t%s\t%s\t%s\t%s",
                    // ip-address, ikev1-key, ikev2-key-local, ikev2-key-remote, ikev1-cert, ikev2-cert
                    peerIpAddress,
                    ike1Key,
                    ike2KeyLocal,
                    ike2KeyRemote,
                    ikev1Cert == null ? null : ikev1Cert.getNodeId(),
                    ikev2Cert == null ? null : ikev2Cert.getNodeId());
                // Peers with identical signatures collapse into one set entry.
                peerStrs.add(sigStr);
            }
            return peerStrs;
        }
        // Returned for both null and empty input.
        return new HashSet<>(0);
    }

}
