package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffOutput;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ReferenceChanges;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Pending changes of an updated object: a value that lost its new value is listed as deleted, one
 * without an old value as added, the others as updated.
 */
class EntityUpdateInputOutputComposerTest {

    /**
     * Builds an update input and a diff output by hand, then checks how the composer sorts the
     * value updates into deleted, added and updated.
     */
    @Test
    void valueUpdatesAreSplitIntoAddedDeletedAndUpdated() throws Exception {
        // Both sides carry the same uuid, so the input describes one entity before and after the
        // change.
        NetworkObject original = new NetworkObject();
        original.setUuid("u1");
        NetworkObject updated = new NetworkObject();
        updated.setUuid("u1");
        EntityUpdateInputOutputComposer composer = new EntityUpdateInputOutputComposer();
        EntityDiffInput input = new EntityDiffInput("web", EntityDiffInput.EntityDiffType.UPDATE, NetworkObject.class,
                original, updated);

        // The four-list constructor is looked up by its exact parameter types, so a change to its
        // signature breaks this lookup at run time, not at compile time.
        Constructor<ReferenceChanges> references = ReferenceChanges.class.getDeclaredConstructor(
                java.util.List.class, java.util.List.class, java.util.List.class, java.util.List.class);
        // Lets newInstance succeed even where the constructor is not accessible from this package.
        references.setAccessible(true);
        // With the four reference lists empty, only the three value updates feed the result: old
        // only, new only, and both old and new.
        EntityDiffOutput output = new EntityDiffOutput(
                references.newInstance(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()),
                Arrays.asList(new ValueUpdate("description", "old", null),
                        new ValueUpdate("value", null, "10.0.0.1"),
                        new ValueUpdate("name", "a", "b")),
                Collections.emptyList());

        EntityUpdate update = composer.composeEntityDiffAnalyserResult(input, output).getUpdated();

        assertEquals("description", update.getValuesDeleted().get(0).getFieldName());
        assertEquals("old", update.getValuesDeleted().get(0).getOldValue());
        assertEquals("10.0.0.1", update.getValuesAdded().get(0).getNewValue());
        assertEquals("name", update.getValuesUpdated().get(0).getFieldName());
        // One updated entry proves the deleted and added values are not also listed as updated.
        assertEquals(1, update.getValuesUpdated().size());
    }
}
