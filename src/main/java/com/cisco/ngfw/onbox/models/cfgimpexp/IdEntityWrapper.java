/*
 * Carries one entity from an import file, together with the action to apply and optional placement
 * details: old name, parent id or name, and index. Jackson picks the wrapped entity's concrete
 * class from that entity's own type property. Optional fields that are null are left out when
 * serialized. The wrapper never reports a uuid of its own.
 */
package com.cisco.ngfw.onbox.models.cfgimpexp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import javax.validation.constraints.Pattern;

/**
 * Wrapper class for IdEntity used to import entities from config file.
 *
 */
@SuppressWarnings("unused")
public class IdEntityWrapper extends OperationalEntity {
    /**
     * One of three actions can be given; the field holding it may also stay null.
     */
    public enum IdEntityWrapperActionType {
        CREATE,
        EDIT,
        DELETE
    }

    /**
     * NON_NULL on this field and the other optional fields omits them from JSON output while they
     * are null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private IdEntityWrapperActionType action = null;  // create/edit/delete action-type.

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String oldName = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String parentId = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String parentName = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer index = null;

    /**
     * EXISTING_PROPERTY means the type id is read from the "type" property already present in the
     * entity's JSON, and no extra property is written on output. EntityTypeResolver maps that id
     * to an IdEntity subclass.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
    @JsonTypeIdResolver(EntityTypeResolver.class)
    private IdEntity data = null;  // actual entity-data.

    /**
     * Always returns null and is hidden from JSON, so a wrapper never exposes or serializes a
     * uuid, whatever the inherited state holds.
     */
    @JsonIgnore
    @Override
    public String getUuid() {
        return null;
    }

    public IdEntityWrapperActionType getAction() {
        return action;
    }

    public void setAction(IdEntityWrapperActionType action) {
        this.action = action;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public IdEntity getData() {
        return data;
    }

    public void setData(IdEntity data) {
        this.data = data;
    }
}
