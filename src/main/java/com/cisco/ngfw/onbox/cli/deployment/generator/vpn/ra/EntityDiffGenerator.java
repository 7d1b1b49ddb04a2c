/*
 * Template for field-level diffs: diff creates an empty entity through prepareEntity and lets
 * subclasses copy only the fields that differ into it.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.models.Entity;

public abstract class  EntityDiffGenerator <T extends Entity> {
    protected abstract T prepareEntity();
    protected abstract void getDiff(T diff, T compared, T comparedTo);

    public T diff(T comparedTo, T compared) {
        // When either side is null, as on a create or a delete, the whole compared entity is
        // returned, or null, instead of a partial diff.
        if (comparedTo == null || compared == null)
            return compared;

        T diff = prepareEntity();
        getDiff(diff, compared, comparedTo);
        return diff;
    }
}
