package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationTag;

/**
 * A tag or category of an application entry: its id and whether it is a "tag" or a "category".
 */
public class ApplicationTagEOData {

    private Long tagId;

    private String tagType;

    public ApplicationTagEOData(ApplicationTag applicationTag) {
        this.tagId = applicationTag.getAppId();
        this.tagType = "tag";
    }

    public ApplicationTagEOData(ApplicationCategory applicationCategory) {
        this.tagId = applicationCategory.getAppId();
        this.tagType = "category";
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }
}
