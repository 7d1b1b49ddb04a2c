/*
 * Wraps the outcome of analysing one entity as a created, updated or deleted diff. Each typed
 * constructor fills just one slot, and the matching is-check tests that slot for null. Callers
 * branch on these checks before they read the matching getter. The no-arg constructor makes all
 * three checks false, and the inherited "id" is left out of JSON.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(value = { "id" })
public class EntityDiffAnalyserResult extends BaseDiff {

    private EntityCreate created;
    private EntityUpdate updated;
    private EntityDelete deleted;
    
    public EntityDiffAnalyserResult(EntityCreate created) {
        this.created = created;
    }
    
    public EntityDiffAnalyserResult(EntityUpdate update) {
        this.updated = update;
    }
    
    public EntityDiffAnalyserResult(EntityDelete deleted) {
        this.deleted = deleted;
    }
    
    public EntityDiffAnalyserResult() {
    }
    
    public EntityCreate getCreated() {
        return created;
    }
    public EntityUpdate getUpdated() {
        return updated;
    }
    public EntityDelete getDeleted() {
        return deleted;
    }

    public boolean isCreated() {
        return this.created != null;
    }

    public boolean isUpdated() {
        return this.updated != null;
    }

    public boolean isDeleted() {
        return this.deleted != null;
    }

    // Only the update slot has a setter, so an update can be attached or replaced after
    // construction. It can sit next to a create or delete, which makes two checks true at once.
    public void setUpdated(EntityUpdate updated) {
        this.updated = updated;
    }


}
