/*
 * Holds the five EIGRP metric components applied to redistributed routes, each a nullable wrapper.
 * The setters store any value, including null, and the allowed ranges are enforced by Bean
 * Validation only when the object is validated.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import org.hibernate.validator.constraints.Range;

public class EigrpRouteMetric extends NestedEntity {

    @Range(min = 1, max = 4294967295L)
    @JsonPropertyDescription("A Long represents the bandwidth in Kbits per second. Defaults to 1.")
    private Long bandwidth;

    @Range(min = 0, max = 4294967295L)
    @JsonPropertyDescription("A Long represents the delay metric in 10 microsecond units.")
    private Long delay;

    /**
     * Reliability accepts 0, while effectiveBandwidth below starts at 1, so a value of 0 passes
     * here but fails there.
     */
    @Range(min = 0, max = 255)
    @JsonPropertyDescription("An Integer represents the reliability Metric Value. The value of 255 indicates 100% reliable.")
    private Integer reliability;

    @Range(min = 1, max = 255)
    @JsonPropertyDescription("An Integer represents the effective bandwidth metric (Loading) where 255 is 100% loaded.")
    private Integer effectiveBandwidth;

    @Range(min = 1, max = 65535)
    @JsonPropertyDescription("An Integer represents the Maximum Transmission Unit metric of the path.")
    private Integer pathMTU;

    public Long getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(Long bandwidth) {
        this.bandwidth = bandwidth;
    }

    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

    public Integer getReliability() {
        return reliability;
    }

    public void setReliability(Integer reliability) {
        this.reliability = reliability;
    }

    public Integer getEffectiveBandwidth() {
        return effectiveBandwidth;
    }

    public void setEffectiveBandwidth(Integer effectiveBandwidth) {
        this.effectiveBandwidth = effectiveBandwidth;
    }

    public Integer getPathMTU() {
        return pathMTU;
    }

    public void setPathMTU(Integer pathMTU) {
        this.pathMTU = pathMTU;
    }
}
