/*
 * Model holding the post-upgrade dialog flag, which starts false, and a feature list that starts
 * empty and is passed by reference.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the dialog after an upgrade is shown, and the features it names.
 */
public class PostUpgradeFlags extends ManagementEntity {

    /**
     * Boxed, so setShowPostUpgradeDialog(null) is accepted, and a caller unboxing the getter's
     * result would then throw.
     */
    private Boolean showPostUpgradeDialog = Boolean.FALSE;

    private List<String> featureList = new ArrayList<>();

    public Boolean getShowPostUpgradeDialog() {
        return showPostUpgradeDialog;
    }

    public void setShowPostUpgradeDialog(Boolean showPostUpgradeDialog) {
        this.showPostUpgradeDialog = showPostUpgradeDialog;
    }

    public List<String> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<String> featureList) {
        this.featureList = featureList;
    }
}
