package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Class to capture rules addition and deletion during custom rule file import
 */
@ApiViewerModel(formatType = ApiViewerModel.FormatType.SHORT)
public class IntrusionGroupRuleUpdate extends OperationalEntity {

    /**
     * Both lists can be null when never set.
     */
    private List<IntrusionRule> addRuleReferences;

    private List<IntrusionRule> deleteRuleReferences;

    /**
     * Exposes the version of this entity in JSON.
     * @return Version ID string
     */
    @Override
    @JsonIgnore(false)
    public String getVersion() {
        return super.getVersion();
    }

    public List<IntrusionRule> getAddRuleReferences() {
        return addRuleReferences;
    }

    public void setAddRuleReferences(List<IntrusionRule> addRuleReferences) {
        this.addRuleReferences = addRuleReferences;
    }

    public List<IntrusionRule> getDeleteRuleReferences() {
        return deleteRuleReferences;
    }

    public void setDeleteRuleReferences(List<IntrusionRule> deleteRuleReferences) {
        this.deleteRuleReferences = deleteRuleReferences;
    }
}
