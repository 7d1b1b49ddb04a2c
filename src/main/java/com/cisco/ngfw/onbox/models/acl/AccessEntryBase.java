/*
 * Holds the entry action shared by the standard and extended access entries; a new entry starts as
 * PERMIT, and validation rejects an explicit null.
 */
package com.cisco.ngfw.onbox.models.acl;

import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;

public class AccessEntryBase extends NestedEntity {

	@NotNull(message = "VAL.nullValue")
	private EntryAction action = EntryAction.PERMIT;

	public EntryAction getAction() {
		return action;
	}

	public void setAction(EntryAction action) {
		this.action = action;
	}

}
