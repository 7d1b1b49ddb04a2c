/*
 * Builds the value-update list for one entity diff by combining updates derived from added and
 * deleted value-object references with the JaVers value changes that belong to the diffed entity.
 * Reference-derived value updates come first, followed by the filtered diff changes. Reference
 * updates are passed through unchanged from the references extractor. Sensitive properties are
 * masked before they leave this class.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.ValueChange;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValueChangesExtractorImpl implements ValueChangesExtractor {
    /**
     * Bookkeeping property names dropped from diff value changes; unlike the nested processor's
     * list, "type" is not dropped here.
     */
    private static final List<String> VALUE_IGNORED_PROPERTIES = ImmutableList.of(
            "nodeId",
            "orderIndex",
            "concreteType");
    /**
     * Matched as a substring of the property path, so any path containing it is masked.
     */
    private static final String PROPERTY_SENSITIVE = "encryptedString";
    /**
     * Exact property paths whose old and new values are masked.
     */
    private static final List<String> SENSITIVE_PROPERTY_NAMES =
            Lists.newArrayList("ikev1PreSharedKey", "ikev2LocalPreSharedKey",
                    "ikev2RemotePeerPreSharedKey");

    @Autowired
    private ValueChangesFromReferencesExtractor valueChangesFromReferencesExtractor;

    @Override
    public ValueChangesExtractorResult extract(Diff diff, Class<? extends IdEntity> entityClass,
                                               List<ValueObjectReferenceUpdate> valueObjectReferencesAdded, List<ValueObjectReferenceUpdate> valueObjectReferencesDeleted) {
        List<ValueUpdate> valueUpdates = new LinkedList<>();

        ValueChangesExtractorResult referencesExtractorResult = valueChangesFromReferencesExtractor.extractFromReferences(
                valueObjectReferencesDeleted,
                valueObjectReferencesAdded
        );
        valueUpdates.addAll(referencesExtractorResult.valueUpdates);

        // Appended after the reference-derived updates, so those stay first in the returned list.
        valueUpdates.addAll(findValueUpdates(entityClass, diff));

        return new ValueChangesExtractorResult(
                valueUpdates,
                referencesExtractorResult.referenceUpdatesAdded,
                referencesExtractorResult.referenceUpdatesDeleted
        );
    }

    private static Collection<ValueUpdate> findValueUpdates(Class<? extends IdEntity> entityClass, Diff diff) {
        List<ValueChange> valueChanges = findRelevantValueChanges(entityClass, diff);
        return transformToValueUpdates(valueChanges);
    }

    /**
     * Keeps a change only when its affected object is not an IdEntity of another class and its
     * property name is not in the ignored list.
     */
    private static List<ValueChange> findRelevantValueChanges(final Class<? extends IdEntity> entityClass, Diff diff) {
        List<ValueChange> valueChanges = diff.getChangesByType(ValueChange.class);

        Predicate<ValueChange> relevantChangePredicate = new Predicate<ValueChange>() {
            @Override
            public boolean apply(ValueChange input) {
                if (!isRelatedToIdEntity(
                        input,
                        entityClass
                )) {
                    return false;
                }
                return !VALUE_IGNORED_PROPERTIES.contains(input.getPropertyName());
            }
        };
        // Copied into a new list so the filter runs once here instead of lazily on each later
        // iteration.
        return Lists.newArrayList(Iterables.filter(valueChanges, relevantChangePredicate));
    }

    /**
     * Lists.newLinkedList drains the lazy transform at once, so each change is converted exactly
     * once, at this point.
     */
    private static Collection<ValueUpdate> transformToValueUpdates(List<ValueChange> filteredChanges) {
        List<ValueUpdate> valueUpdates = Lists.newLinkedList(
                Iterables.transform(
                        filteredChanges,
                        new Function<ValueChange, ValueUpdate>() {
                            @Override
                            public ValueUpdate apply(ValueChange change) {
                                String propertyName = EntityDiffUtil.getPropertyName(change);
                                boolean sensitiveData = false;
                                // A path containing "encryptedString", or exactly
                                // "ikev1PreSharedKey", gets "***" for both sides, which also hides
                                // whether either side was null.
                                if (propertyName.contains(PROPERTY_SENSITIVE) ||
                                        SENSITIVE_PROPERTY_NAMES.contains(propertyName)) {
                                    sensitiveData = true;
                                }

                                if (sensitiveData) {
                                    return new ValueUpdate(propertyName, "***", "***");
                                } else {
                                    String left = orNull(change.getLeft());
                                    String right = orNull(change.getRight());
                                    return new ValueUpdate(propertyName, left, right);
                                }
                            }
                        })
        );
        return valueUpdates;
    }

    /**
     * Changes on objects that are not IdEntity pass. Changes on an IdEntity pass only when its
     * class equals entityClass exactly, so a subclass instance is excluded. The change must carry
     * its affected object, since Optional.get throws when it is absent.
     */
    private static boolean isRelatedToIdEntity(ValueChange input, Class<? extends IdEntity> entityClass) {
        Class<?> affectedClass = input.getAffectedObject().get().getClass();
        if (IdEntity.class.isAssignableFrom(affectedClass) && !affectedClass.equals(entityClass)) {
            return false;
        }
        return true;
    }

    @Nullable
    private static String orNull(@Nullable Object change) {
        if (change == null) {
            return null;
        } else {
            return change.toString();
        }
    }
}
