package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.SafeHtml;

/**
 * Definition of a user session entity.
 */
public class UserSession extends OperationalEntity {

    /**
     * The pattern rejects any value containing a semicolon; the same rule guards username,
     * identitySourceId and ipAddress.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NotNull
    @SafeHtml(whitelistType = SafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    protected String id;

    @NotNull
    private Long userId;

    @NotNull
    @Length(max = 256,
            message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @SafeHtml(whitelistType = SafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String username;

    @NotNull
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @SafeHtml(whitelistType = SafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String identitySourceId;

    @NotNull
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @SafeHtml(whitelistType = SafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String ipAddress;

    /**
     * Holds the login timestamp in seconds, as passed to the constructor.
     */
    private Long loginTime;

    private TSAgentSession tsAgentSession;

    private VPNSession vpnSession;

    private ISESession iseSession;

    /**
     * Store the netmap level number associated with this user session
     */
    @JsonIgnore
    private Integer netmapNum;

    /**
     * Needed for deserialization; leaves every nested session null.
     */
    public UserSession() {
    }

    /**
     * Creates a user session object, with VPN, ISE and TS Agent session
     * properties when the corresponding attributes are present
     *
     * @param userID                user id
     * @param user                  user name
     * @param loginTimeInSeconds    login timestamp value in seconds
     * @param endpointId            IS_IE endpoint id
     * @param securityId            IS_ISE security group id
     * @param startPatRange         IS_TSA start port range
     * @param startUserPat          IS_TSA current port range
     * @param endUserPat            IS_TSA end port range
     * @param vpnSessionId          VPN session id
     * @param vpnSessionTypeId      VPN session type id
     * @param vpnGroupPolicy        VPN group policy
     * @param vpnConnectionProfile  VPN connection profile
     * @param vpnClientOsName       VPN client os name
     * @param vpnClientAppName      VPN client app name
     * @param clientIpAddress       Client IP address
     * @param locationIp            IS_IE location ip
     * @param vpnIp                 vpn assigned ip address
     * @param realm                 identity realm
     *
     */
    public UserSession(Long userID, String user, Long loginTimeInSeconds, Long endpointId, Long securityId,
            Integer startPatRange, Integer startUserPat, Integer endUserPat, Long vpnSessionId,
            Short vpnSessionTypeId, String vpnGroupPolicy, String vpnConnectionProfile, String vpnClientOsName,
            String vpnClientAppName, String clientIpAddress, String locationIp, String vpnIp, String realm) {

        // The realm becomes identitySourceId and the client address becomes ipAddress, so those
        // validated fields take their values from differently named parameters.
        this.userId = userID;
        this.username = user;
        this.loginTime = loginTimeInSeconds;
        this.ipAddress = clientIpAddress;
        this.identitySourceId = realm;

        // A session id that is null, zero or negative means no VPN session, and vpnSession stays
        // null. The type id is unboxed into VPNSession's short parameter, so a null type id with a
        // positive session id throws NullPointerException.
        if (vpnSessionId != null && vpnSessionId > 0) {
            // we have a vpn session
            vpnSession = new VPNSession(vpnSessionId, vpnSessionTypeId, vpnGroupPolicy, vpnConnectionProfile, vpnIp,
                    vpnClientOsName, vpnClientAppName);
        }

        // construct the ISESession object if there is at least one IS_ISE/IS_IE
        // attribute
        if (endpointId != null || securityId != null || locationIp != null) {
            // Any one non-null ISE attribute is enough; the others may stay null inside the
            // ISESession.
            iseSession = new ISESession(endpointId, securityId, locationIp);
        }

        // contruct the TSAgentSession object if there is at least one IS_TSA attribute
        if (startPatRange != null || startUserPat != null || endUserPat != null) {
            // Any one non-null port value creates the TSAgentSession, even if the other two are
            // null.
            tsAgentSession = new TSAgentSession(startPatRange, startUserPat, endUserPat);
        }
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Long loginTime) {
        this.loginTime = loginTime;
    }

    public TSAgentSession getTsAgentSession() {
        return tsAgentSession;
    }

    public void setTsAgentSession(TSAgentSession tsAgentSession) {
        this.tsAgentSession = tsAgentSession;
    }

    public VPNSession getVpnSession() {
        return vpnSession;
    }

    public void setVpnSession(VPNSession vpnSession) {
        this.vpnSession = vpnSession;
    }

    public ISESession getIseSession() {
        return iseSession;
    }

    public void setIseSession(ISESession iseSession) {
        this.iseSession = iseSession;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentitySourceId() {
        return identitySourceId;
    }

    public void setIdentitySourceId(String identitySourceId) {
        this.identitySourceId = identitySourceId;
    }

    public Integer getNetmapNum() {
        return netmapNum;
    }

    public void setNetmapNum(Integer netmapNum) {
        this.netmapNum = netmapNum;
    }
}
