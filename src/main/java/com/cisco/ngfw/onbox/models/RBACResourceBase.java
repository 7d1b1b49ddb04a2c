/*
 * Supplies the read-only, validated name shared by single resources and resource groups, and
 * orders them by name and then uuid so they can sit in sorted sets.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.google.common.collect.ComparisonChain;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;
import org.springframework.data.annotation.ReadOnlyProperty;

/**
 * Base class for RBACResource {@link RBACResource} and RBACResourceGroup {@link RBACResourceGroup}
 */
@NodeEntity
public abstract class RBACResourceBase extends ManagementEntity implements Comparable<Object> {

    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null name or uuid compares as an empty string, so nameless resources sort first. For
     * example, equal names "acl" with uuids "a1" and "b2" give a negative result. Equal name and
     * uuid give 0, and a TreeSet then keeps only one of them. Comparing with an object of another
     * type throws ClassCastException from the cast.
     */
    @Override
    public int compareTo(Object other) {
        RBACResourceBase o = (RBACResourceBase) other;
        String thisName = null == this.getName() ? "" : this.getName();
        String thatName = null == o.getName() ? "" : o.getName();
        String thisUuid = null == this.getUuid() ? "" : this.getUuid();
        String thatUuid = null == o.getUuid() ? "" : o.getUuid();

        return ComparisonChain.start().compare(thisName, thatName).compare(thisUuid, thatUuid).result();
    }
}
