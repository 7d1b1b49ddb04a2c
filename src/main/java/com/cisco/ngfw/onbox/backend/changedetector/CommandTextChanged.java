/*
 * Decides whether an entity's CLI command text differs between its previous and latest versions,
 * using a caller-supplied function that renders an entity to its command string; a missing
 * previous version always counts as a change.
 */
package com.cisco.ngfw.onbox.backend.changedetector;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Returns {@code true} if CLI command corresponding to an entity, if any, is
 * changed.
 */
public class CommandTextChanged<T extends ConfigEntity> implements EntityChangePredicate<T> {
    
    private final Function<T, String> toCommandFunction;
    
    public CommandTextChanged(Function<T, String> toCommandFunction) {
        this.toCommandFunction = toCommandFunction;
    }

    // An absent command is compared as an empty string
    public static <T extends ConfigEntity> CommandTextChanged<T> forOptional(Function<T, Optional<String>> toCommandFunction) {
        // So an entity rendering to Optional.empty() before and to "" now is reported as
        // unchanged.
        return new CommandTextChanged<>(entity -> toCommandFunction.apply(entity).orElse(""));
    }
    
    @Override
    public boolean matches(T latestEntity, @Nullable T previousEntity) {
        if (previousEntity == null)
            return true;
        String firstCommand = toCommandFunction.apply(previousEntity);
        String secondCommand = toCommandFunction.apply(latestEntity);
        // ObjectUtils.notEqual tolerates nulls: two null commands compare equal, and one null
        // against a string differs.
        return ObjectUtils.notEqual(firstCommand, secondCommand);
    }
}
