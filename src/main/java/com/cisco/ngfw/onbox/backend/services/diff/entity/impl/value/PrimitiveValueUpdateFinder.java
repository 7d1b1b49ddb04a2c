/*
 * Turns the JaVers value changes that belong to one entity class into ValueUpdate records holding
 * the property name and the old and new values as strings. A change is kept only when
 * EntityDiffUtil ties it to the class and its property is not in ValueChangesExtractor's ignore
 * list. Sensitive properties are reported with both sides masked.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.PropertyChange;
import org.javers.core.diff.changetype.ValueChange;
import org.springframework.stereotype.Component;

@Component
public class PrimitiveValueUpdateFinder implements ValueUpdateFinder {
    private static final String PROPERTY_SENSITIVE = "encryptedString";
    private static final List<String> SENSITIVE_PROPERTY_NAMES = Lists.newArrayList("ikev1PreSharedKey", "ikev2LocalPreSharedKey", "ikev2RemotePeerPreSharedKey");

    @Override
    public Collection<ValueUpdate> findValueUpdates(Class<? extends IdEntity> entityClass, Diff diff) {
        List<ValueChange> valueChanges = findRelevantValueChanges(entityClass, diff);
        return transformToValueUpdates(valueChanges);
    }

    private static List<ValueChange> findRelevantValueChanges(Class<? extends IdEntity> entityClass, Diff diff) {
        List<ValueChange> valueChanges = diff.getChangesByType(ValueChange.class);
        return Lists.newArrayList(Iterables.filter(valueChanges, getIsRelatedToIdEntityPredicate(entityClass)));
    }

    /**
     * The relation check runs first. The ignore list is then checked against the raw JaVers
     * property name, not the composed name used in the output.
     */
    public static Predicate<PropertyChange> getIsRelatedToIdEntityPredicate(final Class<? extends IdEntity> entityClass) {
        Predicate<PropertyChange> relevantChangePredicate = new Predicate<PropertyChange>() {
            @Override
            public boolean apply(PropertyChange input) {
                if (! EntityDiffUtil.isRelatedToIdEntity(input, entityClass)) {
                    return false;
                }

                return ! ValueChangesExtractor.VALUE_IGNORED_PROPERTIES.contains(input.getPropertyName());
            }
        };

        return relevantChangePredicate;
    }

    private static Collection<ValueUpdate> transformToValueUpdates(List<ValueChange> filteredChanges) {
        List<ValueUpdate> valueUpdates = Lists.newLinkedList(Iterables.transform(filteredChanges, new Function<ValueChange, ValueUpdate>() {
            @Override
            public ValueUpdate apply(ValueChange change) {
                String propertyName = EntityDiffUtil.getPropertyName(change);

                boolean sensitiveData = false;

                // A name containing "encryptedString" anywhere is masked, while the three key
                // names must equal the whole composed name. A masked update hides both sides, even
                // when one side was empty.
                if (propertyName.contains(PROPERTY_SENSITIVE) || SENSITIVE_PROPERTY_NAMES.contains(propertyName)) {
                    sensitiveData = true;
                }

                if (sensitiveData) {
                    return new ValueUpdate(propertyName, "***", "***");
                }

                String left = orNull(change.getLeft());
                String right = orNull(change.getRight());

                return new ValueUpdate(propertyName, left, right);
            }
        }));

        return valueUpdates;
    }

    @Nullable
    private static String orNull(@Nullable Object change) {
        if (change == null) {
            return null;
        }

        return change.toString();
    }
}
