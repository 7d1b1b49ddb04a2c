/*
 * Groups the variables attached at one qualified path of a line and defines equality by content:
 * two sets are equal when their qualifiedPath strings match and MAPPER yields the same set of
 * name:value strings. Entity-typed variables contribute the uuid of their entity value, others
 * their value or, when that is null, their default; selfId and enabled play no part in equality.
 */
package com.cisco.ngfw.onbox.models.cli.smartcli;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A group of SmartCLIVariables at one qualified path of a SmartCLI line.
 *
 */
public class SmartCLIVariableSet extends NestedEntity {

    // Maps a set to "name:value" strings of its variables that have a value, used for equality
    private static final Function<SmartCLIVariableSet, Set<String>> MAPPER = variableSet -> variableSet.smartCLIVariables
            .stream()
            .filter(v -> v.getVariableType().getMetaType() == VariableType.Metatype.ENTITY ? v.getEntityValue() != null
                    : Utils.anyNotNull(new Object[]{v.getValue(), v.getDefaultValue()}))
            .map(v -> String.format("%s:%s", v.getName(), v.getVariableType().getMetaType() == VariableType.Metatype.ENTITY
                    ? v.getEntityValue().getUuid() : v.getValue() == null ? v.getDefaultValue() : v.getValue()))
            .collect(Collectors.toSet());

    /**
     * Needs a leading slash and at least four characters ending in a word character, so "/a/b" and
     * "/acl" pass while "/ab" and "/a/" fail.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^/\\w[/\\w]+\\w$", message = "VAL.invalidQualifiedPath|${validatedValue}|")
    private String qualifiedPath;

    /**
     * Has no default, so a newly built set fails validation until an id is assigned.
     */
    @NotNull
    private Integer selfId;

    @NotNull
    private Boolean enabled = Boolean.FALSE;

    @Valid
    private List<SmartCLIVariable> smartCLIVariables = new ArrayList<>();

    public List<SmartCLIVariable> getSmartCLIVariables() {
        return smartCLIVariables;
    }

    public void setSmartCLIVariables(List<SmartCLIVariable> smartCLIVariables) {
        this.smartCLIVariables = smartCLIVariables;
    }

    public String getQualifiedPath() {
        return qualifiedPath;
    }

    public void setQualifiedPath(String qualifiedPath) {
        this.qualifiedPath = qualifiedPath;
    }

    public Integer getSelfId() {
        return selfId;
    }

    public void setSelfId(Integer selfId) {
        this.selfId = selfId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Uses the same inputs as equals, so equal sets share a hash; changing the path or variables
     * while a set sits in a hash-based collection leaves it under a stale hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.qualifiedPath, MAPPER.apply(this));
    }

    /**
     * Variable order is ignored because MAPPER collects into a set, and a variable named port with
     * a null value and default "10" maps to the same string as one whose value is "10".
     */
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof SmartCLIVariableSet
                && this.qualifiedPath.equals(((SmartCLIVariableSet) obj).qualifiedPath)
                && MAPPER.apply(this).equals(MAPPER.apply((SmartCLIVariableSet) obj));
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
