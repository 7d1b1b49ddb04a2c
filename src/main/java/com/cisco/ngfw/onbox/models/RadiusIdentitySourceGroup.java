/*
 * Groups RADIUS identity sources under one identity source, with settings for failed attempts,
 * dead time, an optional Active Directory realm and dynamic authorization. The member sources are
 * kept as objects in one list, and as UUID strings in a second list that is hidden from JSON.
 * Neither setter updates the other list. Each numeric setting has an inclusive range and a
 * default.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

public class RadiusIdentitySourceGroup extends IdentitySourceBase
{
    /**
     * Inclusive range 1 to 5, default 3.
     */
    @Range(min = 1, max = 5, message = "VAL.invalidAAARadiusMaxFailedAttempts")
    private Integer maxFailedAttempts = 3;

    /**
     * Unlike the attempt count, zero is allowed here: range 0 to 1440, default 10.
     */
    @Range(min = 0, max = 1440, message = "VAL.invalidAAARadiusGroupDeadtime")
    private Integer deadTime = 10;

    /**
     * Same naming rule as a single RADIUS source: required, at most 128 characters, and starting
     * with a letter, digit or underscore.
     */
    @NotNull
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String name;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Starts empty rather than null, and carries no element or size constraints.
     */
    private List<RadiusIdentitySource> radiusIdentitySources = new ArrayList<RadiusIdentitySource>();

    private ActiveDirectoryRealm activeDirectoryRealm;

    private boolean enableDynamicAuthorization = false;

    /**
     * The range is checked whether or not enableDynamicAuthorization is set, so 80 fails even with
     * the feature off; null passes.
     */
    @Range(min = 1024, max = 65535, message = "AAA.invalidDynamicAuthorizationPort")
    private Integer dynamicAuthorizationPort = 1700;

    /**
     * JsonIgnore keeps this list out of JSON reads and writes; 16 is only the initial capacity,
     * not a limit.
     */
    @JsonIgnore
    private List<String> radiusIdentitySourceUuids = new ArrayList<String>(16);

    public List<String> getRadiusIdentitySourceUuids()
    {
        return radiusIdentitySourceUuids;
    }

    public void setRadiusIdentitySourceUuids(List<String> radiusIdentitySourceUuids)
    {
        this.radiusIdentitySourceUuids = radiusIdentitySourceUuids;
    }

    public Integer getDeadTime()
    {
        return deadTime;
    }

    public void setDeadTime(Integer deadTime)
    {
        this.deadTime = deadTime;
    }

    public Integer getMaxFailedAttempts()
    {
        return maxFailedAttempts;
    }

    public void setMaxFailedAttempts(Integer maxFailedAttempts)
    {
        this.maxFailedAttempts = maxFailedAttempts;
    }

    public List<RadiusIdentitySource> getRadiusIdentitySources()
    {
        return radiusIdentitySources;
    }

    public void setRadiusIdentitySources(List<RadiusIdentitySource> radiusIdentitySources)
    {
        this.radiusIdentitySources = radiusIdentitySources;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public ActiveDirectoryRealm getActiveDirectoryRealm()
    {
        return activeDirectoryRealm;
    }

    public void setActiveDirectoryRealm(ActiveDirectoryRealm activeDirectoryRealm)
    {
        this.activeDirectoryRealm = activeDirectoryRealm;
    }

    public boolean isEnableDynamicAuthorization()
    {
        return enableDynamicAuthorization;
    }

    public void setEnableDynamicAuthorization(boolean enableDynamicAuthorization)
    {
        this.enableDynamicAuthorization = enableDynamicAuthorization;
    }

    public Integer getDynamicAuthorizationPort()
    {
        return dynamicAuthorizationPort;
    }

    public void setDynamicAuthorizationPort(Integer dynamicAuthorizationPort)
    {
        this.dynamicAuthorizationPort = dynamicAuthorizationPort;
    }
}
