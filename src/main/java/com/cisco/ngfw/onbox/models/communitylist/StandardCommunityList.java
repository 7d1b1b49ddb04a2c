/*
 * A template-registered community list made of standard entries. Because of @Valid, validation
 * cascades into each StandardCommunityEntry, so an entry with no communities fails the whole list.
 */
package com.cisco.ngfw.onbox.models.communitylist;

import com.cisco.ngfw.onbox.annotations.Template;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The type Standard community list.
 *
 */
@Template(name = "Standard Community List", category = "Objects")
public class StandardCommunityList extends CommunityListBase {
    /**
     * Starts empty, so a new list fails with VAL.atLeastOneEntryRequired until an entry is added.
     * A null passed to setEntries is stored and then reported as VAL.nullValue.
     */
    @Valid
    @NotNull(message = "VAL.nullValue")
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    private List<StandardCommunityEntry> entries = new ArrayList<>();

    public List<StandardCommunityEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<StandardCommunityEntry> entries) {
        this.entries = entries;
    }
}
