/*
 * Calls two static helpers of the diff utility directly. One splits a JaVers change's property
 * path into name prefixes; the other fills entity names into the reference changes of an HA
 * configuration update.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.javers.core.diff.changetype.ValueChange;
import org.javers.core.metamodel.object.UnboundedValueObjectId;
import org.javers.core.metamodel.object.ValueObjectId;
import org.junit.jupiter.api.Test;

/**
 * Pending changes naming: property paths of changes inside collections, and unnamed references of
 * an HA configuration.
 */
class EntityDiffUtilTest {

    @Test
    void threeDigitCollectionIndexIsKeptInThePath() {
        // The fragment rules/100/match places the change under element 100 of the Policy's rules
        // collection.
        ValueObjectId match = new ValueObjectId("Match", new UnboundedValueObjectId("Policy"), "rules/100/match");
        ValueChange change = new ValueChange(match, "name", "a", "b");

        // A numeric segment is folded into the name before it as an index, so rules/100/match
        // gives rules[100] and then match, with all three digits of 100 kept.
        assertEquals(Arrays.asList("rules[100]", "match"), EntityDiffUtil.getPropertyPrefixes(change));
    }

    @Test
    void removedStatefulFailoverInterfaceStaysUnnamed() {
        HAConfiguration haConfiguration = new HAConfiguration();
        // The update carries one reference change for statefulFailoverInterface, with null as its
        // second argument; it is read back later from the deleted references.
        EntityUpdate update = new EntityUpdate("ha", "haconfiguration", "HA", new ArrayList<>(),
                Collections.singletonList(new ReferenceUpdate("statefulFailoverInterface", null, "physicalinterface")),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null);

        // The HA configuration has no stateful failover interface set, so there is nothing to take
        // a name from.
        EntityUpdate decorated = (EntityUpdate) EntityDiffUtil.decorateEntityToHaveRequiredFields(update, haConfiguration);

        // The entity name is left null instead of being filled with some other value.
        assertNull(decorated.getReferencesDeleted().get(0).getEntityName());
    }
}
