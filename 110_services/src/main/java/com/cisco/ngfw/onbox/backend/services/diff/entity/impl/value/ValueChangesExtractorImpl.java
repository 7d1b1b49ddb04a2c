/*
 * Builds the full set of value changes for one entity class from a Javers diff and from lists of
 * added and deleted value-object references. The reference lists go to
 * ValueChangesFromReferencesExtractor, and its value updates and reference updates are taken over.
 * Then each injected ValueUpdateFinder and MapUpdateFinder is asked in turn, in list order, for
 * its own updates from the diff. A finder that throws NGFWApplicationException is logged and
 * skipped, so one failing finder never stops the rest.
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

import org.apache.commons.collections4.CollectionUtils;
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
     * Starts empty so extract still works when Spring finds no finder beans and the optional
     * setter is never called; the same holds for the map finder list below.
     */
    private List<ValueUpdateFinder> valueUpdateFinders = Collections.emptyList();

    private List<MapUpdateFinder> mapUpdateFinders = Collections.emptyList();

    @Autowired(required = false)
    public void setValueUpdateFinders(List<ValueUpdateFinder> valueUpdateFinders) {
        this.valueUpdateFinders = valueUpdateFinders;
    }

    @Autowired(required = false)
    public void setMapUpdateFinder(List<MapUpdateFinder> mapUpdateFinders) {
        this.mapUpdateFinders = mapUpdateFinders;
    }

    @Override
    public ValueChangesExtractorResult extract(Diff diff,
                                               Class<? extends IdEntity> entityClass,
                                               List<ValueObjectReferenceUpdate> valueObjectReferencesAdded,
                                               List<ValueObjectReferenceUpdate> valueObjectReferencesDeleted) {
        List<ValueUpdate> valueUpdates = new LinkedList<>();
        List<MapUpdate> mapUpdates = new LinkedList<>();

        // Deleted references are passed first, matching the parameter order of
        // extractFromReferences rather than the order of this method's own parameters.
        ValueChangesExtractorResult referencesExtractorResult =
                valueChangesFromReferencesExtractor.extractFromReferences(
                        valueObjectReferencesDeleted,
                        valueObjectReferencesAdded);

        // CollectionUtils.isNotEmpty is null-safe, so a null or empty list from the references
        // extractor adds nothing.
        if (CollectionUtils.isNotEmpty(referencesExtractorResult.valueUpdates)) {
            valueUpdates.addAll(referencesExtractorResult.valueUpdates);
        }

        valueUpdateFinders.forEach(valueUpdateFinder -> {
            // Stays null if the finder throws, so the emptiness check below skips that finder.
            Collection<ValueUpdate> foundValueUpdates = null;
            try {
                foundValueUpdates = valueUpdateFinder.findValueUpdates(entityClass, diff);
            } catch (NGFWApplicationException e) {
                logger.error("Exception thrown during finding value updates " + e);
            }
            if (CollectionUtils.isNotEmpty(foundValueUpdates)) {
                valueUpdates.addAll(foundValueUpdates);
            }
        });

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
        // Map updates come only from the map finders; the mapUpdates of the references result,
        // which that extractor leaves null, is never read.
        return new ValueChangesExtractorResult(mapUpdates,
                valueUpdates,
                referencesExtractorResult.referenceUpdatesAdded,
                referencesExtractorResult.referenceUpdatesDeleted);
    }
}
