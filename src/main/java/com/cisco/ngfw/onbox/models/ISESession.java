package com.cisco.ngfw.onbox.models;

/**
 * ISE session model.
 */
public class ISESession extends NestedEntity {

    /** ISE endpoint profile ID of the session. */
    private Long endpointProfileId;

    /** Security group ID of the endpoint session. */
    private Long securityGroupId;

    /** IP address of the endpoint session. */
    private String locationIp;

    /** 0-arg constructor. */
    public ISESession() {
        super();
    }

    /**
     * Instantiates a new ISE session.
     * @param endpointId
     *            the endpoint profile id
     * @param securityId
     *            the security group id
     * @param locationIpAddress
     *            the location ip address
     */
    public ISESession(Long endpointId, Long securityId, String locationIpAddress) {
        super();
        this.endpointProfileId = endpointId;
        this.securityGroupId = securityId;
        this.locationIp = locationIpAddress;
    }

    /**
     * Gets the endpoint profile id.
     *
     * @return the endpoint profile id
     */
    public Long getEndpointProfileId() {
        return endpointProfileId;
    }

    /**
     * Sets the endpoint profile id.
     *
     * @param endpointId
     *            the new endpoint profile id
     */
    public void setEndpointProfileId(Long endpointId) {
        this.endpointProfileId = endpointId;
    }

    /**
     * Gets the security group id.
     *
     * @return the security group id
     */
    public Long getSecurityGroupId() {
        return securityGroupId;
    }

    /**
     * Sets the security group id.
     *
     * @param securityId
     *            the new security group id
     */
    public void setSecurityGroupId(Long securityId) {
        this.securityGroupId = securityId;
    }

    /**
     * Gets the location ip.
     *
     * @return the location ip
     */
    public String getLocationIp() {
        return locationIp;
    }

    /**
     * Sets the location ip.
     *
     * @param locationIpAddress
     *            the new location ip
     */
    public void setLocationIp(String locationIpAddress) {
        this.locationIp = locationIpAddress;
    }
}
