/*
 * A graph node for a tag. It reuses the id, name and description fields of ApplicationBase, and
 * isSame compares two tags.
 */
package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class TagBase extends ApplicationBase implements DbEntityReference {

    public TagBase(Long tagId, String tagName, String tagDescription) {
        this.appId = tagId;
        this.name = tagName;
        this.description = tagDescription;
    }

    public TagBase() {
        super();
    }

    @Override
    public boolean isSame(Object other) {
        // isSame needs the exact same runtime class, so a subclass and its parent never match. It
        // then compares appId and name and ignores description. For example, two tags with id 5
        // and name "x" match even if their descriptions differ.
        if (other != null && other instanceof TagBase
                && this.getClass().equals(other.getClass())) {
            TagBase tag = (TagBase) other;
            if (this.appId.equals(tag.appId) && this.name.equals(tag.name)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
