/*
 * Carries one backup peer's settings as a nested entity: its address, validated by the @IP and
 * safe-HTML constraints, and separate IKEv1 and IKEv2 pre-shared keys and identity certificates.
 * Each field starts null, and the accessors read or write the field directly, with no checks or
 * copying of their own.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.NestedEntity;

public class BackupPeer extends NestedEntity {

    /**
     * The IP address of the backup peer.
     */
    @IP
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String peerIpAddress = null;

    /**
     * A single key for IKEv1, while the two IKEv2 fields below hold a local and a remote-peer key
     * separately; none of the three carries a validation constraint.
     */
    private String ikev1PreSharedKey = null;

    private String ikev2LocalPreSharedKey = null;

    private String ikev2RemotePeerPreSharedKey = null;

    /**
     * Certificates are held per IKE version, like the keys, and either may stay null.
     */
    private InternalCertificate ikev1IDCertificate = null;

    private InternalCertificate ikev2IDCertificate = null;

    public InternalCertificate getIkev1IDCertificate() {
        return ikev1IDCertificate;
    }

    public void setIkev1IDCertificate(InternalCertificate ikev1IDCertificate) {
        this.ikev1IDCertificate = ikev1IDCertificate;
    }

    public InternalCertificate getIkev2IDCertificate() {
        return ikev2IDCertificate;
    }

    public void setIkev2IDCertificate(InternalCertificate ikev2IDCertificate) {
        this.ikev2IDCertificate = ikev2IDCertificate;
    }

    public String getIkev2LocalPreSharedKey() {
        return ikev2LocalPreSharedKey;
    }

    public void setIkev2LocalPreSharedKey(String ikev2LocalPreSharedKey) {
        this.ikev2LocalPreSharedKey = ikev2LocalPreSharedKey;
    }

    public String getIkev2RemotePeerPreSharedKey() {
        return ikev2RemotePeerPreSharedKey;
    }

    public void setIkev2RemotePeerPreSharedKey(String ikev2RemotePeerPreSharedKey) {
        this.ikev2RemotePeerPreSharedKey = ikev2RemotePeerPreSharedKey;
    }

    public String getIkev1PreSharedKey() {
        return ikev1PreSharedKey;
    }

    public void setIkev1PreSharedKey(String ikev1PreSharedKey) {
        this.ikev1PreSharedKey = ikev1PreSharedKey;
    }

    public String getPeerIpAddress() {
        return peerIpAddress;
    }

    public void setPeerIpAddress(String peerIpAddress) {
        this.peerIpAddress = peerIpAddress;
    }
}
