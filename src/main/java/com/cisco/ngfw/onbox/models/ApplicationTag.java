/*
 * Tag attachable to applications; JSON "nodeId" is ignored, and constructors pass id, name and
 * description to TagBase.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Tag Entity class.
 *
 */
@JsonIgnoreProperties(value = {"nodeId"})
public class ApplicationTag extends TagBase {

    public ApplicationTag(Long tagId, String tagName, String tagDescription) {
        super(tagId, tagName, tagDescription);
    }

    public ApplicationTag() {
        super();
    }
}
