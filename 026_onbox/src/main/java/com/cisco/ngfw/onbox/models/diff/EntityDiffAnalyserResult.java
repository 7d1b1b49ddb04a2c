/*
 * Wraps the outcome of an entity diff in created, updated and deleted slots. Each argument
 * constructor fills at most one slot, and the matching is* check tells which slot is set. The
 * no-argument form sets none, so all three checks return false.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties("id")
public class EntityDiffAnalyserResult extends BaseDiff
{
    private EntityCreate created;
    private EntityUpdate updated;
    private EntityDelete deleted;

    public EntityDiffAnalyserResult(EntityCreate created)
    {
        this.created = created;
    }

    public EntityDiffAnalyserResult(EntityUpdate updated)
    {
        this.updated = updated;
    }

    public EntityDiffAnalyserResult(EntityDelete deleted)
    {
        this.deleted = deleted;
    }

    public EntityDiffAnalyserResult()
    {
    }

    public EntityCreate getCreated()
    {
        return created;
    }

    public EntityUpdate getUpdated()
    {
        return updated;
    }

    public EntityDelete getDeleted()
    {
        return deleted;
    }

    /**
     * This is true only when the object was built from a non-null EntityCreate; the same rule
     * holds for the other two checks.
     */
    public boolean isCreated()
    {
        return created != null;
    }

    public boolean isUpdated()
    {
        return updated != null;
    }

    public boolean isDeleted()
    {
        return deleted != null;
    }
}
