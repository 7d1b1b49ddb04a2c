package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.List;
import java.util.Objects;

/**
 * CliGenerator for generic {@link ConfigEntity}.
 *
 * @param <T>
 *            ConfigEntity type
 */
public abstract class ConfigEntityCliGenerator<T extends ConfigEntity> implements CliGenerator<T> {

    @Override
    public abstract List<CliCommand> generateCreateCliCommands(T entity, DeltaGenContext context);

    @Override
    public abstract List<CliCommand> generateUpdateCliCommands(T committedEntity, T deployedEntity,
            DeltaGenContext context);

    @Override
    public abstract List<CliCommand> generateDeleteCliCommands(T deployedEntity, DeltaGenContext context);

    /**
     * Checks if entity generation is required when one of the first level dependents is changed, or any of
     * the first level dependent is added or removed. Default implementation returns true. Override this
     * method and return false if you want to ignore second level dependents for your entity.
     *
     * @param affectedMetadata
     *            metadata corresponding to the {@literal<entityType, containerUuid>} tuple that is affected
     *            indirectly from the actual entity change .
     */
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
            V updatedChild, V originalChild, DeltaGenContext context) {
        return true;
    }

    /**
     * Resolves entity uuid to actual entity object.
     */
    protected <V extends ConfigEntity> V resolveEntity(Class<V> entityClass, V entity, DeltaGenContext context,
            boolean isDeploying) {
        // A null entity short-circuits to null so callers can pass an absent reference without
        // checking first.
        if (Objects.isNull(entity)) {
            return null;
        }
        // The last flag is the negation of isDeploying, so the context looks up the non-deploying
        // view when not deploying.
        return context.fetchEntity(entityClass, entity.getUuid(), !isDeploying);
    }

    protected static boolean isTrue(final Boolean boolVal) {
        // Treats a null Boolean as false, so unset flags never raise a NullPointerException on
        // unboxing.
        return boolVal != null && boolVal;
    }

    public boolean isFirstLevelDependency(IncomingEntityMetadata metadata) {
        // Only level 1 counts as a first-level dependency; the level is unboxed, so a null level
        // throws.
        return metadata.getLevel().intValue() == 1;
    }

    public static String getTransientName(ConfigEntity configEntity) {
        String uuid = configEntity.getUuid();
        // A blank UUID would make every such name identical, so it is rejected rather than
        // returning a bare "|".
        if (uuid == null || uuid.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot generate transient name with null UUID, ConfigEntity is " + configEntity.toString());
        }
        // The "|" prefix marks the name as derived from the UUID, e.g. UUID "abc" gives "|abc".
        return "|" + uuid;
    }

    public static boolean equalStrings(String strVal1, String strVal2, boolean ignoreCase) {
        // Values are trimmed before comparing, so "a " and "a" count as equal.
        strVal1 = strVal1 == null ? null : strVal1.trim();
        strVal2 = strVal2 == null ? null : strVal2.trim();

        // Null, empty and whitespace-only strings are all treated as equal to each other.
        if (strVal1 == null || strVal1.isEmpty()) {
            return strVal2 == null || strVal2.isEmpty();
        }
        return ignoreCase ? strVal1.equalsIgnoreCase(strVal2) : strVal1.equals(strVal2);
    }

    public static boolean equalObjects(Object obj1, Object obj2) {
        if (obj1 == null) {
            // Two nulls are equal; a null and a non-null value never are.
            return obj2 == null;
        }
        return obj1.equals(obj2);
    }
}
