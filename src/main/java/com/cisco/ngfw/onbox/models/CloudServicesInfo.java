/*
 * Operational model reporting the device's cloud services state: the portal URL, status text and
 * description, region, enrollment account type, the tenant the device is registered to, and
 * tenants found for other devices. It holds data through plain getters and setters with no
 * validation. Most string fields start as empty strings, but the tenant status and the
 * other-tenant list start as null.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.sse.TenantState;

import java.util.List;

public class CloudServicesInfo extends OperationalEntity {

    /**
     * Starts as an empty string rather than null, so readers get "" until a URL is set; a setter
     * can still store null.
     */
    private String servicesPortalURL = "";

    private String status = "";

    private String statusDescription = "";

    private CloudRegion cloudRegion;

    private CloudEnrollment.AccountType accountType;

    private String registeredTenantName = "";

    /**
     * Unlike the other string fields, this has no empty default and stays null until it is set.
     */
    private String registeredTenantStatus;

    /**
     * Null means no list was supplied, which is different from an empty list.
     */
    private List<TenantState> otherDeviceTenants = null;

    public String getServicesPortalURL() {
        return servicesPortalURL;
    }

    public void setServicesPortalURL(String servicesPortalURL) {
        this.servicesPortalURL = servicesPortalURL;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public CloudRegion getCloudRegion() {
        return cloudRegion;
    }

    public void setCloudRegion(CloudRegion cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

    public CloudEnrollment.AccountType getAccountType() {
        return this.accountType;
    }

    public void setAccountType(CloudEnrollment.AccountType accountType) {
        this.accountType = accountType;
    }

    public String getRegisteredTenantName() {
        return this.registeredTenantName;
    }

    public void setRegisteredTenantName(String tenantName) {
        this.registeredTenantName = tenantName;
    }

    public String getRegisteredTenantStatus() {
        return this.registeredTenantStatus;
    }

    public void setRegisteredTenantStatus(String tenantStatus) {
        this.registeredTenantStatus = tenantStatus;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public List<TenantState> getOtherDeviceTenants() {
        return this.otherDeviceTenants;
    }

    public void setOtherDeviceTenants(List<TenantState> otherDeviceTenants) {
        this.otherDeviceTenants = otherDeviceTenants;
    }

}
