/*
 * Stores one Azure Application Insights integration as a management entity marked NotDeployable: a
 * name, a description, an encrypted instrumentation key, a region and an optional custom URL. Bean
 * Validation annotations on the fields define the rules. Their message strings append
 * "|"-separated arguments to the key, such as the rejected value and the limit.
 */
package com.cisco.ngfw.onbox.models.azure;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.Index;

/**
 * Azure Application Insights
 */
public class AzureApplicationInsights extends ManagementEntity implements NotDeployable {

    @Index
    @NotNull(message = "VAL.nullValue")
    @NotEmpty(message = "VAL.emptyValue")
    @Length(max = 128, message = "VAL.stringTooLong" + "|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern.List({
            @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName" + "|${validatedValue}|"),
            @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    })
    private String name;

    @Length(max = 200, message = "VAL.stringTooLong" + "|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    @Valid
    private EncryptedString instrumentationKey;

    /**
     * Defaults to DEFAULT, so a new object has a region even if none is set, though setRegion can
     * still store null.
     */
    private Region region = Region.DEFAULT;

    /**
     * Only HTML and semicolons are rejected here; a null URL passes both checks.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String customURL;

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

    public EncryptedString getInstrumentationKey() {
        return instrumentationKey;
    }

    public void setInstrumentationKey(EncryptedString instrumentationKey) {
        this.instrumentationKey = instrumentationKey;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public String getCustomURL() {
        return customURL;
    }

    public void setCustomURL(String customURL) {
        this.customURL = customURL;
    }
}
