package com.cisco.ngfw.onbox.backend.services.diff.entity;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

/**
 * Entity difference analyser is used for calculating the difference
 * between two entities. This is used to calculate what fields and references
 * have been updated, added or removed.
 */
public interface EntityDifferenceAnalyser {
    /**
     * Fixed text that stands in place of a sensitive value, so changes to such fields can be shown
     * without their contents.
     */
    String SENSITIVE_DATA_MASK = "***";

    /**
     * Both inputs may be null, but the result is never null.
     */
    @NotNull
    EntityDiffAnalyserResult findChangesOfEntity(@Nullable IdEntity previous,
                                                 @Nullable IdEntity current) throws ApplicationException;
}
