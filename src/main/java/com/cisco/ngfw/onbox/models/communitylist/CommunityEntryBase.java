/*
 * Holds the action shared by standard and expanded community entries. It starts as
 * EntryAction.PERMIT, so only an explicit setAction(null) fails the not-null check.
 */
package com.cisco.ngfw.onbox.models.communitylist;

import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;

/**
 * The type Community entry base.
 *
 */
public class CommunityEntryBase extends NestedEntity {

    @NotNull(message = "VAL.nullValue")
    private EntryAction action = EntryAction.PERMIT;

    public EntryAction getAction() {
        return action;
    }

    public void setAction(EntryAction action) {
        this.action = action;
    }

}
