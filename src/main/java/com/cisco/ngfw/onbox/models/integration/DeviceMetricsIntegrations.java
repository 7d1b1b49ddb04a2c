/*
 * Models a persisted configuration entity that sends device metrics to Azure Application Insights
 * targets. It holds a name, a description, a device identifier, and two lists: the targets and the
 * metric settings entries. All rules live in Bean Validation annotations. @Valid on each list
 * carries validation into every element, so an invalid nested target or settings entry rejects the
 * whole entity.
 */
package com.cisco.ngfw.onbox.models.integration;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.azure.AzureApplicationInsights;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.Index;

public class DeviceMetricsIntegrations extends ManagementEntity implements SaveAndApply, NotDeployable {

    /**
     * The name is indexed for graph lookups and must be non-null, non-empty and at most 128
     * characters. It must start with a letter, digit or underscore and continue with those or with
     * '.', '+' or '-'. For example, "edge_1.metrics" passes, while "-edge" fails the first
     * pattern. A ';' breaks both patterns, so each pattern's message is reported.
     */
    @Index
    @NotNull(message = "VAL.nullValue")
    @NotEmpty(message = "VAL.emptyValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern.List(value = {
            @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*",
                    message = "VAL.invalidObjectName|${validatedValue}|"),
            @Pattern(regexp = "^((?!;).)*$",
                    message = "VAL.containsInvalidChar") })
    private String name;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<AzureApplicationInsights> integrationTargets = new ArrayList<>();

    /**
     * Unlike the name, the device identifier has no character-class pattern. Only ';' and HTML are
     * rejected, and it is capped at 64 characters.
     */
    @NotNull(message = "VAL.nullValue")
    @NotEmpty(message = "VAL.emptyValue")
    @Length(max = 64, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    private String deviceIdentifier;

    /**
     * Follows the same null and empty rules as integrationTargets.
     */
    @Valid
    @NotNull(message = "VAL.nullValue")
    private List<MetricSettings> metricSettings = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored list itself, so callers that change it change this entity.
     */
    public List<AzureApplicationInsights> getIntegrationTargets() {
        return integrationTargets;
    }

    public void setIntegrationTargets(List<AzureApplicationInsights> integrationTargets) {
        this.integrationTargets = integrationTargets;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public List<MetricSettings> getMetricSettings() {
        return metricSettings;
    }

    public void setMetricSettings(List<MetricSettings> metricSettings) {
        this.metricSettings = metricSettings;
    }
}
