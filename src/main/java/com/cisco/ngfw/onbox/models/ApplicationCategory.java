/*
 * Category of applications; the constructor passes id, name and description straight to TagBase.
 */
package com.cisco.ngfw.onbox.models;

/**
 * Category Entity class.
 *
 */
public class ApplicationCategory extends TagBase {

    public ApplicationCategory(Long tagId, String tagName, String tagDescription) {
        super(tagId, tagName, tagDescription);
    }

    public ApplicationCategory() {
        super();
    }
}
