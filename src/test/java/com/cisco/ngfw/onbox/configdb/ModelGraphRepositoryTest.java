/*
 * Checks that scanning class relations records a dependency that is reached only through a
 * relationship entity.
 */
package com.cisco.ngfw.onbox.configdb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.google.common.collect.SetMultimap;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

class ModelGraphRepositoryTest {

    /**
     * FlowBit reaches IntrusionRule only through the FlowBitRuleRelation relationship entity, so
     * FlowBit depends on IntrusionRule.
     */
    @Test
    void relationshipEntityEndNodeIsADependency() {
        // The anonymous subclass overrides getReferenceReplacementClasses to return null for every
        // pair of classes.
        ModelGraphRepository repository = new ModelGraphRepository() {
            @Override
            public Class[] getReferenceReplacementClasses(Class aClass, Class dependsOnClass) {
                return null;
            }
        };
        // The scan starts from an empty set. The result maps each class to the classes it depends
        // on.
        SetMultimap<Class, Class> deps = repository.scanClassRelations(new HashSet<>());
        assertTrue(deps.get(FlowBit.class).contains(IntrusionRule.class));
    }
}
