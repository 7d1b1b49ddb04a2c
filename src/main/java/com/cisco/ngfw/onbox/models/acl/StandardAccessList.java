/*
 * Models a standard access list template as a list of standard entries, kept in the order they
 * were added.
 */
package com.cisco.ngfw.onbox.models.acl;

import com.cisco.ngfw.onbox.annotations.Template;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Implements a standard access list.
 */
@Template(name = "Standard Access List", category = "Objects")
public class StandardAccessList extends AccessListBase {

    @Valid
    @NotNull(message = "VAL.nullValue")
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    private List<StandardAccessEntry> entries = new ArrayList<>();

    public List<StandardAccessEntry> getEntries() {
	return entries;
    }

    public void setEntries(List<StandardAccessEntry> accessListStandardEntries) {
	this.entries = accessListStandardEntries;
    }
}
