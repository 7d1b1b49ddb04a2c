/*
 * Operational entity describing one performance tier: whether it is the default, plus memory, rate
 * limit, core count, VPN limit and minimum core values. The default flag is read and written in
 * JSON under the name default, not defaultTier.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PerformanceTier extends OperationalEntity {

    /**
     * Holds null, so any code comparing against it needs a null-safe check.
     */
    public static final String LEGACY_UUID = null;
    /**
     * Starts as FALSE and the setter takes a primitive, so the unboxing in isDefaultTier does not
     * meet null through these methods.
     */
    @JsonProperty("default")
    private Boolean defaultTier = Boolean.FALSE;
    private String totalMemory;
    private Integer coreNumber;
    private String rateLimit;
    private Integer vpnLimit;
    private Integer minLinaCores;


    public PerformanceTier() {

    }

    public boolean isDefaultTier() {
        return defaultTier;
    }

    public void setDefaultTier(boolean defaultTier) {
        this.defaultTier = defaultTier;
    }

    public String getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(String totalMemory) {
        this.totalMemory = totalMemory;
    }

    public Integer getCoreNumber() {
        return coreNumber;
    }

    public void setCoreNumber(Integer coreNumber) {
        this.coreNumber = coreNumber;
    }

    public String getRateLimit() {
        return rateLimit;
    }

    public void setRateLimit(String rateLimit) {
        this.rateLimit = rateLimit;
    }

    public Integer getVpnLimit() {
        return vpnLimit;
    }

    public void setVpnLimit(Integer vpnLimit) {
        this.vpnLimit = vpnLimit;
    }

    public Integer getMinLinaCores() {
        return minLinaCores;
    }

    public void setMinLinaCores(Integer minLinaCores) {
        this.minLinaCores = minLinaCores;
    }

}
