/*
 * Builds the sub-command text for an IPsec profile from a site-to-site connection profile. A
 * caller-supplied resolver turns each proposal reference into its full entity before the name is
 * read. Parts are appended in a fixed order: trustpoint, IKEv1 transform sets, IKEv2 proposals,
 * pfs group, lifetimes, then the responder-only flag.
 */
package com.cisco.ngfw.onbox.backend.utils;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;

public class SToSConnectionProfileUtil {
    private static final String SET_TRUSTPOINT = "set trustpoint ";

    /**
     * Given a reference and its entity class, returns the resolved entity of that same type.
     */
    public interface ConfigEntityRefResolver {
        public <T extends ConfigEntity> T resolveRef(Class<T> refType, T ref);
    }

    public String generateIPSecProfileSubCmdStr(SToSConnectionProfile sToSConnectionProfile,
            ConfigEntityRefResolver refResolver) {

        StringBuilder cmd = new StringBuilder();
        // Only one trustpoint is written, and IKEv1 wins: if both versions use certificate
        // authentication, only the IKEv1 identity certificate's name appears.
        if (sToSConnectionProfile.getIkev1Enabled()
                && (sToSConnectionProfile.getIkev1AuthMethod() == SToSConnectionProfile.AuthMethod.CERTIFICATE)) {
            cmd.append(SET_TRUSTPOINT).append(sToSConnectionProfile.getIkev1IDCertificate().getName());
        } else if (sToSConnectionProfile.getIkev2Enabled()
                && (sToSConnectionProfile.getIkev2AuthMethod() == SToSConnectionProfile.AuthMethod.CERTIFICATE)) {
            cmd.append(SET_TRUSTPOINT).append(sToSConnectionProfile.getIkev2IDCertificate().getName());
        }

        if (sToSConnectionProfile.getIkev1Enabled() && sToSConnectionProfile.getIkev1Proposals() != null) {
            for (IkevOneProposal ikev1Proposal : sToSConnectionProfile.getIkev1Proposals()) {
                // Reassigning the loop variable replaces only the local copy, so the profile's
                // list is not changed.
                ikev1Proposal = refResolver.resolveRef(IkevOneProposal.class, ikev1Proposal);
                cmd.append("set ikev1 transform-set ").append(ikev1Proposal.getName());
            }
        }
        if (sToSConnectionProfile.getIkev2Enabled() && sToSConnectionProfile.getIkev2Proposals() != null) {
            for (IkevTwoProposal ikev2Proposal : sToSConnectionProfile.getIkev2Proposals()) {
                ikev2Proposal = refResolver.resolveRef(IkevTwoProposal.class, ikev2Proposal);
                cmd.append("set ikev2 ipsec-proposal ").append(ikev2Proposal.getName());
            }
        }

        if (sToSConnectionProfile.getDiffieHellmanGroup() != null) {
            cmd.append("set pfs ").append(sToSConnectionProfile.getDiffieHellmanGroup().getCliToken());
        }

        // The lifetime in seconds is optional and is only written when set.
        if (sToSConnectionProfile.getIpsecLifetimeInSeconds() != null) {
            cmd.append("set security-association lifetime seconds ")
                    .append(sToSConnectionProfile.getIpsecLifetimeInSeconds().toString());
        }
        // The kilobyte lifetime is always written: with the unlimited flag false and a value of
        // 4608000, this appends "set security-association lifetime kilobytes 4608000".
        cmd.append("set security-association lifetime kilobytes ")
                .append(sToSConnectionProfile.getIpsecLifetimeUnlimited() ? "unlimited"
                        : sToSConnectionProfile.getIpsecLifetimeInKiloBytes().toString());
        // A null connection type is treated like any type other than RESPOND_ONLY, so no responder
        // clause is added.
        if (sToSConnectionProfile.getConnectionType() != null && sToSConnectionProfile.getConnectionType()
                .equals(SToSConnectionProfile.ConnectionType.RESPOND_ONLY))
            cmd.append("responder-only");

        return cmd.toString();

    }
}
