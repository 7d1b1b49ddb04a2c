/*
 * Computes the change set between two versions of an IdEntity. A pluggable type analyser
 * classifies the pair as create, update or delete, and a composer picked for that type builds both
 * the diff input and the final result. In between, a JaVers diff is split into reference changes
 * and value changes. Subclasses only choose which EntityDiffTypeAnalyser to pass to the
 * constructor; the extractors, the JaVers analyser and the composer factory are field-injected.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput.EntityDiffType;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer.EntityDiffInputOutputComposer;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer.EntityDiffInputOutputComposerFactory;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ReferenceChanges;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ReferenceChangesExtractor;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value.ValueChangesExtractor;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value.ValueChangesExtractor.ValueChangesExtractorResult;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;

import org.javers.core.diff.Diff;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractEntityDifferenceAnalyser implements EntityDifferenceAnalyser {

    /**
     * Set through the constructor so each subclass can bind its own classification rules.
     */
    private EntityDiffTypeAnalyser entityDiffTypeAnalyser;

    @Autowired
    private ValueChangesExtractor valueChangesExtractor;

    @Autowired
    private ReferenceChangesExtractor referenceChangesExtractor;

    @Autowired
    private JaversDiffAnalyser javersDiffAnalyser;

    @Autowired
    private EntityDiffInputOutputComposerFactory entityDiffIOComposerFactory;

    public AbstractEntityDifferenceAnalyser(EntityDiffTypeAnalyser entityDiffTypeAnalyser) {
        this.entityDiffTypeAnalyser = entityDiffTypeAnalyser;
    }

    @Override
    public EntityDiffAnalyserResult findChangesOfEntity(IdEntity originalEntity, IdEntity updatedEntity) throws ApplicationException {
        EntityDiffType type = entityDiffTypeAnalyser.analyseEntityDiffType(originalEntity, updatedEntity);
        EntityDiffInputOutputComposer inputOutputComposer = entityDiffIOComposerFactory.getInstance(type);

        EntityDiffInput input = inputOutputComposer.composeEntityDiffInput(originalEntity, updatedEntity);

        EntityDiffOutput output = findEntityDiff(input);

        return inputOutputComposer.composeEntityDiffAnalyserResult(input, output);
    }

    private EntityDiffOutput findEntityDiff(EntityDiffInput input) {
        final Diff diff = javersDiffAnalyser.findDiff(input.originalEntity, input.updatedEntity);

        // Reference extraction must run first because the value-object references it finds, both
        // added and deleted, are inputs to the value extractor.
        ReferenceChanges referencesExtracted = referenceChangesExtractor.extract(diff, input.originalEntity, input.updatedEntity);

        ValueChangesExtractorResult valueChangesExtractorResult = valueChangesExtractor.extract(diff, input.entityClass, referencesExtracted.valueObjectReferencesAdded, referencesExtracted.valueObjectReferencesDeleted);

        // Reference updates found among value changes are merged into the lists of the extracted
        // ReferenceChanges, which therefore must be mutable; that merged object becomes part of
        // the output.
        referencesExtracted.referencesAdded.addAll(valueChangesExtractorResult.referenceUpdatesAdded);
        referencesExtracted.referencesDeleted.addAll(valueChangesExtractorResult.referenceUpdatesDeleted);

        return new EntityDiffOutput(referencesExtracted, valueChangesExtractorResult.valueUpdates);
    }
}
