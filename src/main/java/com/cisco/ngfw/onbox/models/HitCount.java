package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * Operational DTO for Hit Count.
 *
 */
@ApiHttpFilterKeys({"ids", "fetchZeroHitCount"})
public class HitCount extends OperationalEntity {

    // This is captured once during construction from getUuid, so later uuid changes are not
    // reflected here.
    @JsonIgnore
    String uuid = getUuid();

    /**
     * The hit count.
     */
    private Long hitCount = 0L;

    /**
     * AC rule which has this hit count.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private AccessRuleInfo rule;

    /**
     * First hit time stamp for this hit count.
     */
    private String firstHitTimeStamp;

    /**
     * Last hit time stamp for this hit count.
     */
    private String lastHitTimeStamp;

    /**
     * Time stamp of the last fetch of the hit count data.
     */
    private String lastFetchTimeStamp;

    public Long getHitCount() {
        return this.hitCount;
    }

    public void setHitCount(Long hitCount) {
        this.hitCount = hitCount;
    }

    public String getFirstHitTimeStamp() {
        return this.firstHitTimeStamp;
    }

    public void setFirstHitTimeStamp(String firstHitTimeStamp) {
        this.firstHitTimeStamp = firstHitTimeStamp;
    }

    public String getLastHitTimeStamp() {
        return this.lastHitTimeStamp;
    }

    public void setLastHitTimeStamp(String lastHitTimeStamp) {
        this.lastHitTimeStamp = lastHitTimeStamp;
    }

    public String getLastFetchTimeStamp() {
        return this.lastFetchTimeStamp;
    }

    public void setLastFetchTimeStamp(String lastFetchTimeStamp) {
        this.lastFetchTimeStamp = lastFetchTimeStamp;
    }

    public AccessRuleInfo getRule() {
        return this.rule;
    }

    public void setRule(AccessRuleInfo rule) {
        this.rule = rule;
    }

    /**
     * Initializes AC rule info for this Hit Count
     */
    public void initAcRule(){
        // Replaces any existing rule with an empty one.
        this.rule = new AccessRuleInfo();
    }

    /**
     * Two HitCount objects are equal when both have a rule with the same rule id
     * and they have the same hit count and first and last hit time stamps.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (!(obj instanceof HitCount)) {
            return isEqual;
        }

        HitCount hc = (HitCount) obj;

        // If either rule is null the result is always false, even for the same instance. Rule ids
        // are compared with ==, which compares values for primitives and references for boxed ids.
        // The last fetch time is ignored.
        if ((this.getRule() != null) && (hc.getRule() != null)
                && (this.getRule().getDeviceRuleId() == hc.getRule().getDeviceRuleId())
                && Objects.equals(this.getHitCount(), hc.getHitCount()) && (Objects.equals(
                        this.getFirstHitTimeStamp(), hc.getFirstHitTimeStamp()))
                && (Objects.equals(this.getLastHitTimeStamp(), hc.getLastHitTimeStamp()))) {
            isEqual = true;
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Derived from the hit count and time stamps, which are compared in equals.
        return Objects.hash(this.getHitCount(), this.getFirstHitTimeStamp(), this.getLastHitTimeStamp());
    }

}
