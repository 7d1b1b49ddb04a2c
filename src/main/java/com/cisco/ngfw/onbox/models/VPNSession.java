/*
 * Nested entity describing a user's VPN connection: session index, type id, group policy,
 * connection profile, assigned client IP, and client OS and application names. UserSession builds
 * one only when its VPN session id is non-null and greater than zero, passing its vpnIp as the
 * client IP. The four descriptive strings are capped at 256 characters by validation; the IP and
 * numeric ids carry no constraints.
 */
package com.cisco.ngfw.onbox.models;

import org.hibernate.validator.constraints.Length;

/**
 * VPNSession                     VPN session object
 */
public class VPNSession extends NestedEntity {

    /**
     * Holds the value passed as vpnSessionId. The field and accessors use the "index" name.
     */
    private Long vpnSessionIndex;
    /**
     * Boxed Short so a session built with the no-argument constructor can leave it null.
     */
    private Short vpnSessionTypeId;

    /**
     * Longer values fail validation with a message embedding the rejected value and the 256 limit.
     */
    @Length(max=256, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String vpnGroupPolicy;

    @Length(max=256, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String vpnConnectionProfile;

    /**
     * Has no length or pattern check, unlike the neighboring strings.
     */
    private String vpnClientIp;

    @Length(max=256, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String vpnClientOsName;

    @Length(max=256, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String vpnClientAppName;

    /**
     * Leaves every field null, for callers that fill the object through its setters.
     */
    public VPNSession() {}

    /**
     * Construct VPN Session Object
     *
     * @param vpnSessionId              vpn session id
     * @param vpnSessionTypeIndex       vpn session type index
     * @param vpnGroupPolicyName        vpn group policy name
     * @param vpnConnectionProfileName  vpn connection profile name
     * @param vpnClientIpAddress        vpn client ip address
     * @param vpnClientOs               vpn client OS name
     * @param vpnClientApp              vpn client app name
     *
     */
    public VPNSession(Long vpnSessionId, short vpnSessionTypeIndex, String vpnGroupPolicyName, String vpnConnectionProfileName,
            String vpnClientIpAddress, String vpnClientOs, String vpnClientApp) {
        // Copies each argument straight into its field, with no validation or trimming at
        // construction time.
        vpnSessionIndex = vpnSessionId;
        // The parameter is a primitive short, autoboxed into the Short field. A caller passing a
        // Short must ensure it is non-null, or unboxing throws NullPointerException before the
        // constructor body runs.
        vpnSessionTypeId = vpnSessionTypeIndex;
        vpnGroupPolicy = vpnGroupPolicyName;
        vpnConnectionProfile = vpnConnectionProfileName;
        // Stored as vpnClientIp. In UserSession this receives the VPN-assigned address, not the
        // session's clientIpAddress.
        vpnClientIp = vpnClientIpAddress;
        vpnClientOsName = vpnClientOs;
        vpnClientAppName = vpnClientApp;
    }

    public Long getVpnSessionIndex() {
        return vpnSessionIndex;
    }

    public void setVpnSessionIndex(Long vpnSessionIndex) {
        this.vpnSessionIndex = vpnSessionIndex;
    }

    public Short getVpnSessionTypeId() {
        return vpnSessionTypeId;
    }

    public void setVpnSessionTypeId(Short vpnSessionTypeId) {
        this.vpnSessionTypeId = vpnSessionTypeId;
    }

    public String getVpnGroupPolicy() {
        return vpnGroupPolicy;
    }

    public void setVpnGroupPolicy(String vpnGroupPolicy) {
        this.vpnGroupPolicy = vpnGroupPolicy;
    }

    public String getVpnConnectionProfile() {
        return vpnConnectionProfile;
    }

    public void setVpnConnectionProfile(String vpnConnectionProfile) {
        this.vpnConnectionProfile = vpnConnectionProfile;
    }

    public String getVpnClientIp() {
        return vpnClientIp;
    }

    public void setVpnClientIp(String vpnClientIp) {
        this.vpnClientIp = vpnClientIp;
    }

    public String getVpnClientOsName() {
        return vpnClientOsName;
    }

    public void setVpnClientOsName(String vpnClientOsName) {
        this.vpnClientOsName = vpnClientOsName;
    }

    public String getVpnClientAppName() {
        return vpnClientAppName;
    }

    public void setVpnClientAppName(String vpnClientAppName) {
        this.vpnClientAppName = vpnClientAppName;
    }
}
