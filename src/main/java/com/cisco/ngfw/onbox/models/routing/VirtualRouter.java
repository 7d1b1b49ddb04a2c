/*
 * Models a virtual router as a named config entity with a description, a sorted set of attached
 * interfaces, a system-defined flag and a static-route container UUID that is kept out of JSON.
 * Bean Validation constraints sit on the name getter and the description field. Their message
 * strings carry the rejected value and the limit after pipe separators. The flag decides what
 * userEditable reports.
 */
package com.cisco.ngfw.onbox.models.routing;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Lists interfaceId as this type's filter key for HTTP API queries.
 */
@ApiHttpFilterKeys({"interfaceId"})
public class VirtualRouter extends ConfigEntity implements ExportToSqlite {
    public static final int MAX_VRF_NAME_LENGTH = 128;
    public static final int MAX_VRF_DESCRIPTION_LENGTH = 200;

    // Defaults to false, so a new router counts as user-defined; setIsSystemDefined accepts null,
    // which @NotNull flags on validation and which makes userEditable throw a NullPointerException
    // when unboxed.
    @NotNull
    private Boolean isSystemDefined = Boolean.FALSE;

    @Length(max = MAX_VRF_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String description;

    // A TreeSet keeps interfaces in the element type's natural order and collapses entries that
    // compare equal; setInterfaces stores the caller's set reference as given.
    private SortedSet<AddressableNetworkInterface> interfaces = new TreeSet<>();

    @JsonIgnore
    private String staticRouteContainerUuid;

    // Overriding the getter attaches these constraints to the name inherited from ConfigEntity;
    // the pattern needs a letter, digit or underscore first, then also allows dots, plus signs and
    // hyphens, so "vrf-1.a" passes and "-vrf" or "my vrf" fail.
    @Override
    @NotBlank(message = "VAL.emptyValue")
    @Length(max = MAX_VRF_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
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

    public SortedSet<AddressableNetworkInterface> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(SortedSet<AddressableNetworkInterface> interfaces) {
        this.interfaces = interfaces;
    }

    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    // Plain negation of the flag: system-defined routers are reported as not editable by users.
    public boolean userEditable() {
        return !isSystemDefined;
    }

    public String getStaticRouteContainerUuid() {
        return staticRouteContainerUuid;
    }

    public void setStaticRouteContainerUuid(String staticRouteContainerUuid) {
        this.staticRouteContainerUuid = staticRouteContainerUuid;
    }
}
