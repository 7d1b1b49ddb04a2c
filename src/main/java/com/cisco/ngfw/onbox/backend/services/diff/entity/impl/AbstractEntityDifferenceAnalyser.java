/*
 * Computes the semantic difference between two versions of an entity, for subclasses that supply
 * an EntityDiffTypeAnalyser. findChangesOfEntity classifies the pair, picks an input/output
 * composer for that kind, lets it build the input, runs findEntityDiff on that input, and hands
 * input and output back to the same composer to build the result. findEntityDiff computes one
 * Javers diff and extracts reference changes from it. It passes the value-object references found
 * there to the value extractor, adds contained-rule updates for intrusion rule groups, and merges
 * the extractor's reference updates into the reference changes.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer.EntityDiffInputOutputComposer;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer.EntityDiffInputOutputComposerFactory;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ReferenceChanges;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ReferenceChangesExtractor;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value.ValueChangesExtractor;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.utils.IntrusionRuleGroupUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.javers.core.diff.Diff;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractEntityDifferenceAnalyser implements EntityDifferenceAnalyser {

    /**
     * Set only through the constructor, unlike the injected collaborators; it decides which
     * composer handles a given pair.
     */
    private EntityDiffTypeAnalyser entityDiffTypeAnalyser;

    @Autowired
    private ValueChangesExtractor valueChangesExtractor;

    @Autowired
    private IntrusionRuleGroupUtils intrusionRuleGroupUtils;

    @Autowired
    private ReferenceChangesExtractor referenceChangesExtractor;

    @Autowired
    private JaversDiffAnalyser javersDiffAnalyser;

    @Autowired
    private EntityDiffInputOutputComposerFactory entityDiffIOComposerFactory;

    /**
     * Constructor that accepts the {@link EntityDiffTypeAnalyser} used to determine
     * the kind of difference between the two entities prior to the analysis
     */
    public AbstractEntityDifferenceAnalyser(EntityDiffTypeAnalyser entityDiffTypeAnalyser) {
        this.entityDiffTypeAnalyser = entityDiffTypeAnalyser;
    }

    /**
     * @see EntityDifferenceAnalyser#findChangesOfEntity(IdEntity, IdEntity)
     */
    @Override
    public EntityDiffAnalyserResult findChangesOfEntity(IdEntity originalEntity, IdEntity updatedEntity)
            throws ApplicationException {

        // The diff type must be known first because it selects the composer, which in turn shapes
        // the input the diff runs on.
        EntityDiffInput.EntityDiffType type = this.entityDiffTypeAnalyser.analyseEntityDiffType(originalEntity, updatedEntity);

        EntityDiffInputOutputComposer inputOutputComposer     = this.entityDiffIOComposerFactory.getInstance(type);
        EntityDiffInput               input                   = inputOutputComposer.composeEntityDiffInput(originalEntity, updatedEntity);
        EntityDiffOutput              output                  = findEntityDiff(input);
        // The composer that built the input also builds the result, so it receives its own input
        // next to the computed output.
        EntityDiffAnalyserResult      entityDiffAnalyserResult = inputOutputComposer.composeEntityDiffAnalyserResult(input, output);

        return entityDiffAnalyserResult;
    }

    /**
     *
     * @param input - The input used to analyse the semantic difference between the
     *              two entities.
     * @return {@link EntityDiffOutput}
     */
    private EntityDiffOutput findEntityDiff(EntityDiffInput input) {

        // Both extractors below read this one Javers diff, so reference and value changes come
        // from the same comparison.
        Diff javersDiff = this.javersDiffAnalyser.findDiff(input.originalEntity, input.updatedEntity);

        ReferenceChanges referencesExtracted = this.referenceChangesExtractor.extract(
                javersDiff, input.originalEntity, input.updatedEntity);

        // Runs after reference extraction because it needs the value-object references added and
        // deleted that were found there.
        ValueChangesExtractor.ValueChangesExtractorResult valueChangesExtractorResult =
                this.valueChangesExtractor.extract(
                        javersDiff, input.entityClass, referencesExtracted.valueObjectReferencesAdded,
                        referencesExtracted.valueObjectReferencesDeleted);

        // Handle Intrusion Rules
        if (IntrusionRuleGroup.class.isAssignableFrom(input.originalEntity.getClass())) {

            // Only the original entity's type is checked, yet the updated entity is cast too, so
            // both must be intrusion rule groups here.
            List<ValueUpdate> updatedContainedRules =
                    this.intrusionRuleGroupUtils.getValueUpdateForContainedRules(
                            ((IntrusionRuleGroup)input.originalEntity).getContainedRules(),
                            ((IntrusionRuleGroup)input.updatedEntity).getContainedRules());
            if (CollectionUtils.isNotEmpty(updatedContainedRules)) {
                // Appends to the value update list held by the extractor result, which is then
                // passed on unchanged into the output.
                valueChangesExtractorResult.valueUpdates.addAll(updatedContainedRules);
            }
        }

        // Handle references
        referencesExtracted.referencesAdded.addAll(valueChangesExtractorResult.referenceUpdatesAdded);
        // The extractor's reference updates go into the lists held by referencesExtracted, so that
        // object is changed in place and then returned inside the output.
        referencesExtracted.referencesDeleted.addAll(valueChangesExtractorResult.referenceUpdatesDeleted);

        return new EntityDiffOutput(referencesExtracted,
                                    valueChangesExtractorResult.valueUpdates,
                                    valueChangesExtractorResult.mapUpdates);

    }
}
