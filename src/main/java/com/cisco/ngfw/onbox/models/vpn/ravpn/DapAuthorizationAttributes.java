/*
 * Describes one authorization record: a required record name, an action defaulting to CONTINUE, an
 * optional user message, an optional network access list and an optional non-negative priority.
 * Equality compares the name, action, message and priority, and compares the access list by uuid
 * only. hashCode uses a subset of these fields, which is what lets the HashSet held by DAPXml
 * collapse equal records.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;

import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.validator.constraints.Length;

public class DapAuthorizationAttributes extends NestedEntity {

    public enum DapAuthorizationAction {
        CONTINUE,
        TERMINATE,
        QUARANTINE
    }

    /**
     * The name must be present and 4 to 64 characters long, and must fit the object-name pattern,
     * so "abc" fails on length while "ab-1" passes.
     */
    @NotNull
    @Length(min = 4, max = 64, message = "VAL.DapXmlRecordNameInvalid")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String dapRecordName;

    private DapAuthorizationAction action = DapAuthorizationAction.CONTINUE;

    /**
     * The message may be null; when present it is at most 490 characters and contains no
     * semicolon, line break or HTML.
     */
    @Length(max = 490, message = "VAL.DapXmlUserMssgInvalid")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String message;
    @Valid
    private ExtendedAccessList networkAcl;
    @Valid
    @Min(value = 0)
    private Integer priority;

    public String getDapRecordName() {
        return dapRecordName;
    }

    public void setDapRecordName(String dapRecordName) {
        this.dapRecordName = dapRecordName;
    }

    public DapAuthorizationAction getAction() {
        return action;
    }

    public void setAction(DapAuthorizationAction action) {
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ExtendedAccessList getNetworkAcl() {
        return networkAcl;
    }

    public void setNetworkAcl(ExtendedAccessList networkAcl) {
        this.networkAcl = networkAcl;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * Hashes the name, action, message and access-list uuid but not the priority. Equal objects
     * also match on all of these, so the equals/hashCode contract holds; records that differ only
     * in priority simply share a hash.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder hashBuilder = new HashCodeBuilder();
        hashBuilder.append(this.getDapRecordName())
                .append(this.getAction())
                .append(this.getMessage());
        // The guard keeps a null access list from throwing, and a null list then adds nothing to
        // the hash, which matches areAclsEqual treating two null lists as equal.
        if (this.getNetworkAcl() != null) {
            hashBuilder.append(this.getNetworkAcl().getUuid());
        }
        return hashBuilder.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Any subclass instance also passes the instanceof check, and the comparison goes through
        // getters rather than fields.
        if (obj == null || !(obj instanceof DapAuthorizationAttributes)) {
            return false;
        }

        final DapAuthorizationAttributes other = (DapAuthorizationAttributes) obj;
        return Objects.equals(this.getDapRecordName(), other.getDapRecordName()) &&
            Objects.equals(this.getAction(), other.getAction()) &&
            areAclsEqual(other.getNetworkAcl()) &&
            Objects.equals(this.getMessage(), other.getMessage()) &&
            Objects.equals(this.getPriority(), other.getPriority());
    }

    /**
     * Compares access lists by uuid rather than by content. Both null gives true, exactly one null
     * gives false, and two lists with the same uuid are equal even if their other fields differ.
     */
    private boolean areAclsEqual(final ExtendedAccessList other) {
        //compare uuid's of the non-null networkACL's
        if (this.getNetworkAcl() != null) {
            return (other == null) ? false : Objects.equals(this.getNetworkAcl().getUuid(), other.getUuid());
        } else {
            return (other == null);
        }
    }
}
