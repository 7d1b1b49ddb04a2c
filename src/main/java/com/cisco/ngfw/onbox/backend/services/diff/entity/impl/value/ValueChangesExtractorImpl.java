/*
 * Collects value and map changes for one entity diff from three sources, in this order: value
 * changes derived from added and deleted value-object references, then each ValueUpdateFinder,
 * then each MapUpdateFinder. Both kinds of finder run over the same Javers Diff and entity class.
 * Results are appended to fresh lists in that order, and the reference extractor's reference
 * updates pass straight into the returned result. When a finder fails with
 * NGFWApplicationException, the error is logged and the remaining finders still run.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.MapUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.javers.core.diff.Diff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValueChangesExtractorImpl implements ValueChangesExtractor {

    private static Logger logger = LoggerFactory.getLogger(ValueChangesExtractorImpl.class);

    @Autowired
    private ValueChangesFromReferencesExtractor valueChangesFromReferencesExtractor;

    /**
     * Both lists start empty, so extract still works when there are no finder beans; the setters
     * replace these lists and nothing ever adds to them.
     */
    private List<ValueUpdateFinder> valueUpdateFinders = Collections.emptyList();
    private List<MapUpdateFinder> mapUpdateFinders = Collections.emptyList();

    public ValueChangesExtractorImpl() {
    }

    /**
     * With required=false, Spring calls this only when at least one ValueUpdateFinder bean exists
     * and passes all of them; otherwise the empty default stays.
     */
    @Autowired(required = false)
    public void setValueUpdateFinders(List<ValueUpdateFinder> valueUpdateFinders) {
        this.valueUpdateFinders = valueUpdateFinders;
    }

    @Autowired(required = false)
    public void setMapUpdateFinder(List<MapUpdateFinder> mapUpdateFinders) {
        this.mapUpdateFinders = mapUpdateFinders;
    }

    @Override
    public ValueChangesExtractor.ValueChangesExtractorResult extract(Diff diff,
                                                                     Class<? extends IdEntity> entityClass,
                                                                     List<ValueObjectReferenceUpdate> valueObjectReferencesAdded,
                                                                     List<ValueObjectReferenceUpdate> valueObjectReferencesDeleted) {
        List<ValueUpdate> valueUpdates = new LinkedList<>();
        List<MapUpdate> mapUpdates = new LinkedList<>();
        // Deleted references are passed before added ones, the reverse of this method's own
        // parameter order.
        ValueChangesExtractorResult referencesExtractorResult = valueChangesFromReferencesExtractor.extractFromReferences(
                valueObjectReferencesDeleted,
                valueObjectReferencesAdded);

        // A null or empty list of value updates from references adds nothing.
        if (CollectionUtils.isNotEmpty(referencesExtractorResult.valueUpdates)) {
            valueUpdates.addAll(referencesExtractorResult.valueUpdates);
        }

        valueUpdateFinders.forEach(valueUpdateFinder -> {
            // The variable stays null when the finder throws, and the isNotEmpty check below
            // treats that as nothing found.
            Collection<ValueUpdate> foundValueUpdates = null;
            try {
                foundValueUpdates = valueUpdateFinder.findValueUpdates(entityClass, diff);
            } catch (NGFWApplicationException e) {
                // Only NGFWApplicationException is caught here; any other exception escapes and
                // aborts the whole extraction.
                logger.error("Exception thrown during finding value updates " + e);
            }

            if (CollectionUtils.isNotEmpty(foundValueUpdates)) {
                valueUpdates.addAll(foundValueUpdates);
            }
        });

        // Map finders run only after all value finders have finished; their errors are handled the
        // same way and logged with the same message.
        mapUpdateFinders.forEach(mapUpdateFinder -> {
            Collection<MapUpdate> foundRuleUpdates = null;
            try {
                foundRuleUpdates = mapUpdateFinder.findMapUpdate(entityClass, diff);
            } catch (NGFWApplicationException e) {
                logger.error("Exception thrown during finding value updates " + e);
            }

            if (CollectionUtils.isNotEmpty(foundRuleUpdates)) {
                mapUpdates.addAll(foundRuleUpdates);
            }
        });

        // Only the value updates merge several sources; the reference updates come solely from the
        // reference extractor.
        return new ValueChangesExtractorResult(mapUpdates, valueUpdates, referencesExtractorResult.referenceUpdatesAdded,
                referencesExtractorResult.referenceUpdatesDeleted);
    }
}
