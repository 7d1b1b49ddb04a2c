/*
 * Base for both prefix list types, a Neo4j OGM node that holds their entries.
 */
package com.cisco.ngfw.onbox.models.ipprefix;

import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class IPPrefixListBase extends SmartCLIEntity {

    @Valid
    @NotNull(message = "VAL.nullValue")
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    private List<IPPrefixEntry> entries = new ArrayList<>();

    public List<IPPrefixEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<IPPrefixEntry> entries) {
        this.entries = entries;
    }
}
