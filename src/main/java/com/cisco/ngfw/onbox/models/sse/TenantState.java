/*
 * Holds a tenant's tenancy status and name, plus an optional list of tenants on the same device
 * that is kept out of JSON. The status passes through TenantStatus on construction to get its full
 * form. isDeviceClaimedByTenant counts any non-null status other than LTP, NOT_ENROLLED or
 * NOT_FOUND as claimed.
 */
package com.cisco.ngfw.onbox.models.sse;

import com.cisco.ngfw.onbox.external.sse.TenantStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tenancy status and name of a tenant, together with the list of tenants
 * which have claimed the same device.
 */
public class TenantState {

  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

  private final String status;

  private final String name;

  @JsonIgnore
  private List<TenantState> deviceTenantList; // Internal only, not serialized

  public static final String TENANT_STATE_OBJ = "tenantStateObj";

  /**
   * Leaves deviceTenantList null; only the three-argument constructor replaces a null list with an
   * empty one.
   */
  public TenantState(String status, String name) {
    this.status = setFinalTenancyValue(status);
    this.name = name;
  }

  public TenantState(String status, String name, List<TenantState> deviceTenantList) {
    this.status = setFinalTenancyValue(status);
    this.name = name;
    this.deviceTenantList = (deviceTenantList == null) ? Collections.emptyList() : deviceTenantList;
  }

  /**
   * When TenantStatus finds no matching full status, the lookup returns null and the raw input is
   * kept as given.
   */
  private String setFinalTenancyValue(String initStatus) {
    String fullTenancy = TenantStatus.getMatchingTenancyStatus(initStatus);

    return (fullTenancy == null) ? initStatus : fullTenancy;
  }

  public String getTenancyStatus() {
    return status;
  }

  public String getTenantName() {
    return name;
  }

  public List<TenantState> getDeviceTenantList() {
    return deviceTenantList;
  }

  @JsonIgnore
  public boolean isDeviceClaimedByTenant() {
    // A null status falls through to the not-claimed branch and returns false.
    if (status != null && !status.equals(TenantStatus.LTP.toString()) && !status
        .equals(TenantStatus.NOT_ENROLLED.toString()) && !status.equals(TenantStatus.NOT_FOUND
        .toString())) {
      LOGGER.info("LTP : Device is claimed by tenant:  {}", status);
      return true;
    } else {
      LOGGER.debug("LTP : Device is not claimed. Tenancy status:  {}", status);
    }

    return false;
  }
}
