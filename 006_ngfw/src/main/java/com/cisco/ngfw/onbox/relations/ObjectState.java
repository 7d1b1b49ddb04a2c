package com.cisco.ngfw.onbox.relations;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;

@FtsIgnore
public enum ObjectState {
    /**
     * Marked FtsIgnore, so state values never enter the search index string.
     */
    COMMITTED,

    /** Entity has been marked for deployment */
    DEPLOYING,
    /** Entity has been deployed */
    DEPLOYED,
}
