/*
 * A single installed hotfix, identified by its name, with a flag for whether a later patch has
 * overlapped it. PatchHistoryUtils creates these entries and sets the flag while it reads the
 * patch history.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.validation.constraints.Pattern;

/**
 * These properties, including the inherited id, are left out when serialized.
 */
@JsonIgnoreProperties({"version", "type", "uuid", "id"})
public class HotFixInfo  extends ConfigEntity implements ExternalData {

    // The regex rejects any name that contains a semicolon, and the second annotation rejects any
    // HTML. The same checks are repeated on the getter, so validation applies through either
    // access path.
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;
    // True once a later main release, upgrade, pre-install, unreadable line or same-prefix hotfix
    // has superseded this hotfix.
    private boolean patchOverlap;

    /**
     *	@return the name
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return name;
    }

    /**
     *	@param  name    the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean getPatchOverlap() {
        return patchOverlap;
    }

    public void setPatchOverlap(boolean patchOverlap) {
        this.patchOverlap = patchOverlap;
    }

    @Override
    public String toString() {

        // For example, a name of BC-12 that has not been overlapped gives {name=BC-12,
        // patchOverlap=false}.
        StringBuilder description = new StringBuilder(256);
        description.append("{name=").append(getName());
        description.append(", patchOverlap=").append(getPatchOverlap());
        description.append('}');
        return description.toString();
    }
}
