/*
 * A template-registered community list made of regular-expression entries. Because of @Valid,
 * validation cascades into each ExpandedCommunityEntry, so one entry with a bad pattern fails the
 * whole list.
 */
package com.cisco.ngfw.onbox.models.communitylist;

import com.cisco.ngfw.onbox.annotations.Template;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The type Expanded community list.
 */
@Template(name = "Expanded Community List", category = "Objects")
public class ExpandedCommunityList extends CommunityListBase {

    /**
     * Starts empty, so a list that never gets entries fails with VAL.atLeastOneEntryRequired. The
     * setter stores whatever it is given, so a null list is caught by the not-null check instead.
     */
    @Valid
    @NotNull(message = "VAL.nullValue")
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    private List<ExpandedCommunityEntry> entries = new ArrayList<>();

    public List<ExpandedCommunityEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<ExpandedCommunityEntry> entries) {
        this.entries = entries;
    }
}
