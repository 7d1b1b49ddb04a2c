/*
 * Models an extended access list template as a list of extended entries, kept in the order they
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
 * Implements an extended access list.
 */
@Template(name = "Extended Access List", category = "Objects")
public class ExtendedAccessList extends AccessListBase {
    
    @Valid
    @NotNull(message = "VAL.nullValue")
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    private List<ExtendedAccessEntry> entries = new ArrayList<>();

    public List<ExtendedAccessEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<ExtendedAccessEntry> accessListExtendedEntries) {
        this.entries = accessListExtendedEntries;
    }
    
}
