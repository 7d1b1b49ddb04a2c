/*
 * Holds the best-path selection options of a BGP process as a nested entity: a default local
 * preference and four switches for MED and router-ID comparison. Every field starts at the default
 * its description gives, 100 or false. A freshly built instance therefore already satisfies its
 * @NotNull checks. A setter that receives null stores it unchanged, and only validation then
 * rejects it.
 */
package com.cisco.ngfw.onbox.models.routing.bgp;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class BGPBestPath extends NestedEntity{

    /**
     * The bound 4294967295 is the full unsigned 32-bit span, beyond an int's 2147483647, which is
     * why the field is a Long; 4294967296 or -1 is rejected with the notInRange message.
     */
    @NotNull(message = "VAL.nullValue")
    @Range(min = 0, max = 4294967295L, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Value indicates the local preference number. Higher value indicates higher preference." +
            "Ranges from 0 to 4294967295. Default is 100")
    private Long defaultLocalPreferenceValue = 100L;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, enables Multi Exit Discriminator (MED) comparison among paths learned from " +
            "neighbors in different autonomous systems. Default is false.")
    private Boolean alwaysCompareMed = false;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, compares between similar routes received from external BGP (eBGP) peers during the best path selection process " +
            "and switch the best path to the route with the lowest router ID. Default is false. " +
            "Default value is false.")
    private Boolean bestPathCompareRouterId = false;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, selects the best MED path advertised from the neighboring AS. " +
            "Default is false.")
    private Boolean deterministicMed = false;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, sets a path with a missing MED attribute as the least preferred path. " +
            "Default is false.")
    private Boolean bestPathMedMissingAsWorst = false;

    public Long getDefaultLocalPreferenceValue() {
        return defaultLocalPreferenceValue;
    }

    public void setDefaultLocalPreferenceValue(Long defaultLocalPreferenceValue) {
        this.defaultLocalPreferenceValue = defaultLocalPreferenceValue;
    }

    public Boolean getAlwaysCompareMed() {
        return alwaysCompareMed;
    }

    public void setAlwaysCompareMed(Boolean alwaysCompareMed) {
        this.alwaysCompareMed = alwaysCompareMed;
    }

    public Boolean getBestPathCompareRouterId() {
        return bestPathCompareRouterId;
    }

    public void setBestPathCompareRouterId(Boolean bestPathCompareRouterId) {
        this.bestPathCompareRouterId = bestPathCompareRouterId;
    }

    public Boolean getDeterministicMed() {
        return deterministicMed;
    }

    public void setDeterministicMed(Boolean deterministicMed) {
        this.deterministicMed = deterministicMed;
    }

    public Boolean getBestPathMedMissingAsWorst() {

        return bestPathMedMissingAsWorst;
    }

    public void setBestPathMedMissingAsWorst(Boolean bestPathMedMissingAsWorst) {
        this.bestPathMedMissingAsWorst = bestPathMedMissingAsWorst;
    }
}
